/*
 * Declares three connection levels in fixed order, with a cached entries list.
 */
package asr;

public enum ConnectionLevel {
    OBYCHNAYA,
    ZHELTAYA,
    PROVAL;

    private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
