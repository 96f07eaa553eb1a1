/*
 * Pairs each kind of notification block with its base notification id and its channel id. NET (-1,
 * empty channel) has no block.
 */
package app.notify;

/**
 * Канал и базовый идентификатор уведомления для каждого вида блока.
 */
public enum NotifyChannel {
    /**
     * A negative id makes notifIdFor fall back to its own base.
     */
    NET(-1, ""),
    BLOK_POSLEDNEGO(7300, "last_result"),
    POZDNIY_REZULTAT(7400, "transcribe_late"),
    VIDEO_GOTOVO(5002, "screen_record");

    private final String channelId;
    private final int notifId;

    NotifyChannel(int notifId, String channelId) {
        this.notifId = notifId;
        this.channelId = channelId;
    }

    public final String getChannelId() {
        return this.channelId;
    }

    public final int getNotifId() {
        return this.notifId;
    }
}
