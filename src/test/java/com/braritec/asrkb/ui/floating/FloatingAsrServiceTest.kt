package com.braritec.asrkb.ui.floating

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import com.braritec.asrkb.R
import com.braritec.asrkb.ime.KeyboardHarness
import com.braritec.asrkb.ime.Mic
import com.braritec.asrkb.store.AsrHistoryStore
import com.braritec.asrkb.store.AsrHistoryStore.TranscriptionStatus
import com.braritec.asrkb.store.RecordSource
import com.braritec.asrkb.transcribe.RetryHarness
import com.braritec.asrkb.transcribe.TranscriptionService
import com.braritec.asrkb.ui.AsrAccessibilityService
import com.braritec.asrkb.ui.ime.ImePickerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import standins.LiveAsrServer
import java.time.Duration

/**
 * The floating ball and keyboard toggle as Android runs them: the service is started with the
 * setting on and the overlay permission (ShadowSettings), its windows are the ones the window
 * manager got, and their buttons are tapped.
 */
@RunWith(RobolectricTestRunner::class)
class FloatingAsrServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private var floating: ServiceController<FloatingAsrService>? = null

    @Before
    fun setUp() {
        // Each test starts with the overlay permission and the floating setting on. A test that
        // needs otherwise changes them before start.
        ShadowSettings.setCanDrawOverlays(true)
        prefs().putBoolean("floating_asr", true).commit()
    }

    @After
    fun tearDown() {
        // Ends the service the test started, if any.
        floating?.destroy()
    }

    private fun prefs() = app.getSharedPreferences("asr_settings", 0).edit()

    /**
     * The controller is kept so tearDown can destroy it.
     */
    private fun start(): FloatingAsrService =
        Robolectric.buildService(FloatingAsrService::class.java).create().startCommand(0, 1).also { floating = it }.get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The overlay windows shown (not the keyboard's own). */
    private fun windows(s: FloatingAsrService): List<View> = Shadow.extract<ShadowWindowManagerImpl>(s.getSystemService(WindowManager::class.java))
        .views.filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /**
     * The ball is the overlay carrying its own content description.
     */
    private fun ball(s: FloatingAsrService) = windows(s).single { it.contentDescription == app.getString(R.string.floating_ball_desc) }

    /** The toggle's two buttons: switch keyboard, Enter. */
    private fun toggleButtons(s: FloatingAsrService) = windows(s).filterIsInstance<ViewGroup>()
        .single { it.childCount == 2 && it.getChildAt(1).contentDescription == app.getString(R.string.floating_keyboard_enter_desc) }
        .let { it.getChildAt(0) to it.getChildAt(1) }

    @Test
    fun toggleSwitchesOurKeyboardOrOpensThePickerAndSendsEnterThroughTheKeyboard() {
        val s = start()
        // Two overlays: the ball and the keyboard toggle.
        assertEquals(2, windows(s).size)
        val (top, bottom) = toggleButtons(s)

        // Another keyboard is the default and no accessibility service runs (one started and ended
        // clears any an earlier test left): the picker screen opens.
        Robolectric.buildService(AsrAccessibilityService::class.java).create().destroy()
        top.performClick()
        val pickerIntent = shadowOf(app).nextStartedActivity
        // Without our keyboard as the default, the top button opens the picker screen.
        assertEquals(ImePickerActivity::class.java.name, pickerIntent.component!!.className)
        val picker = Robolectric.buildActivity(ImePickerActivity::class.java, pickerIntent).setup()
        picker.windowFocusChanged(true)                      // shown: the system picker comes up over it
        picker.windowFocusChanged(false)
        // Losing focus to the system picker does not close the screen.
        assertTrue(!picker.get().isFinishing)
        picker.windowFocusChanged(true)                      // the picker went away: the screen closes
        assertTrue(picker.get().isFinishing)

        // Our keyboard is the default: the top button toggles it, the bottom one presses Enter in the field.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "${app.packageName}/.ime.AsrKeyboardService")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
        var action = -1
        val field = EditText(activity).apply {
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEND
            // Records the action the Enter button sends. Returning true marks it handled.
            setOnEditorActionListener { _, id, _ -> action = id; true }
            activity.setContentView(this); requestFocus()
        }
        val keyboard = KeyboardHarness.bind(field)
        bottom.performClick()
        idle()
        // Enter reaches the field as its IME action, SEND, not as a newline.
        assertEquals(EditorInfo.IME_ACTION_SEND, action)
        top.performClick()
        idle()
        // With our keyboard as the default, the top button broadcasts the toggle and opens no
        // screen.
        assertEquals("com.braritec.asrkb.action.TOGGLE_IME", shadowOf(app).broadcastIntents.last().action)
        assertEquals(null, shadowOf(app).nextStartedActivity)
        keyboard.destroy()
    }

    @Test
    fun onlyWhenTheKeyboardIsUpTheOverlaysFollowItsHints() {
        // Overlays are shown only while the keyboard is up.
        prefs().putBoolean("floating_only_when_ime_visible", true).commit()
        val s = start()
        // Nothing shows yet, because no keyboard hint has come.
        assertEquals(0, windows(s).size)
        // The keyboard comes up on a field and says so (ImeHintSender).
        val activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
        val keyboard = KeyboardHarness.bind(EditText(activity).also { activity.setContentView(it); it.requestFocus() })
        idle()
        // The keyboard's visible hint brings both overlays up.
        assertEquals(2, windows(s).size)
        keyboard.destroy()
        // Hidden 100 ms after it showed (a restart between fields): kept until the recheck at 700 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        app.sendBroadcast(Intent(FloatingAsrService.ACTION_IME_HIDDEN).setPackage(app.packageName))
        idle()
        assertEquals(2, windows(s).size)
        // 100 + 600 ms reaches the recheck at 700 ms. The keyboard is still hidden, so the
        // overlays go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(0, windows(s).size)
        // Hidden long after it showed: the overlays go at once.
        app.sendBroadcast(Intent(FloatingAsrService.ACTION_IME_VISIBLE).setPackage(app.packageName))
        idle()
        // Two seconds after the visible hint, a hide is not taken for a restart between fields.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        app.sendBroadcast(Intent(FloatingAsrService.ACTION_IME_HIDDEN).setPackage(app.packageName))
        idle()
        assertEquals(0, windows(s).size)
    }

    @Test
    fun withoutTheOverlayPermissionTheUserIsToldAndNothingShows() {
        ShadowSettings.setCanDrawOverlays(false)
        val s = start()
        assertEquals(app.getString(R.string.floating_need_permission), ShadowToast.getTextOfLatestToast())
        assertEquals(0, windows(s).size)
        // The service stops itself rather than run with no overlays.
        assertTrue(shadowOf(s).isStoppedBySelf)
    }

    @Test
    fun aTapWithoutTheMicrophoneShakesTheBallRedForASecond() {
        // The microphone is denied, so the tap cannot record.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val ball = ball(start()) as ViewGroup
        val face = ball.getChildAt(1) as ImageView
        ball.performClick()
        assertEquals(app.getString(R.string.permission_missing), ShadowToast.getTextOfLatestToast())
        // Not recording, and the face is tinted.
        assertTrue(!ball.isActivated && face.colorFilter != null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))      // the shake ends
        // After 500 ms the shake is over and the face is back in place, still tinted.
        assertTrue(face.colorFilter != null && face.translationX == 0f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // By 1500 ms the tint is gone.
        assertEquals(null, face.colorFilter)
    }

    @Test
    fun aBallRecordingIsTranscribedAndTypedThroughTheAccessibilityService() {
        val server = LiveAsrServer()
        val mic = Mic()
        try {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
            prefs().putString("live_asr_url", server.url()).commit()
            // Audio the app reads comes from the test's mic.
            ShadowAudioRecord.setSource(mic)
            val a11yController = Robolectric.buildService(AsrAccessibilityService::class.java).create()
            val a11y = a11yController.get()
            // A focused, editable node serves as the other app's field, and its text starts as
            // "Note: ".
            val field = AccessibilityNodeInfo.obtain().apply { isEditable = true; isFocused = true; text = "Note: " }
            shadowOf(a11y).setRootInActiveWindow(field)
            val clipboard = app.getSystemService(ClipboardManager::class.java)
            // The field takes what is set or pasted at its end.
            shadowOf(field).setOnPerformActionListener { action, args ->
                if (action == AccessibilityNodeInfo.ACTION_PASTE) field.text = "${field.text}${clipboard.primaryClip!!.getItemAt(0).text}"
                // Set-text replaces the whole text.
                args?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)?.let { field.text = it }
                true
            }

            val ball = ball(start())
            ball.performClick()
            // Activated while recording.
            assertTrue(ball.isActivated)
            mic.speak(1000, 8192)
            // Waits until the app has read all the speech before the second tap stops recording.
            KeyboardHarness.waitUntil("the microphone to be read") { mic.drained() }
            ball.performClick()
            assertTrue(!ball.isActivated)
            KeyboardHarness.waitUntil("the service start") { shadowOf(app).peekNextStartedService() != null }
            // The transcription service is built from the intent the recording sent. The second
            // recording reuses it with a new start id.
            val transcriber = Robolectric.buildService(TranscriptionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            KeyboardHarness.waitUntil("the insert") { shadowOf(field).performedActionsWithArgs.isNotEmpty() }
            // The set-text carries the result after the field's existing text.
            val setText = shadowOf(field).performedActionsWithArgs.first()
            assertEquals("Note: heard 1000 ms at level 25%",
                setText.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString())
            val record = AsrHistoryStore(app).listAll().single()
            assertEquals(listOf(TranscriptionStatus.DONE, RecordSource.FLOATING_SOURCE.toString(), "heard 1000 ms at level 25%"),
                listOf(record.status, record.source, record.text))

            // With floating_write_paste the text goes through the clipboard.
            prefs().putBoolean("floating_write_paste", true).commit()
            ball.performClick()
            mic.speak(500, 16384)
            KeyboardHarness.waitUntil("the microphone to be read") { mic.drained() }
            ball.performClick()
            KeyboardHarness.waitUntil("the service start") { shadowOf(app).peekNextStartedService() != null }
            transcriber.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            KeyboardHarness.waitUntil("the paste") { shadowOf(field).performedActionsWithArgs.size > 2 }
            assertEquals(AccessibilityNodeInfo.ACTION_PASTE, shadowOf(field).performedActionsWithArgs.last().first)
            // The second result is kept apart from the first, as the keyboard does.
            assertEquals("Note: heard 1000 ms at level 25% heard 500 ms at level 50%", field.text.toString())
            transcriber.destroy()
            a11yController.destroy()
        } finally {
            // Runs even when the test fails: it ends any retry wait, restores the audio source and
            // closes the server, so later tests do not inherit them.
            RetryHarness.quiesce(app)
            ShadowAudioRecord.clearSource()
            server.close()
        }
    }

}
