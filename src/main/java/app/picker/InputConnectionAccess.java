/*
 * Returns the accessibility input method's current input connection.
 */
package app.picker;

import android.accessibilityservice.InputMethod;

public abstract class InputConnectionAccess {
    public static InputMethod.AccessibilityInputConnection getConnection(final InputMethod svc) {
        return svc.getCurrentInputConnection();
    }
}
