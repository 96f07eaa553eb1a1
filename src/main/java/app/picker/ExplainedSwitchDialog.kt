package app.picker

import android.app.AlertDialog
import android.content.Context
import android.widget.CheckBox
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrSettings

/** The explanation shown before a switch of [ExplainedSwitchHelper] is turned on. */
class ExplainedSwitchDialog private constructor() {
    class Builder(private val context: Context) {
        private var titleRes = 0
        private var messageRes = 0
        private var confirmRes = 0
        private var checked = false
        private var key = ""
        private var skipCheck = false
        private var onConfirm: () -> Unit = {}
        private var onCancel: () -> Unit = {}

        fun setTitleRes(res: Int) = apply { titleRes = res }
        fun setMessageRes(res: Int) = apply { messageRes = res }
        fun setConfirmRes(res: Int) = apply { confirmRes = res }
        fun setChecked(value: Boolean) = apply { checked = value }
        fun setKey(value: String) = apply { key = value }
        fun setSkipCheck(value: Boolean) = apply { skipCheck = value }
        fun onConfirm(action: () -> Unit) = apply { onConfirm = action }
        fun onCancel(action: () -> Unit) = apply { onCancel = action }

        /**
         * Confirm runs onConfirm; the cancel button and Back run onCancel. "Don't show again",
         * ticked on confirm, is stored under the key; from then on onConfirm runs with no dialog.
         */
        fun show() {
            val settings = AsrSettings(context)
            // A false result from shouldSkipCheck, given the stored flag, means no dialog:
            // onConfirm runs at once and show() returns.
            if (!ExplainedSwitchHelper.shouldSkipCheck(key, settings.isExplained(key), skipCheck)) return onConfirm()
            // The checkbox is the dialog's only custom view.
            val dontShowAgain = CheckBox(context).apply { setText(R.string.explain_dont_show_again) }
            // On confirm, the same test is applied to the box's state, and a false result stores
            // the key as explained. Back or a touch outside cancels the dialog and so also runs
            // onCancel.
            AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setView(dontShowAgain)
                .setPositiveButton(confirmRes) { _, _ ->
                    if (!ExplainedSwitchHelper.shouldSkipCheck(key, dontShowAgain.isChecked, skipCheck)) settings.setExplained(key)
                    onConfirm()
                }
                .setNegativeButton(R.string.cancel) { _, _ -> onCancel() }
                .setOnCancelListener { onCancel() }
                .show()
        }
    }
}
