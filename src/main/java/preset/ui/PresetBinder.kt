package preset.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import haptics.KeyHapticHelper
import app.picker.SheetPicker
import com.braritec.asrkb.R.string as ThemeResIds
import com.braritec.asrkb.R.id as ViewIds
import com.braritec.asrkb.store.AsrSettings
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/**
 * Binds the speech-preset editor views of an activity to a [PresetViewModel].
 */
object PresetBinder {
    /**
     * Each view is looked up by id and may be null, so every later use goes through a safe call.
     * The method wires both text watchers and the three click handlers, then collects view-model
     * state only while the activity is at least STARTED.
     */
    fun bind(activity: AppCompatActivity, viewModel: PresetViewModel, prefs: AsrSettings) {
        val presetSelector = activity.findViewById<TextView>(ViewIds.presetSelector)
        val nameLayout = activity.findViewById<TextInputLayout>(ViewIds.presetNameLayout)
        val contentLayout = activity.findViewById<TextInputLayout>(ViewIds.presetContentLayout)
        val nameInput = activity.findViewById<TextInputEditText>(ViewIds.presetNameInput)
        val contentInput = activity.findViewById<TextInputEditText>(ViewIds.presetContentInput)
        val presetSpinner = activity.findViewById<Spinner>(ViewIds.presetSpinner)
        val addButton = activity.findViewById<MaterialButton>(ViewIds.btnAddPreset)
        val deleteButton = activity.findViewById<MaterialButton>(ViewIds.btnDeletePreset)

        // Set while the state is written into the fields, so the watchers don't send it back.
        val suppress = Ref.BooleanRef()

        // Both watchers share the same flag as the state collector below. Text written by the
        // collector is therefore not sent back to the view model as an edit.
        nameInput?.addTextChangedListener(NameWatcher(suppress, viewModel))
        contentInput?.addTextChangedListener(ContentWatcher(suppress, viewModel))
        presetSelector?.setOnClickListener { showPresetPicker(activity, prefs, viewModel, it) }
        addButton?.setOnClickListener { createPreset(activity, prefs, viewModel, nameInput, it) }
        deleteButton?.setOnClickListener { confirmDelete(activity, prefs, viewModel, it) }

        // repeatOnLifecycle stops the collection when the activity falls below STARTED and starts
        // it again on return, so views are only written while the activity is started.
        activity.lifecycleScope.launch {
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.state.collect { state ->
                    suppress.element = true
                    // With an empty list the label reads presetEmpty. Otherwise it shows the
                    // trimmed name of the selected preset, or presetUntitled when nothing is
                    // selected or the name trims to nothing; for example, the name "  " shows
                    // presetUntitled.
                    presetSelector?.text = if (state.presets.isEmpty()) {
                        activity.getString(ThemeResIds.presetEmpty)
                    } else {
                        state.selectedPreset?.name?.trim()?.takeIf { it.isNotEmpty() }
                            ?: activity.getString(ThemeResIds.presetUntitled)
                    }
                    val preset = state.selectedPreset
                    // setText runs only when the text differs. This way, a state that merely
                    // echoes what the user just typed does not replace the text and reset the
                    // cursor.
                    if (nameInput?.text?.toString() != (preset?.name ?: "")) {
                        nameInput?.setText(preset?.name ?: "")
                    }
                    if (contentInput?.text?.toString() != (preset?.content ?: "")) {
                        contentInput?.setText(preset?.content ?: "")
                    }
                    // Any error shown on the name field is cleared on every emission.
                    nameLayout?.error = null
                    // The enabled flag covers the spinner, both layouts, both inputs and the
                    // delete button. The add button and the preset selector are not changed here.
                    val enabled = state.enabled
                    presetSpinner?.isEnabled = enabled
                    nameLayout?.isEnabled = enabled
                    contentLayout?.isEnabled = enabled
                    nameInput?.isEnabled = enabled
                    contentInput?.isEnabled = enabled
                    deleteButton?.isEnabled = enabled
                    // The flag is cleared only after every field is written. setText calls the
                    // watchers synchronously, so the watchers see it as true for all writes above.
                    suppress.element = false
                }
            }
        }
    }

    /**
     * The haptic plays even when the list is empty and no picker opens. If selectedId matches no
     * preset, indexOfFirst returns -1, which is raised to 0 so the first row is preselected. The
     * callback uses the list captured when the picker opened, and getOrNull ignores an index
     * outside it.
     */
    private fun showPresetPicker(activity: AppCompatActivity, prefs: AsrSettings, viewModel: PresetViewModel, anchor: View) {
        KeyHapticHelper.performKeyHaptic(activity, prefs, anchor)
        val state = viewModel.state.value
        if (state.presets.isEmpty()) return
        val names = state.presets.map { it.name.ifBlank { activity.getString(ThemeResIds.presetUntitled) } }
        val selected = state.presets.indexOfFirst { it.id == state.selectedId }.coerceAtLeast(0)
        SheetPicker.showList(activity, ThemeResIds.presetPickerTitle, names, selected) { index ->
            val preset = state.presets.getOrNull(index) ?: return@showList
            viewModel.selectPreset(preset.id)
        }
    }

    /**
     * The default name gets count + 1 as its format argument; with 3 presets, the new one is
     * formatted with 4. Focusing is posted to the input's message queue rather than done
     * immediately.
     */
    private fun createPreset(activity: AppCompatActivity, prefs: AsrSettings, viewModel: PresetViewModel, nameInput: TextInputEditText?, anchor: View) {
        KeyHapticHelper.performKeyHaptic(activity, prefs, anchor)
        val count = viewModel.state.value.presets.size
        viewModel.createPreset(activity.getString(ThemeResIds.presetDefaultName, count + 1))
        nameInput?.post { focusAtEnd(nameInput) }
        Toast.makeText(activity, activity.getString(ThemeResIds.presetAdded), Toast.LENGTH_SHORT).show()
    }

    /**
     * Placing the selection at the text length puts the cursor after the last character, or at 0
     * when the field is empty.
     */
    private fun focusAtEnd(nameInput: TextInputEditText) {
        nameInput.requestFocus()
        val len = nameInput.text?.length ?: 0
        nameInput.setSelection(len)
    }

    /**
     * Nothing happens when there are no presets or none is selected. The id is captured when the
     * dialog opens, so confirming deletes that preset even if the selection changed meanwhile.
     * Cancel has no handler and only dismisses the dialog.
     */
    private fun confirmDelete(activity: AppCompatActivity, prefs: AsrSettings, viewModel: PresetViewModel, anchor: View) {
        KeyHapticHelper.performKeyHaptic(activity, prefs, anchor)
        val state = viewModel.state.value
        if (state.presets.isEmpty()) return
        val current = state.selectedPreset ?: return
        val presetName = current.name.ifBlank { activity.getString(ThemeResIds.presetUntitled) }
        MaterialAlertDialogBuilder(activity)
            .setTitle(ThemeResIds.presetDeleteTitle)
            .setMessage(activity.getString(ThemeResIds.presetDeleteMessage, presetName))
            .setPositiveButton(ThemeResIds.deleteConfirm) { _, _ ->
                viewModel.deletePreset(current.id)
                Toast.makeText(activity, activity.getString(ThemeResIds.presetDeleted), Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(ThemeResIds.cancel, null)
            .show()
    }

    /**
     * Only afterTextChanged acts. It skips while the collector is writing, and a null Editable is
     * sent as an empty name.
     */
    private class NameWatcher(
        private val suppress: Ref.BooleanRef,
        private val viewModel: PresetViewModel,
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) {
            if (suppress.element) return
            viewModel.updateName(s?.toString() ?: "")
        }
    }

    /**
     * Works like NameWatcher, but forwards the text to updateContent.
     */
    private class ContentWatcher(
        private val suppress: Ref.BooleanRef,
        private val viewModel: PresetViewModel,
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) {
            if (suppress.element) return
            viewModel.updateContent(s?.toString() ?: "")
        }
    }
}
