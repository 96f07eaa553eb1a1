/*
 * Classifies whether an expected text tail appears in a text obtained elsewhere, returning one of
 * six verdict strings, and tells which of those verdicts count as bad.
 */
package app.queue;

import kotlin.jvm.internal.Intrinsics;

public final class VerdictChecker {

    public static final VerdictChecker instance = new VerdictChecker();

    private VerdictChecker() {
    }

    /**
     * Bad means false, short or null. true, n/a and pole_ne_chitaetsya are not bad.
     */
    public static final boolean isBadVerdict(String verdict) {
        Intrinsics.checkNotNullParameter(verdict, "verdict");
        return Intrinsics.areEqual(verdict, "false")
                || Intrinsics.areEqual(verdict, "short")
                || Intrinsics.areEqual(verdict, "null");
    }

    /**
     * Checks run in order: an empty tail gives n/a before textIpc is looked at, then a null
     * textIpc gives null. The containment test is case-sensitive and matches the tail anywhere in
     * the text.
     */
    public static final String classifyVerdict(String tail, CharSequence textIpc, Integer textStatus) {
        Intrinsics.checkNotNullParameter(tail, "tail");
        if (tail.length() == 0) {
            return "n/a";
        }
        if (textIpc == null) {
            return "null";
        }
        if (kotlin.text.StringsKt.contains(textIpc.toString(), tail, false)) {
            return "true";
        }
        // Example: tail "abc", textIpc "ab": status 0x10 has low four bits 0 and gives
        // "pole_ne_chitaetsya"; a null status gives "short".
        if (textStatus != null && (textStatus.intValue() & 0xF) == 0 && textIpc.length() < tail.length()) {
            return "pole_ne_chitaetsya";
        }
        // A text at least as long as the tail that still lacks it counts as false rather than
        // short.
        return textIpc.length() < tail.length() ? "short" : "false";
    }
}
