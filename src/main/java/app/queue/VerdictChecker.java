package app.queue;

import kotlin.jvm.internal.Intrinsics;

public final class VerdictChecker {

    public static final VerdictChecker instance = new VerdictChecker();

    private VerdictChecker() {
    }

    /**
     * Bad means "false", "short" or "null"; "true", "n/a" and "pole_ne_chitaetsya" are not.
     */
    public static final boolean isBadVerdict(String verdikt) {
        Intrinsics.checkNotNullParameter(verdikt, "verdikt");
        return Intrinsics.areEqual(verdikt, "false")
                || Intrinsics.areEqual(verdikt, "short")
                || Intrinsics.areEqual(verdikt, "null");
    }

    public static final String classifyVerdict(String hvost, CharSequence textIpc, Integer textStatus) {
        Intrinsics.checkNotNullParameter(hvost, "hvost");
        if (hvost.length() == 0) {
            return "n/a";
        }
        if (textIpc == null) {
            return "null";
        }
        if (kotlin.text.StringsKt.contains(textIpc.toString(), hvost, false)) {
            return "true";
        }
        // Example: hvost "abc", textIpc "ab": status 0x10 has low four bits 0 and gives
        // "pole_ne_chitaetsya"; a null status gives "short".
        if (textStatus != null && (textStatus.intValue() & 0xF) == 0 && textIpc.length() < hvost.length()) {
            return "pole_ne_chitaetsya";
        }
        return textIpc.length() < hvost.length() ? "short" : "false";
    }
}
