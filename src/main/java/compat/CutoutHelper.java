package compat;

import android.view.WindowManager;

/** Display-cutout mode of an overlay window's layout params (API 28+). */
public final class CutoutHelper {
    private CutoutHelper() {
    }

    /**
     * The field exists only from API 28, so callers check the level before calling.
     */
    public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
