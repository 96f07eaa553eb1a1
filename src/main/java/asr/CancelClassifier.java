/*
 * Decides whether a failure is a cancellation by walking its cause chain, then maps that verdict,
 * together with whether the caller retries on its own, to a CancelReason and a message resource.
 */
package asr;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CancellationException;

import com.braritec.asrkb.R;
import kotlin.NoWhenBranchMatchedException;
import kotlin.text.Regex;

/**
 * Distinguishes cancellations from real errors.
 */
public final class CancelClassifier {
    public static final CancelClassifier INSTANCE = new CancelClassifier();
    private static final List patterns = kotlin.collections.CollectionsKt.listOf(new Regex[]{new Regex("\\[[A-Za-z_\\$][A-Za-z0-9_\\$.]*]"), new Regex("\\b[A-Za-z_\\$][A-Za-z0-9_\\$]*(Exception|Error|Throwable)\\b"), new Regex("\\b(err|net|ws_failure|open_exception|exception)[_:]"), new Regex("(?<![A-Za-z0-9_/])(?:[a-z]{1,2}[0-9]{1,3}\\.)?[a-z]{1,2}[0-9]{1,3}(?![A-Za-z0-9_])")});

    private CancelClassifier() {
    }

    public static final boolean isCancellation(Throwable thr) {
        int depth = 0;
        Throwable cur = thr;
        // At most 8 links are checked, so a long or cyclic cause chain cannot loop forever; a
        // direct self-cause stops the walk at once.
        while (cur != null && depth < 8) {
            if (cur instanceof CancellationException) return true;
            // An IOException counts only when its message equals Canceled, ignoring case; a null
            // message never matches.
            if (cur instanceof IOException) {
                String msg = cur.getMessage();
                if (msg == null) msg = "";
                if (kotlin.text.StringsKt.equals(msg, "Canceled", true))
                    return true;
            }
            Throwable child = cur.getCause();
            if (child == cur) return false;
            cur = child;
            depth++;
        }
        return false;
    }

    public static final CancelReason classify(Throwable thr, boolean hasOwnRetry) {
        // Non-cancellations get NE_OTMENA whatever hasOwnRetry says; classify never returns
        // OTMENA_S_UVEDOMLENIYA.
        if (!isCancellation(thr)) return CancelReason.NE_OTMENA;
        if (hasOwnRetry) return CancelReason.SVOY_POVTOR;
        return CancelReason.OBRYV;
    }

    public static final Integer reasonCodeRes(CancelReason kind) {
        switch (kind) {
            case NE_OTMENA:
                return R.string.cancel_not_cancellation;
            case OBRYV:
                return R.string.cancel_dropped;
            case SVOY_POVTOR:
                // SVOY_POVTOR has no resource, so callers must handle null.
                return null;
            case OTMENA_S_UVEDOMLENIYA:
                return R.string.cancel_notified;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
