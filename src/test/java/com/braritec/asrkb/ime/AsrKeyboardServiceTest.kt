package com.braritec.asrkb.ime

import android.Manifest
import android.app.Activity
import android.os.Binder
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.window.WindowContextController
import android.window.WindowProviderService
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The keyboard as the system runs it: the service is created and bound the way the framework does
 * (InputMethod interface, window token, startInput with a real EditText's connection, show), then
 * driven through its own views.
 */
@RunWith(RobolectricTestRunner::class)
class AsrKeyboardServiceTest {

    /**
     * Window focus lets the field's requestFocus take, so the field is the one the keyboard starts
     * input on.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
    /**
     * Holds use the platform long-press timeout, the same one the keys measure against.
     */
    private val longPress = ViewConfiguration.getLongPressTimeout().toLong()

    private fun field(multiLine: Boolean): EditText = EditText(activity).also {
        if (multiLine) it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        activity.setContentView(it)
        it.requestFocus()
    }

    /**
     * Advances the paused main looper's clock by ms and runs what falls due. With 0 it runs only
     * what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Starts the keyboard on the field and returns the IME window's views. */
    private fun startKeyboard(field: EditText): View {
        val service = Robolectric.buildService(AsrKeyboardService::class.java).create().get()
        // The window manager's part: the IME's window context is attached to its display area.
        val controller = WindowProviderService::class.java.getDeclaredField("mController")
            .apply { isAccessible = true }.get(service) as WindowContextController
        controller.mAttachedToDisplayArea = 1
        val im = service.onCreateInputMethodInterface() as InputMethod
        // The framework order: the token comes before startInput, and show comes last.
        im.attachToken(Binder())
        val ei = EditorInfo()
        // onCreateInputConnection fills ei from the field. The keyboard reads it for Enter
        // behaviour and the initial shift.
        im.startInput(field.onCreateInputConnection(ei), ei)
        im.showSoftInputWithToken(InputMethod.SHOW_EXPLICIT, null, Binder(), null)
        idle()
        return service.window.window!!.decorView
    }

    private fun View.tap(id: Int) { findViewById<View>(id).performClick(); idle() }
    /**
     * The event is at (x, 1) in the view's own coordinates with no meta state.
     */
    private fun View.touch(id: Int, action: Int, x: Float = 1f) {
        val t = SystemClock.uptimeMillis()
        findViewById<View>(id).dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 1f, 0))
    }
    private fun View.hold(id: Int, extraMs: Long = 0) {
        // The clock moves by the long-press timeout between DOWN and UP so the long press fires.
        // extraMs adds time for repeats.
        touch(id, MotionEvent.ACTION_DOWN); idle(longPress + extraMs); touch(id, MotionEvent.ACTION_UP); idle()
    }
    /**
     * The shift state is read from the key's tooltip text, for example "Shift on" or "Caps lock
     * on".
     */
    private fun View.shiftState() = findViewById<View>(R.id.keyboardPanel).findViewById<TextView>(R.id.shiftKey).tooltipText.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun typingKeyboardTypesRuEnSymbolsAndNumpadAndSavesTheLayout() {
        val field = field(multiLine = true)
        val ime = startKeyboard(field)
        ime.tap(R.id.action_icon)                                   // "ABC": typing keyboard, RU
        assertTrue(ime.shown(R.id.keyboardPanel) && !ime.shown(R.id.voicePanel))
        assertEquals("й", ime.findViewById<TextView>(R.id.row1Key1).text)

        ime.tap(R.id.shiftKey)
        assertEquals("Shift on", ime.shiftState())
        listOf(R.id.row2Key5, R.id.row2Key6, R.id.row3Key5, R.id.row2Key3, R.id.row1Key5, R.id.row3Key6)
            .forEach { ime.tap(it) }                                // П р и в е т
        // Shift lets go after one letter.
        assertEquals("Shift off", ime.shiftState())
        ime.tap(R.id.periodKey); ime.tap(R.id.spaceKey)             // ". " gives a capital
        assertEquals("Shift on", ime.shiftState())
        listOf(R.id.row3Key4, R.id.row3Key5, R.id.row2Key6).forEach { ime.tap(it) } // М и р
        // This deletes the last letter, so the word is left as "Ми".
        ime.tap(R.id.deleteKey)
        ime.tap(R.id.spaceKey)
        ime.tap(R.id.shiftKey); ime.tap(R.id.shiftKey)              // caps lock
        assertEquals("Caps lock on", ime.shiftState())
        ime.tap(R.id.row2Key9); ime.tap(R.id.row2Key4)              // Д А
        // A third tap clears caps lock.
        ime.tap(R.id.shiftKey)
        assertEquals("Shift off", ime.shiftState())
        assertEquals("Привет. Ми ДА", field.text.toString())

        ime.hold(R.id.row1Key1)                                     // й held: 1
        ime.hold(R.id.row3Key7)                                     // ь held: ъ
        val e = ime.findViewById<View>(R.id.row1Key5)               // е held, slide to the 2nd cell: ё
        ime.touch(R.id.row1Key5, MotionEvent.ACTION_DOWN); idle(longPress)
        val d = e.resources.displayMetrics.density
        // These sizes must match the popup the key opens. At density 1 they are pad 6, cell 42 and
        // gap 4. Two cells make the popup 12 + 92 = 104 px wide, centred over the key.
        val pad = (6 * d).toInt(); val cell = (42 * d).toInt(); val gap = (4 * d).toInt()
        val start = (e.width - (pad * 2 + 2 * (cell + gap))) / 2f
        // The middle of the second cell is start + pad + 1.5 cells. With a 120 px key, start is 8
        // and x is 8 + 6 + 69 = 83.
        ime.touch(R.id.row1Key5, MotionEvent.ACTION_MOVE, start + pad + (cell + gap) * 1.5f)
        ime.touch(R.id.row1Key5, MotionEvent.ACTION_UP); idle()
        ime.tap(R.id.enterKey)                                      // multi-line field: new line
        assertEquals("Привет. Ми ДА1ъё\n", field.text.toString())

        // The finger slides 390 px along the space bar.
        ime.touch(R.id.spaceKey, MotionEvent.ACTION_DOWN, 10f)      // swipe on space: RU -> EN
        ime.touch(R.id.spaceKey, MotionEvent.ACTION_MOVE, 400f)
        ime.touch(R.id.spaceKey, MotionEvent.ACTION_UP, 400f); idle()
        assertEquals("q", ime.findViewById<TextView>(R.id.row1Key1).text)
        // The language is saved as soon as the swipe switches it.
        assertEquals("en", AsrSettings(activity).language)
        ime.tap(R.id.row1Key9); ime.tap(R.id.row2Key8)              // o k
        ime.tap(R.id.modeKey); ime.tap(R.id.row3Key1)               // symbols: @
        // On the numpad, space types 0.
        ime.tap(R.id.modeIconKey); ime.tap(R.id.row3Key2); ime.tap(R.id.spaceKey) // numpad: 7 0
        ime.tap(R.id.modeKey)                                       // ABC: back to EN
        assertEquals("Привет. Ми ДА1ъё\nok@70", field.text.toString())
        // One delete fires at the long press and one per repeat interval after it: 1 + 2 = 3,
        // which removes "@70".
        ime.hold(R.id.deleteKey, 2 * BackspaceGestureHandler.REPEAT_INTERVAL_MS) // held: 3 deletes
        assertEquals("Привет. Ми ДА1ъё\nok", field.text.toString())

        ime.hold(R.id.spaceKey)                                     // space held: voice keyboard
        assertTrue(!ime.shown(R.id.keyboardPanel) && ime.shown(R.id.voicePanel) && ime.shown(R.id.header))

        // A new service instance reads the language the first one saved.
        val again = startKeyboard(field)                            // the saved choice: EN
        again.tap(R.id.action_icon)
        assertEquals("q", again.findViewById<TextView>(R.id.row1Key1).text)
    }

    @Test
    fun aCapitalTheFieldAsksForShowsOnTheKeysItTypes() {
        val field = field(multiLine = false).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES }
        val ime = startKeyboard(field)
        ime.tap(R.id.action_icon)                                   // the typing keyboard opens on shift
        // CAP_SENTENCES on an empty field opens shifted. After one letter shift drops, so the
        // second letter is lowercase.
        assertEquals("Shift on" to "Й", ime.shiftState() to ime.findViewById<TextView>(R.id.row1Key1).text)
        ime.tap(R.id.row1Key1); ime.tap(R.id.row1Key1)
        assertEquals("Йй", field.text.toString())
    }

    @Test
    fun theEngineTrackerKeepsTheCounterWhileTheEngineStaysTheSame() {
        val tracker = PendingIdTracker()
        val engine = Any()
        // A pair's parts are evaluated left to right. The first sight of an engine gives 0, the
        // same engine keeps the counter (5), and a new engine gives 0 again.
        assertEquals(0L to 5L, tracker.resetIfEngineChanged(engine, 5) to tracker.resetIfEngineChanged(engine, 5))
        assertEquals(0L, tracker.resetIfEngineChanged(Any(), 5))
    }

    @Test
    fun devPanelSendsKeysAndChordsWithLatchedModifiers() {
        val field = field(multiLine = false)
        field.setText("abc"); field.setSelection(3)
        val names = mapOf(KeyEvent.KEYCODE_TAB to "Tab", KeyEvent.KEYCODE_DPAD_LEFT to "Left",
            KeyEvent.KEYCODE_X to "X", KeyEvent.KEYCODE_K to "K")
        val keys = mutableListOf<String>()
        // Only ACTION_DOWN is recorded. Returning false lets the field still handle the key, so
        // Left moves the cursor.
        field.setOnKeyListener { _, code, ev ->
            if (ev.action == KeyEvent.ACTION_DOWN) keys.add(names.getValue(code) +
                (if (ev.isCtrlPressed) "+ctrl" else "") + (if (ev.isShiftPressed) "+shift" else ""))
            false
        }
        val actions = mutableListOf<Int>()
        field.setOnEditorActionListener { _, action, _ -> actions.add(action); true }
        val ime = startKeyboard(field)
        ime.tap(R.id.action_icon)
        ime.hold(R.id.modeKey)                                      // "#1?" held: Dev panel
        assertTrue(ime.shown(R.id.cheatPanel) && !ime.shown(R.id.keyboardPanel))
        val panel = ime.findViewById<View>(R.id.cheatPanel)

        panel.tap(R.id.ctrlKey)
        assertEquals("On", panel.findViewById<View>(R.id.ctrlKey).stateDescription)
        panel.tap(R.id.tabKey)                                      // Ctrl latched + Tab
        // A latched modifier applies to one key and then clears.
        assertEquals("Off", panel.findViewById<View>(R.id.ctrlKey).stateDescription)
        panel.tap(R.id.shiftKey); panel.tap(R.id.left)              // Shift latched + Left
        // The second key of the chord comes after CHORD_GAP_MS, so the clock must advance that
        // far.
        panel.tap(R.id.repeatLeft); idle(InputHelper.CHORD_GAP_MS)  // ^X^K
        panel.tap(R.id.imeAction)
        assertEquals(listOf("Tab+ctrl", "Left+shift", "X+ctrl", "K+ctrl"), keys)
        assertEquals(2, field.selectionStart)                       // one character left (Ctrl+Left: a word, 0)
        assertEquals(listOf(EditorInfo.IME_ACTION_DONE), actions)

        panel.tap(R.id.toggleExpand)                                // cheat sheet
        assertTrue(panel.shown(R.id.expandedPanel))
        val sheet = panel.findViewById<LinearLayout>(R.id.cheatList)
        assertTrue(sheet.childCount > 20)
        sheet.getChildAt(sheet.childCount - 1).performClick()       // its last entry closes it
        assertTrue(!panel.shown(R.id.expandedPanel))
        panel.tap(R.id.hide)                                        // back to the typing keyboard
        assertTrue(!ime.shown(R.id.cheatPanel) && ime.shown(R.id.keyboardPanel))
    }

    @Test
    fun withoutAConnectionKeysDoNothingAndTheStatusNamesTheMissingPermission() {
        val noInput = field(multiLine = false).apply { inputType = InputType.TYPE_NULL } // gives no connection
        val ime = startKeyboard(noInput)
        assertEquals("Microphone permission is missing", ime.findViewById<TextView>(R.id.label).text.toString())
        assertNull(AsrKeyboardService.activeConnection())
        ime.tap(R.id.action_icon)
        // None of these taps may throw while there is no connection.
        listOf(R.id.row1Key1, R.id.deleteKey, R.id.enterKey, R.id.spaceKey, R.id.commaKey).forEach { ime.tap(it) }
        ime.hold(R.id.modeKey)
        val panel = ime.findViewById<View>(R.id.cheatPanel)
        listOf(R.id.ctrlKey, R.id.tabKey, R.id.ctrlCKey, R.id.repeatRight, R.id.imeAction, R.id.space).forEach { panel.tap(it) }
        idle(InputHelper.CHORD_GAP_MS)
        // The panel is still up, so the taps without a connection changed nothing.
        assertTrue(ime.shown(R.id.cheatPanel))

        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val field = field(multiLine = false)
        val granted = startKeyboard(field)
        // With the permission granted and a connection, the status is empty.
        assertEquals("", granted.findViewById<TextView>(R.id.label).text.toString())
        assertTrue(AsrKeyboardService.activeConnection() != null)
    }
}
