/*
 * Maps tier names to ranks: "premium" is 0, "free" is 5, and any other string is 1.
 */
package app.picker;

import kotlin.jvm.internal.Intrinsics;

public final class TierRanking {
    public static final TierRanking INSTANCE = new TierRanking();

    private TierRanking() {
    }

    public final int tierRank(final String tier) {
        Intrinsics.checkNotNullParameter(tier, "tier");
        // Matching is exact and case-sensitive, so "Free" ranks 1.
        if (Intrinsics.areEqual(tier, "free")) {
            return 5;
        }
        return Intrinsics.areEqual(tier, "premium") ? 0 : 1;
    }
}
