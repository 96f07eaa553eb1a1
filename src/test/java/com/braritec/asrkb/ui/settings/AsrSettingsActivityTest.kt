package com.braritec.asrkb.ui.settings

import android.app.AlertDialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrSettings
import com.braritec.asrkb.ui.SettingsActivity
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standins.ModesServer

@RunWith(RobolectricTestRunner::class)
class AsrSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AsrSettings(app)

    @Before
    fun clean() {
        // Every test starts from empty stored settings. commit() rather than apply() makes the
        // clear land before the activity reads them.
        app.getSharedPreferences("asr_settings", 0).edit().clear().commit()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(): ActivityController<AsrSettingsActivity> = Robolectric.buildActivity(AsrSettingsActivity::class.java).setup()

    /** A finger down and up on the view. */
    private fun tap(v: View) {
        // Both events share the down time t. The up comes 50 ms later, well under the long-press
        // timeout, so the view sees a plain tap.
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        idle()
    }

    /**
     * Throws when no dialog has been shown, because the cast does not admit null.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** Title, message and confirm text of the dialog on screen. */
    private fun explained(): List<String> {
        val d = dialog()
        // The order is title, message, confirm text, matching the lists the tests compare against.
        return listOf(shadowOf(d).title, shadowOf(d).message, d.getButton(AlertDialog.BUTTON_POSITIVE).text).map { it.toString() }
    }

    private fun confirm(button: Int = AlertDialog.BUTTON_POSITIVE) {
        dialog().getButton(button).performClick()
        idle()
    }

    /**
     * Reads the adapter directly, so the dropdown does not need to be open.
     */
    private fun items(v: AutoCompleteTextView) = (0 until v.adapter.count).map { v.adapter.getItem(it).toString() }

    private fun pick(v: AutoCompleteTextView, pos: Int) {
        // Opening the dropdown makes this view's popup Robolectric's latest ListPopupWindow. The
        // click below then goes through the same item listener as a finger.
        v.showDropDown()
        idle()
        val list = shadowOf(app).latestListPopupWindow.listView!!
        list.performItemClick(list.getChildAt(pos), pos, list.adapter.getItemId(pos))
        idle()
    }

    private fun clickRow(d: AlertDialog, pos: Int) {
        // The row view comes from the adapter because the dialog's list may have no laid-out
        // children. The id passed is the position.
        d.listView.performItemClick(d.listView.adapter.getView(pos, null, d.listView), pos, pos.toLong())
        idle()
    }

    private fun text(a: AsrSettingsActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun shown(a: AsrSettingsActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * The order here must match the four flags compared after recreate.
     */
    private fun checked(a: AsrSettingsActivity) = listOf(
        R.id.switch_gemini_disable_thinking, R.id.switch_gemini_live_server, R.id.switch_gemini_live_polish, R.id.switch_server_econom,
    ).map { a.findViewById<Switch>(it).isChecked }

    @Test
    fun switchesExplainThemselvesBeforeTurningOnAndHoldAfterRecreate() {
        // Going through the launcher's button checks that it really starts this screen. The intent
        // it started then drives the controller.
        val launcher = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val list = launcher.findViewById<LinearLayout>(R.id.settingsScreens)
        (0 until list.childCount).map { list.getChildAt(it) as Button }
            .first { it.text == launcher.getString(R.string.asr_settings_title) }.performClick()
        val controller = Robolectric.buildActivity(AsrSettingsActivity::class.java, shadowOf(launcher).nextStartedActivity).setup()
        var a = controller.get()
        assertEquals("Speech recognition", a.findViewById<android.widget.Toolbar>(R.id.toolbar).title)
        // With cleared settings, both the main and the backup provider show Gemini.
        assertEquals(listOf("Gemini", "Gemini"), listOf(text(a, R.id.tv_vendor_summary), text(a, R.id.tv_backup_vendor_summary)))
        // Live polish and the level belong to the request service, which is off.
        assertEquals(listOf(true, false, false), listOf(R.id.group_cloud_asr, R.id.switch_gemini_live_polish, R.id.til_gemini_level).map { shown(a, it) })

        val thinking = a.findViewById<Switch>(R.id.switch_gemini_disable_thinking)
        tap(thinking)
        assertEquals(listOf("Disable thinking?",
            "Gemini answers without a thinking step. Recognition is faster but may be less accurate.", "Disable thinking"), explained())
        // Nothing changes before the explanation is confirmed.
        assertEquals(false to false, prefs.isThinkingDisabled to thinking.isChecked)
        confirm()
        assertEquals(true to true, prefs.isThinkingDisabled to thinking.isChecked)
        // Turning off needs no explanation.
        val shownBefore = dialog()
        thinking.performClick()
        idle()
        assertSame(shownBefore, dialog())
        assertEquals(false to false, prefs.isThinkingDisabled to thinking.isChecked)

        val server = a.findViewById<Switch>(R.id.switch_gemini_live_server)
        tap(server)
        assertEquals("Use the request service?", explained()[0])
        // Declining keeps both the stored flag and the switch off, and live polish stays hidden.
        confirm(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(false to false, prefs.isServerEnabled to server.isChecked)
        assertEquals(false, shown(a, R.id.switch_gemini_live_polish))
        tap(server)
        confirm()
        assertEquals(true to true, prefs.isServerEnabled to server.isChecked)
        assertEquals(true, shown(a, R.id.switch_gemini_live_polish))

        tap(a.findViewById(R.id.switch_gemini_live_polish))
        assertEquals("Polish text while you speak?", explained()[0])
        confirm()
        tap(a.findViewById(R.id.switch_server_econom))
        assertEquals("Turn on economy mode?", explained()[0])
        confirm()
        // Economy mode also moves the stored speed mode to "econom".
        assertEquals(listOf(false, true, true, true, "econom"),
            listOf(prefs.isThinkingDisabled, prefs.isServerEnabled, prefs.isLivePolish, prefs.economyMode, prefs.modeSpeed))

        // Recreate builds the views again from stored values only.
        controller.recreate()
        a = controller.get()
        assertEquals(listOf(false, true, true, true), checked(a))
        assertEquals(true, shown(a, R.id.switch_gemini_live_polish))
    }

    @Test
    fun dontShowAgainSkipsTheExplanationTheSecondTime() {
        val thinking = open().get().findViewById<Switch>(R.id.switch_gemini_disable_thinking)
        tap(thinking)
        val first = dialog()
        (shadowOf(first).view as CheckBox).apply { assertEquals("Don't show again", text) }.performClick()
        confirm()
        // The first tap turns it off and the second turns it back on. Neither shows a dialog, so
        // the latest one is still the first.
        tap(thinking)
        tap(thinking)
        assertSame(first, dialog())
        assertEquals(true to true, prefs.isThinkingDisabled to thinking.isChecked)
    }

    @Test
    fun levelFollowsTheModeAndTheServiceAndApiKeyIsKept() {
        // The catalog supplies the levels; with the request service on, the level field is shown.
        prefs.modesRaw = ModesServer.catalog("en")
        prefs.isServerEnabled = true
        val controller = open()
        var a = controller.get()
        val levels = a.findViewById<AutoCompleteTextView>(R.id.actv_gemini_level)
        val layout = a.findViewById<TextInputLayout>(R.id.til_gemini_level)
        assertEquals(listOf("Clean", "Refined"), items(levels))
        assertEquals("Clean" to "Without filler words", levels.text.toString() to layout.helperText)

        pick(levels, 1)
        assertEquals("refined", prefs.levelId)
        assertEquals("Refined" to "Rewritten neatly", levels.text.toString() to layout.helperText)

        // Economy mode switches to the economy mode's levels; the picked level stays.
        tap(a.findViewById(R.id.switch_server_econom))
        confirm()
        // The economy mode's levels start with "As said", and the "Refined" pick is kept.
        assertEquals(listOf("As said", "Clean", "Refined"), items(levels))
        assertEquals("Refined", levels.text.toString())
        pick(levels, 0)
        assertEquals("said", prefs.levelId)

        a.findViewById<EditText>(R.id.et_gemini_api_key).setText("AIza-test-key")
        // The key is stored as it is typed, with no save step.
        assertEquals("AIza-test-key", prefs.apiKey)

        // Without the request service there is no level to pick.
        tap(a.findViewById(R.id.switch_gemini_live_server))
        // Turning the request service off asks for no confirmation.
        assertEquals(false, prefs.isServerEnabled)
        assertEquals(false to false, shown(a, R.id.til_gemini_level) to shown(a, R.id.switch_gemini_live_polish))

        controller.recreate()
        a = controller.get()
        assertEquals("AIza-test-key", text(a, R.id.et_gemini_api_key))
        assertEquals(false, shown(a, R.id.til_gemini_level))
    }

    @Test
    fun vendorPickerShowsTheProviderWithItsTagsAndAppliesThePick() {
        val a = open().get()
        a.findViewById<View>(R.id.tv_vendor_summary).performClick()
        idle()
        val d = dialog()
        assertEquals("Speech recognition provider", shadowOf(d).title.toString())
        val adapter = d.listView.adapter
        assertEquals(2, adapter.count)
        assertEquals("Cloud recognition", (adapter.getView(0, null, d.listView) as TextView).text.toString())
        // Row 0 is a header that cannot be picked.
        assertEquals(false, adapter.isEnabled(0))
        val row = adapter.getView(1, null, d.listView) as LinearLayout
        val tags = row.getChildAt(1) as LinearLayout
        assertEquals("Gemini", (row.getChildAt(0) as TextView).text.toString())
        assertEquals(listOf("Live", "Non-streaming", "Accurate", "Custom"),
            (0 until tags.childCount).map { (tags.getChildAt(it) as TextView).text.toString() })
        // The first tag uses the vendorOptionOnlineText color.
        assertEquals(a.getColor(R.color.vendorOptionOnlineText), (tags.getChildAt(0) as TextView).currentTextColor)

        clickRow(d, 1)
        assertEquals(false, d.isShowing)
        assertEquals("gemini", app.getSharedPreferences("asr_settings", 0).getString("provider", null))
        assertEquals(listOf("Gemini", "Gemini"), listOf(text(a, R.id.tv_vendor_summary), text(a, R.id.tv_backup_vendor_summary)))
        assertEquals(true, shown(a, R.id.group_cloud_asr))
    }

    @Test
    fun presetsAreAddedPickedEditedAndDeleted() {
        val controller = open()
        var a = controller.get()
        // Runs work posted during setup so the preset section is filled before it is read.
        idle()
        val name = a.findViewById<EditText>(R.id.presetNameInput)
        val content = a.findViewById<EditText>(R.id.presetContentInput)
        val delete = a.findViewById<View>(R.id.btnDeletePreset)
        assertEquals("No presets", text(a, R.id.presetSelector))
        assertEquals(listOf(false, false, false), listOf(name, content, delete).map { it.isEnabled })
        // With nothing to pick or delete, both taps do nothing.
        a.findViewById<View>(R.id.presetSelector).performClick()
        delete.performClick()
        // With no presets, neither the picker nor the delete confirmation opens.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())

        a.findViewById<View>(R.id.btnAddPreset).performClick()
        idle()
        assertEquals("Preset added", ShadowToast.getTextOfLatestToast())
        // A new preset gets a numbered name and becomes the selected one.
        assertEquals("Preset 1" to "Preset 1", name.text.toString() to text(a, R.id.presetSelector))
        assertEquals(listOf(true, true, true), listOf(name, content, delete).map { it.isEnabled })
        name.setText("Meeting")
        content.setText("Short sentences, no fillers.")
        idle()
        assertEquals("Meeting", text(a, R.id.presetSelector))

        a.findViewById<View>(R.id.btnAddPreset).performClick()
        idle()
        // The second preset is selected right away and starts with empty content.
        assertEquals("Preset 2" to "", name.text.toString() to content.text.toString())

        a.findViewById<View>(R.id.presetSelector).performClick()
        idle()
        val picker = dialog()
        assertEquals(listOf("Meeting", "Preset 2"), (0 until picker.listView.adapter.count).map { picker.listView.adapter.getItem(it).toString() })
        // The checked row is the selected preset, which is the one added last.
        assertEquals(1, picker.listView.checkedItemPosition)
        clickRow(picker, 0)
        assertEquals("Meeting" to "Short sentences, no fillers.", name.text.toString() to content.text.toString())

        delete.performClick()
        idle()
        assertEquals("Delete the preset \"Meeting\"?", shadowOf(dialog()).message.toString())
        confirm()
        assertEquals("Preset deleted", ShadowToast.getTextOfLatestToast())
        // Deleting the selected preset selects the one that remains.
        assertEquals("Preset 2" to "Preset 2", name.text.toString() to text(a, R.id.presetSelector))

        controller.recreate()
        a = controller.get()
        idle()
        assertEquals("Preset 2", text(a, R.id.presetSelector))
        a.findViewById<View>(R.id.btnDeletePreset).performClick()
        idle()
        confirm()
        // Deleting the last preset returns to the empty, disabled state.
        assertEquals("No presets", text(a, R.id.presetSelector))
        assertEquals(false, a.findViewById<View>(R.id.presetNameInput).isEnabled)
    }
}
