package app.picker;

import android.view.inputmethod.EditorInfo;

public abstract class InputEditorInfoAccess {
    /**
     * Static forwarder to the service's current editor info; adds no null handling of its own.
     */
    public static EditorInfo getEditorInfo(final PcmRecognizer svc) {
        return svc.getCurrentInputEditorInfo();
    }
}
