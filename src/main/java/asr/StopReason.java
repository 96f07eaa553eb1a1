package asr;

/**
 * Declaration order fixes ordinal() and the order of $ENTRIES.
 */
public enum StopReason {
    SVYAZ_PLOHA,
    SMENA_REZHIMA,
    VYHOD;

    private static final w3.EnumEntries $ENTRIES = w3.EnumEntriesKt.enumEntries(values());
}
