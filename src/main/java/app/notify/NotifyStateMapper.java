/*
 * Maps a ResultState to its NotifyChannel and derives NotifyOptions from that channel.
 */
package app.notify;

import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.internal.Intrinsics;

/**
 * Сопоставляет исход результата с каналом уведомления и оформлением блока.
 */
public final class NotifyStateMapper {
    public static final NotifyStateMapper INSTANCE = new NotifyStateMapper();

    private NotifyStateMapper() {}

    public static final NotifyChannel toChannel(ResultState state) {
        Intrinsics.checkNotNullParameter(state, "state");
        // Each of the four states has its own channel. ZHDYOT_OCHEREDI gets NET, the entry with id
        // -1.
        switch (state) {
            case VSTAVLEN_SAM:
                return NotifyChannel.BLOK_POSLEDNEGO;
            case ZHDYOT_OCHEREDI:
                return NotifyChannel.NET;
            case POZDNIY:
                return NotifyChannel.POZDNIY_REZULTAT;
            case VIDEO:
                return NotifyChannel.VIDEO_GOTOVO;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    public static final NotifyOptions optionsFor(ResultState state) {
        // A null state yields a silent block with the plain header.
        if (state == null) {
            return new NotifyOptions(false, false);
        }
        // Only VSTAVLEN_SAM maps to BLOK_POSLEDNEGO, so it alone gets sound and the ready header.
        // Every other state gets (false, false).
        boolean shouldAutoNotify = toChannel(state) == NotifyChannel.BLOK_POSLEDNEGO;
        return new NotifyOptions(shouldAutoNotify, shouldAutoNotify);
    }
}
