/*
 * Three toggle paths that chooseToggleFlow picks and runToggle follows.
 */
package app.picker;

public enum ToggleFlow {
    SRAZU,
    PROVERKA_POTOM_OKNO,
    OKNO_POTOM_PROVERKA;

    private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
