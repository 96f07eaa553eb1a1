package com.braritec.asrkb.ui.floating

import android.content.Context
import android.widget.Toast

/** Tells the user something about the floating overlay (a toast). */
class OverlayNotifier(private val context: Context) {
    /**
     * Shows a long toast on the given context.
     */
    fun show(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
