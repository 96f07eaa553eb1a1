package app.picker;

public final class ValueSelector {
    public static final ValueSelector INSTANCE = new ValueSelector();

    private ValueSelector() {
    }

    public final boolean isDifferent(final int a, final int b) {
        return a != b;
    }

    // Modes 1 and 2 map to -1; any other mode besides 0 falls back to the third argument.
    public final int select(final int selectedId, final int onCheckedId, final int onUncheckedId) {
        // Only 0 yields onCheckedId; negative ids also fall to the default branch.
        switch (selectedId) {
            case 0:
                return onCheckedId;
            case 1:
            case 2:
                return -1;
            default:
                return onUncheckedId;
        }
    }
}
