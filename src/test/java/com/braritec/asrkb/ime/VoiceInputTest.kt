package com.braritec.asrkb.ime

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.text.InputFilter
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import app.queue.InsertionOrderQueue
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrHistoryStore
import com.braritec.asrkb.store.AsrHistoryStore.TranscriptionStatus
import com.braritec.asrkb.store.AsrSettings
import com.braritec.asrkb.transcribe.RetryHarness
import com.braritec.asrkb.transcribe.TranscriptionService
import com.braritec.asrkb.ui.settings.AsrSettingsActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLog
import standins.LiveAsrServer
import standins.LogUploadServer
import standins.ModesServer

/**
 * Voice input as the user does it: the keyboard is bound to a field the way the framework binds it,
 * the microphone (ShadowAudioRecord) hands out the PCM the test speaks, and the voice panel is
 * tapped to record and to stop; the live ASR stand-in answers from the audio it got.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceInputTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
    /**
     * JUnit makes a new instance per test, so each test has its own server.
     */
    private val server = LiveAsrServer()
    private val mic = Mic()
    private var keyboard: ServiceController<AsrKeyboardService>? = null

    @Before
    fun setUp() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The URL must be set before the keyboard is bound.
        activity.getSharedPreferences("asr_settings", 0).edit().putString("live_asr_url", server.url()).commit()
        // AudioRecord reads in this test come from mic.
        ShadowAudioRecord.setSource(mic)
    }

    @After
    fun tearDown() {
        // keyboard is null if a test failed before binding.
        keyboard?.destroy()
        RetryHarness.quiesce(activity)
        ShadowAudioRecord.clearSource()
        server.close()
    }

    private fun startKeyboard(field: EditText): View =
        KeyboardHarness.bind(field).also { keyboard = it }.get().window.window!!.decorView

    private fun field(text: String) = EditText(activity).also {
        activity.setContentView(it)
        // The cursor goes to the end so results are appended after the existing text.
        it.setText(text); it.setSelection(text.length)
        it.requestFocus()
    }

    private fun View.label() = findViewById<TextView>(R.id.label).text.toString()
    private fun View.panel() = findViewById<TextView>(R.id.voicePanel)
    private fun View.record(ms: Int, amplitude: Int) {
        panel().performClick()
        assertEquals(listOf(activity.getString(R.string.asr_status_listening), activity.getString(R.string.asr_stop), true),
            listOf(label(), panel().text.toString(), panel().isActivated))
        mic.speak(ms, amplitude)
        // Stopping before the audio is read would leave it out of the recording.
        KeyboardHarness.waitUntil("the microphone to be read") { mic.drained() }
        panel().performClick()
        assertEquals(listOf(activity.getString(R.string.asr_status_recognizing), activity.getString(R.string.asr_record), false),
            listOf(label(), panel().text.toString(), panel().isActivated))
    }

    @Test
    fun recordingsAreRecognisedInsertedInOrderAndVerified() {
        val field = field("Note:")
        val ime = startKeyboard(field)
        // The first recording is longer, so the server answers it later than the second.
        ime.record(2000, 8192)
        ime.record(500, 16384)
        // An empty label means both requests have finished.
        KeyboardHarness.waitUntil("both results") { field.text.toString() != "Note:" && ime.label().isEmpty() }
        assertEquals("Note: heard 2000 ms at level 25% heard 500 ms at level 50%", field.text.toString())

        val records = AsrHistoryStore(activity).listAll()
        // listAll is newest first, so the 500 ms recording comes first.
        assertEquals(listOf("heard 500 ms at level 50%" to TranscriptionStatus.DONE, "heard 2000 ms at level 25%" to TranscriptionStatus.DONE),
            records.map { it.text to it.status })
        assertEquals(listOf(16000L, 64000L), records.map { it.audioFileBytes })
        assertTrue(records.all { it.insertedAt > 0 && it.audioFilePath!!.endsWith(".wav") })
        // The insert checks are logged later, off the main path, so they are waited for.
        KeyboardHarness.waitUntil("both insert checks") { ShadowLog.getLogsForTag("Analytics").count { "insert/ic_verify" in it.msg } == 2 }
        assertTrue(ShadowLog.getLogsForTag("Analytics").filter { "insert/ic_verify" in it.msg }.all { "verified=true" in it.msg })
    }

    @Test
    fun aResultTheFieldCutsShortFailsTheInsertCheckAndSendsTheClientLog() = LogUploadServer().use { logs ->
        activity.getSharedPreferences("asr_settings", 0).edit().putString("log_upload_url", logs.url()).commit()
        // LengthFilter(8) cuts the result to "heard 30", and the insert check reports it as short.
        val field = field("").apply { filters = arrayOf(InputFilter.LengthFilter(8)) }
        val ime = startKeyboard(field)
        ime.record(300, 8192)
        KeyboardHarness.waitUntil("the client log") { logs.uploads.any { "phase=delayed verdict=short" in it } }
        assertEquals("heard 30", field.text.toString())
    }

    @Test
    fun aServerErrorBecomesAFailedRecordAndTheStatusText() {
        val field = field("")
        val ime = startKeyboard(field)
        // The permission is denied after binding because it is checked when the panel is tapped.
        shadowOf(activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        ime.panel().performClick()                           // no microphone permission: no recording
        assertEquals(activity.getString(R.string.permission_missing) to false, ime.label() to ime.panel().isActivated)
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Amplitude 0 is silence.
        ime.record(300, 0)                                   // silence: the server answers "no_speech"
        KeyboardHarness.waitUntil("the error") { ime.label() == "Recognition failed: No speech was heard" }
        val record = AsrHistoryStore(activity).listAll().single()
        assertEquals(listOf(TranscriptionStatus.FAILED, "[ERROR] No speech was heard", "No speech was heard"),
            listOf(record.status, record.text, record.errorMessage))
        assertEquals("", field.text.toString())
    }

    @Test
    fun aRefusedRequestShowsTheRefusalInTheStatus() {
        AsrSettings(activity).accessToken = "revoked-token"
        // The server refuses this token with 403.
        server.revoked += "revoked-token"
        val ime = startKeyboard(field(""))
        // Speaking before the tap queues audio that is read as soon as recording starts.
        mic.speak(300, 8192)
        ime.panel().performClick()
        KeyboardHarness.waitUntil("the refusal") { ime.label() == "Recognition failed: The speech server answered with error 403" }
        assertEquals("[ERROR] The speech server answered with error 403", AsrHistoryStore(activity).listAll().single().text)
    }

    @Test
    fun aLevelAndPresetSetInTheSettingsScreenReachTheServer() {
        // The level and preset controls need a modes catalog with the server enabled.
        AsrSettings(activity).apply { modesRaw = ModesServer.catalog("en"); isServerEnabled = true }
        val settings = Robolectric.buildActivity(AsrSettingsActivity::class.java).setup().get()
        settings.findViewById<AutoCompleteTextView>(R.id.actv_gemini_level).showDropDown()
        shadowOf(Looper.getMainLooper()).idle()
        // Picks the second entry of the level list.
        shadowOf(activity.application).latestListPopupWindow.listView!!.run { performItemClick(getChildAt(1), 1, 1) }
        settings.findViewById<View>(R.id.btnAddPreset).performClick()
        // No save step follows. The result shows the typed preset reaching the server.
        settings.findViewById<EditText>(R.id.presetContentInput).setText("Short sentences.")
        val field = field("")
        startKeyboard(field).record(300, 8192)
        KeyboardHarness.waitUntil("the result") { field.text.isNotEmpty() }
        assertEquals("heard 300 ms at level 25%, polish refined, preset \"Short sentences.\"", field.text.toString())
    }

    @Test
    fun anUnreachableServerEndsTheRecordingAndTheFailureWaitsForTheNetwork() {
        // Needed for ConnectivityManager use.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val cm = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        cm.setDefaultNetworkActive(false)
        // Nothing listens on port 1 here, so the connection fails.
        activity.getSharedPreferences("asr_settings", 0).edit().putString("live_asr_url", "ws://127.0.0.1:1/v2/live").commit()
        val ime = startKeyboard(field(""))
        mic.speak(300, 8192)
        ime.panel().performClick()
        val failed = activity.getString(R.string.asr_status_error, activity.getString(R.string.error_network_connection))
        KeyboardHarness.waitUntil("the error") { ime.label() == failed }
        assertEquals(false, ime.panel().isActivated)
        val record = AsrHistoryStore(activity).listAll().single()
        assertEquals(TranscriptionStatus.FAILED, record.status)
        assertTrue(record.audioFilePath!!.endsWith(".wav"))
        // The failed record is kept for a retry once the network is back.
        assertTrue(activity.getSharedPreferences("pending_net_retry", 0).contains(record.id))
        assertEquals(1, cm.networkCallbacks.size)             // the retry waits for the network
    }

    private fun notices() = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun anInsertedResultPostsTheLastResultNotice() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val field = field("")
        startKeyboard(field).record(300, 8192)
        KeyboardHarness.waitUntil("the insert") { field.text.isNotEmpty() }
        val notice = notices().single { it.channelId == "last_result" }
        assertEquals(activity.getString(R.string.lastResultTitleReady), notice.extras.getString(Notification.EXTRA_TITLE))
        val block = notice.bigContentView.apply(activity, FrameLayout(activity))
        assertEquals("heard 300 ms at level 25%", block.findViewById<TextView>(R.id.lastResultText).text.toString())
    }

    @Test
    fun aLimitAnswerShowsTheQuotaNoticeOnce() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A limit of 0 ms makes the first request meet the limit.
        server.limitAudioMs(0)                               // no account: the anonymous allowance is used up
        val ime = startKeyboard(field(""))
        mic.speak(300, 8192)
        ime.panel().performClick()
        KeyboardHarness.waitUntil("the quota notice") { notices().any { it.channelId == "quota_limit" } }
        // Retried like a network failure: the retry meets the limit again and its notice takes the same place.
        val retry = Robolectric.buildService(TranscriptionService::class.java, shadowOf(activity.application).nextStartedService).create().startCommand(0, 1)
        KeyboardHarness.waitUntil("the retry to meet the limit again") {
            AsrHistoryStore(activity).listAll().single().let { it.status == TranscriptionStatus.FAILED && it.attemptCount > 0 }
        }
        // Two limit hits leave exactly one quota notice.
        assertEquals(listOf(activity.getString(R.string.quotaMessage) to activity.getString(R.string.quotaAnonAction)),
            notices().filter { it.channelId == "quota_limit" }.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() to it.actions.single().title.toString() })
        retry.destroy()
    }

    @Test
    fun resultsReadyOnTwoThreadsAreInsertedInRecordingOrder() {
        val inserted = java.util.Collections.synchronizedList(mutableListOf<String>())
        val firstIn = CountDownLatch(1); val release = CountDownLatch(1)
        val earlierPending = AtomicBoolean(true)
        // The insert blocks on "1" until release. The second lambda reports an earlier recording
        // as still pending.
        val queue = InsertionOrderQueue({ text, _, _ -> if (text == "1") { firstIn.countDown(); release.await() }; inserted += text },
            { _, _ -> earlierPending.get() })
        val scope = CoroutineScope(Dispatchers.Default)
        queue.enqueue("a", "1", 1, scope); queue.enqueue("b", "2", 2, scope)   // held behind an earlier recording
        earlierPending.set(false)
        val first = thread { queue.enqueue("c", "3", 3, scope) }               // its pass stalls inserting "1"
        firstIn.await()
        val second = thread { queue.enqueue("d", "4", 4, scope) }
        // This gives "4" time to try its insert while the pass is stalled on "1". It must not get
        // ahead.
        second.join(300)
        release.countDown(); first.join(); second.join()
        assertEquals(listOf("1", "2", "3", "4"), inserted)
        scope.cancel()
    }
}
