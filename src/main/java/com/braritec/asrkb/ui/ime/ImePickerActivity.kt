package com.braritec.asrkb.ui.ime

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.inputmethod.InputMethodManager
import com.braritec.asrkb.ui.ime.ImeVisibilityState.VisibilityAction

/**
 * An empty screen that opens the system keyboard picker once it has focus and closes when the
 * picker goes away (ImeVisibilityState: the picker taking focus counts as shown, focus coming back
 * means it was closed).
 */
class ImePickerActivity : Activity() {
    /**
     * Starts with the picker counted as not shown, so the first focus gain opens it.
     */
    private val state = ImeVisibilityState(false)

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        when (state.onFocusChanged(hasFocus)) {
            VisibilityAction.POKAZAT -> {
                // The picker opens only once this window has focus. It is marked visible right
                // away, so focus coming back reads as the picker closing.
                getSystemService(InputMethodManager::class.java).showInputMethodPicker()
                state.markVisible()
            }
            VisibilityAction.ZAKRYT -> finish()
            else -> Unit
        }
    }

    companion object {
        fun launch(context: Context) {
            // NEW_TASK lets a non-activity context start it. No animation and no recents entry
            // keep the empty screen out of sight.
            context.startActivity(
                Intent(context, ImePickerActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                )
            )
        }
    }
}
