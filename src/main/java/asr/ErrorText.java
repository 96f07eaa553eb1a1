/*
 * Turns failures and reason codes into display text. describe yields a reason string for a
 * throwable, and reasonMessage localizes a reason with a generic fallback. localizedMessage
 * classifies the throwable as a cancel reason and picks a string resource for that class,
 * returning null when the class has no resource.
 */
package asr;

import android.content.Context;

import com.braritec.asrkb.R;

public final class ErrorText {
    public static final ErrorText INSTANCE = new ErrorText();

    private ErrorText() {}

    public static final String describe(Throwable t) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(t, "t");
        return ErrorReasons.Companion.messageOf(t);
    }

    public static final String reasonMessage(Context context, String reason) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(reason, "reason");
        // A reason with no localized text falls back to the generic unknown-error string, so this
        // method never returns null.
        String localized = ReasonLookup.INSTANCE.localize(context, reason);
        if (localized != null) return localized;
        String s = context.getString(R.string.error_unknown);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(s, "getString(...)");
        return s;
    }

    public static final String localizedMessage(Context context, Throwable t, boolean recording) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(t, "t");
        CancelReason cls = CancelClassifier.classify(t, recording);
        Integer resId = CancelClassifier.reasonCodeRes(cls);
        if (resId != null) {
            int r = resId;
            // For the NE_OTMENA class the throwable's own reason text wins when it can be
            // localized; the class resource is only the fallback.
            if (cls == CancelReason.NE_OTMENA) {
                String own = ReasonLookup.INSTANCE.localize(context, describe(t));
                if (own != null) return own;
                String s = context.getString(r);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(s, "getString(...)");
                return s;
            }
            return context.getString(r);
        }
        return null;
    }

    public static String localizedMessage$default(Context context, Throwable t, boolean recording, int mask, Object marker) {
        // Mask bit 4 marks recording as omitted, so it defaults to false; other bits are ignored
        // here.
        if ((mask & 4) != 0) recording = false;
        return localizedMessage(context, t, recording);
    }
}
