package app.queue;

import e4.r_2;

public final class VerdictChecker {

    public static final VerdictChecker instance = new VerdictChecker();

    private VerdictChecker() {
    }

    /**
     * Bad means "false", "short" or "null"; "true", "n/a" and "pole_ne_chitaetsya" are not.
     */
    public static final boolean isBadVerdict(String verdikt) {
        r_2.e(verdikt, "verdikt");
        return r_2.a(verdikt, "false")
                || r_2.a(verdikt, "short")
                || r_2.a(verdikt, "null");
    }

    public static final String classifyVerdict(String hvost, CharSequence textIpc, Integer textStatus) {
        r_2.e(hvost, "hvost");
        if (hvost.length() == 0) {
            return "n/a";
        }
        if (textIpc == null) {
            return "null";
        }
        if (m4.r_2.R(textIpc.toString(), hvost, false, 2, null)) {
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
