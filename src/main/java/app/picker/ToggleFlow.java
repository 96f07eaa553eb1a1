package app.picker;

/**
 * Chosen by chooseToggleFlow; sets whether confirmGate runs before or after the dialog.
 */
public enum ToggleFlow {
    SRAZU,
    PROVERKA_POTOM_OKNO,
    OKNO_POTOM_PROVERKA;

    private static final w3.EnumEntries $ENTRIES = w3.EnumEntriesKt.enumEntries(values());
}
