package app.ui.core

import android.app.Activity
import android.view.View
import asr.Provider
import com.braritec.asrkb.store.AsrSettings
import haptics.KeyHapticHelper

/** What a settings screen hands its [ScreenLifecycle] parts: its views, itself, the settings. */
class SettingsBinding(
    val root: View,
    val activity: Activity,
    val prefs: AsrSettings,
    val vendorController: VendorController,
) {
    /** The tap feedback given before a switch or row acts. */
    fun performHaptic(view: View) = KeyHapticHelper.performKeyHaptic(activity, prefs, view)

    /** Applies a picked recognition provider. */
    fun interface VendorController {
        // A fun interface, so a Kotlin lambda can serve as the controller.
        fun select(provider: Provider)
    }
}
