package haptics

import android.content.Context
import android.view.HapticFeedbackConstants
import android.view.View
import com.braritec.asrkb.store.AsrSettings

/** The key-tap feedback of the app's screens, the same as the keyboard's. */
object KeyHapticHelper {
    fun performKeyHaptic(context: Context, prefs: AsrSettings, view: View) {
        // KEYBOARD_TAP follows the system touch-feedback setting, because no flag overrides it.
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }
}
