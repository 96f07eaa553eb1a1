package app.ui.core;

/** A part of a settings screen: binds its views once, then follows the screen's state. */
public interface ScreenLifecycle {
    void onBind(SettingsBinding binding);

    /**
     * Does nothing by default; static parts override only onBind.
     */
    default void onStateChanged(SettingsBinding binding, ViewState state) {
    }
}
