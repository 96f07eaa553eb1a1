/*
 * Casts an object to InputMethod; other types throw ClassCastException.
 */
package app.picker;

import android.accessibilityservice.InputMethod;

public abstract class InputMethodCaster {
    public static InputMethod cast(final Object service) {
        return (InputMethod) service;
    }
}
