package asr;

import com.braritec.asrkb.R;

// Shared handling of the "stt_unavailable" error code.
public final class SttErrors {
    public static final SttErrors INSTANCE = new SttErrors();
    /**
     * Resolved once when the class loads.
     */
    private static final int messageId = R.string.stt_unavailable_message;

    private SttErrors() {}

    // True when the error code is "stt_unavailable".
    public static final boolean isSttUnavailable(String errorCode) {

        // Exact, case-sensitive comparison. A null code yields false.
        return kotlin.jvm.internal.Intrinsics.areEqual(errorCode, "stt_unavailable");
    }

    public final int getMessageId() {

        return messageId;
    }
}
