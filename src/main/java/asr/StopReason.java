package asr;

/**
 * Declaration order fixes ordinal() and the order of $ENTRIES.
 */
public enum StopReason {
    SVYAZ_PLOHA,
    SMENA_REZHIMA,
    VYHOD;

    private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
