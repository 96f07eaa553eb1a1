/*
 * Models a speech-to-text failure as one of two kinds: PremiumRequired, a single shared instance,
 * or Failed, which carries a detail string. Each kind holds a string resource code.
 * Companion.fromHttpError picks PremiumRequired only for an HTTP 403 whose server error is
 * premium_required, and otherwise wraps the error message in Failed. extractErrorField reads the
 * error field of a JSON body. toUserMessage maps the kind to localized text, with a separate
 * message for an empty transcription.
 */
package asr;

import android.content.Context;

import com.braritec.asrkb.R;
import kotlin.jvm.internal.DefaultConstructorMarker;

// Classifies STT failures and maps them to user-facing messages.
public abstract class SttFailure {
    public static final Companion Companion = new Companion(null);
    /**
     * String resource id set by each subclass; toUserMessage does not use it.
     */
    private final int code;

    private SttFailure(int code) {
        this.code = code;
    }

    public SttFailure(int code, DefaultConstructorMarker marker) {
        this(code);
    }

    public final int getCode() {
        return this.code;
    }

    public final String toUserMessage(Context context) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        // PremiumRequired is a single shared instance, so equality with INSTANCE identifies it.
        if (kotlin.jvm.internal.Intrinsics.areEqual(this, PremiumRequired.INSTANCE)) {
            String string = context.getString(R.string.premium_required_message);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            return string;
        }
        // Any subclass other than the two nested here throws NoWhenBranchMatchedException.
        if (!(this instanceof Failed)) {
            throw new kotlin.NoWhenBranchMatchedException();
        }
        String detail = ((Failed) this).getDetail();
        // Only the exact detail "empty transcription text" selects the empty-transcription
        // message; any other detail gets the generic failure text.
        boolean emptyText = kotlin.jvm.internal.Intrinsics.areEqual(detail, "empty transcription text");
        String message = emptyText ? context.getString(R.string.transcription_empty_message) : context.getString(R.string.transcription_failed_message);
        kotlin.jvm.internal.Intrinsics.checkNotNull(message);
        return message;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() { super(); }

        public final String extractErrorField(String body) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(body, "body");
            // A body that is not a JSON object is caught below and yields an empty string, as does
            // a missing error field.
            try {
                org.json.JSONObject obj = new org.json.JSONObject(body);
                String err = obj.optString("error", "");
                kotlin.jvm.internal.Intrinsics.checkNotNull(err);
                return err;
            } catch (Throwable unused) {
                return "";
            }
        }

        public final SttFailure fromHttpError(VideoTranscriber.TranscribeResult.TranscribeFailure error) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(error, "error");
            // Both conditions must hold: a 403 with a different server error, or premium_required
            // under another status, becomes Failed.
            if (error.getHttpCode() == 403 && kotlin.jvm.internal.Intrinsics.areEqual(error.getServerError(), "premium_required")) {
                return PremiumRequired.INSTANCE;
            }
            String message = error.getMessage();
            return new Failed(message);
        }
    }

    public static final class Failed extends SttFailure {
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Failed)) return false;
            // Equality and the hash use detail alone, so two Failed values with the same text are
            // equal.
            return kotlin.jvm.internal.Intrinsics.areEqual(this.detail, ((Failed) o).detail);
        }

        @Override
        public int hashCode() {
            return this.detail.hashCode();
        }

        @Override
        public String toString() {
            return "Failed(detail=" + this.detail + ")";
        }

        private final String detail;
        public Failed(String detail) {
            super(R.string.stt_failure_failed, null);
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(detail, "detail");
            this.detail = detail;
        }
        public final String getDetail() {
            return this.detail;
        }
    }

    public static final class PremiumRequired extends SttFailure {
        /**
         * The single shared instance that toUserMessage compares against.
         */
        public static final PremiumRequired INSTANCE = new PremiumRequired();
        private PremiumRequired() { super(R.string.stt_failure_premium_required, null); }
    }
}
