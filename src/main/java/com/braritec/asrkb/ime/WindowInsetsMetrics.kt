package com.braritec.asrkb.ime

import android.content.Context
import android.content.res.Resources
import android.view.View
import androidx.core.view.WindowInsetsCompat

/** Measures for the IME window's bottom edge (WindowInsetsHelper). */
object WindowInsetsMetrics {

    /**
     * The bottom inset the keyboard keeps clear: the largest of the navigation bar, the mandatory
     * gesture area and the tappable element; when the navigation bar is shown but reports nothing,
     * the platform's navigation bar frame height.
     */
    fun getBottomInset(insets: WindowInsetsCompat, res: Resources): Int {
        // Any one of the three may be the only non-zero value; e.g. navigation bar 0, gesture area
        // 48 and tappable element 0 give 48.
        val bottom = maxOf(
            insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom,
            insets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures()).bottom,
            insets.getInsets(WindowInsetsCompat.Type.tappableElement()).bottom
        )
        if (bottom > 0) return bottom
        // A hidden navigation bar leaves nothing to keep clear, so the frame height is not used
        // then.
        if (!insets.isVisible(WindowInsetsCompat.Type.navigationBars())) return 0
        // getIdentifier returns 0 when the platform has no such dimen, and the inset is then 0.
        val id = res.getIdentifier("navigation_bar_frame_height", "dimen", "android")
        return if (id != 0) res.getDimensionPixelSize(id) else 0
    }

    /** Paints the view in the keyboard's bar colour, so the strip behind the navigation bar matches. */
    fun applyBarColors(insets: WindowInsetsCompat, v: View, ctx: Context) {
        if (getBottomInset(insets, v.resources) > 0) {
            v.setBackgroundColor(WindowInsetsHelper().getBarColor(ctx))
        }
    }
}
