package asr;

/**
 * Declaration order fixes ordinal() and the order of $ENTRIES.
 */
public enum ConnectionLevel {
    OBYCHNAYA,
    ZHELTAYA,
    PROVAL;

    private static final w3.EnumEntries $ENTRIES = w3.EnumEntriesKt.enumEntries(values());
}
