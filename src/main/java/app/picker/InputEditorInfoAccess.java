/*
 * Returns the EditorInfo of the accessibility input method's current input target.
 */
package app.picker;

import android.accessibilityservice.InputMethod;
import android.view.inputmethod.EditorInfo;

public abstract class InputEditorInfoAccess {
    public static EditorInfo getEditorInfo(final InputMethod svc) {
        return svc.getCurrentInputEditorInfo();
    }
}
