/*
 * Outlines a view as a centred circle sized by its smaller side less 6% padding per edge, or empty
 * when there is no room.
 */
package app.queue

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

internal class OvalOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        val w = view.width; val h = view.height
        val size = minOf(w, h)
        if (size <= 0) { outline.setEmpty(); return }
        // Example: a 100x60 view gives size 60, pad 3 and an oval from 23,3 to 77,57.
        val pad = (size * 0.06f).toInt()
        val left = (w - size) / 2 + pad
        val top = (h - size) / 2 + pad
        val right = (w + size) / 2 - pad
        val bottom = (h + size) / 2 - pad
        if (right > left && bottom > top) {
            outline.setOval(left, top, right, bottom)
        } else {
            outline.setEmpty()
        }
    }
}
