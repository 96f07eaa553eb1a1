package asr;

import kotlin.ranges.RangesKt;

// Delay: 10 s plus 2 s per full 5000 of the input, bounded by 40 s.
public final class BackoffPolicy {
    public static final BackoffPolicy INSTANCE = new BackoffPolicy();

    private BackoffPolicy() {}

    public long delayFor(long attempts) {
        // For 12 attempts: 10000 + (12 / 5) × 2000 = 14000 ms.
        return RangesKt.coerceAtMost(10_000L + (attempts / 5L) * 2_000L, 40_000L);
    }
}
