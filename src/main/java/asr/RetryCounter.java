/*
 * Grants at most maxAttempts retries, each only after a not-ready report.
 */
package asr;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class RetryCounter {
    public static final Companion Companion = new Companion(null);
    private final int maxAttempts;
    /**
     * Default-argument bridge: mask bit 1 selects 2 attempts.
     */
    public  RetryCounter(int maxAttempts, int mask, DefaultConstructorMarker defaultConstructorMarker) {
    this((mask & 1) != 0 ? 2 : maxAttempts);
}

    public  RetryCounter(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    private boolean failed;
    private int attempts;

    /**
     * Example: allowRetry(false) marks a failure and returns false; a following allowRetry(true)
     * grants a retry and clears the mark; another allowRetry(true) then returns false until the
     * next failure.
     */
    public final boolean allowRetry(boolean ready) {
        if (!ready) {
            failed = true;
            return false;
        }
        if (!failed) return false;
        if (attempts >= maxAttempts) return false;
        failed = false;
        attempts += 1;
        return true;
    }

    public final int attemptCount() {
        return attempts;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }
    }
}
