package com.braritec.asrkb.transcribe

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.widget.EditText
import app.queue.TranscriptionJob
import app.talravan.NetworkStateProbe
import asr.Provider
import com.braritec.asrkb.R
import com.braritec.asrkb.ime.KeyboardHarness
import com.braritec.asrkb.ime.KeyboardHarness.waitUntil
import com.braritec.asrkb.store.AsrHistoryStore
import com.braritec.asrkb.store.AsrHistoryStore.AsrHistoryRecord
import com.braritec.asrkb.store.AsrHistoryStore.TranscriptionStatus
import com.braritec.asrkb.store.AudioCatalog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import standins.LiveAsrServer

/**
 * The background transcription service as Android runs it: jobs are queued through its companion,
 * the service is started from the intent that sent, and it transcribes through the live ASR
 * stand-in (which answers from the audio it got).
 */
@RunWith(RobolectricTestRunner::class)
class TranscriptionServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = LiveAsrServer()
    private val nm = app.getSystemService(NotificationManager::class.java)

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        liveUrl(server.url())
    }

    @After
    fun tearDown() {
        server.close()
        // Runs after the server closes, so a retry left waiting for the network does not carry
        // into the next test.
        RetryHarness.quiesce(app)
    }

    private fun liveUrl(url: String) = app.getSharedPreferences("asr_settings", 0).edit().putString("live_asr_url", url).commit()

    private fun record(id: String) = AsrHistoryStore(app).listAll().single { it.id == id }

    /** A recording of [ms] ms at a steady level (a square wave of [amplitude]), saved as its file. */
    private fun job(id: String, ms: Int, amplitude: Int, stopRequestedMs: Long = 0L): TranscriptionJob {
        // 16 samples per ms at two bytes each (16 kHz, 16-bit mono), so 1000 ms is 32000 bytes.
        val pcm = ByteArray(ms * 32)
        for (i in 0 until ms * 16) {
            val s = if (i % 2 == 0) amplitude else -amplitude
            // Little-endian, low byte first.
            pcm[2 * i] = s.toByte(); pcm[2 * i + 1] = (s shr 8).toByte()
        }
        val file = AudioCatalog.saveWav(app, id, pcm)
        return TranscriptionJob(id, file.path, pcm, Provider.Gemini, ms.toLong(), System.currentTimeMillis(), null,
            pcm.size.toLong(), "", AsrHistoryStore.AiPostStatus.NONE, stopRequestedMs)
    }

    /** The next intent the app started the service with. */
    private fun startIntent(): Intent {
        // Polls until a start intent was sent. nextStartedService then takes it off the queue, so
        // the next call sees only a newer one.
        waitUntil("a service start") { shadowOf(app).peekNextStartedService() != null }
        return shadowOf(app).nextStartedService
    }

    private fun startService(): ServiceController<TranscriptionService> =
        Robolectric.buildService(TranscriptionService::class.java, startIntent()).create().startCommand(0, 1)

    private fun lateNotice(text: String) =
        shadowOf(nm).allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TEXT) == text }

    @Test
    fun jobsAreRecognisedThenInsertedIntoTheFieldOrNotifiedLate() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get()
        val field = EditText(activity).also { activity.setContentView(it); it.requestFocus() }
        val keyboard = KeyboardHarness.bind(field)

        // The stop was requested just now, within the wait, so the result goes into the focused
        // field.
        assertTrue(TranscriptionService.enqueue(app, job("a", 1000, 8192, System.currentTimeMillis())))
        // The record is PROCESSING as soon as enqueue returns, before the service has run.
        assertEquals(TranscriptionStatus.PROCESSING, record("a").status)
        val service = startService()
        waitUntil("the insert") { field.text.isNotEmpty() }
        assertEquals("heard 1000 ms at level 25%", field.text.toString())
        assertEquals(TranscriptionStatus.DONE to "heard 1000 ms at level 25%", record("a").let { it.status to it.text })

        // Stopped two minutes ago: past the wait (10 s plus its length), so it is notified, not inserted.
        assertTrue(TranscriptionService.enqueue(app, job("s", 400, 8192, System.currentTimeMillis() - 120_000)))
        // Later jobs reuse the same service instance with a new start id.
        service.withIntent(startIntent()).startCommand(0, 2)
        waitUntil("the slow result's notice") { lateNotice("heard 400 ms at level 25%") }

        keyboard.destroy()                                   // the field is gone: the result comes late
        assertTrue(TranscriptionService.enqueue(app, job("b", 500, 16384, System.currentTimeMillis())))
        service.withIntent(startIntent()).startCommand(0, 3)
        waitUntil("the late result") { lateNotice("heard 500 ms at level 50%") }
        assertEquals(listOf(TranscriptionStatus.DONE, TranscriptionStatus.DONE), listOf(record("s").status, record("b").status))
        // Neither late result touched the field.
        assertEquals("heard 1000 ms at level 25%", field.text.toString())
    }

    @Test
    fun theCancelActionStopsTheRunningJob() {
        assertTrue(TranscriptionService.enqueue(app, job("c", 8000, 8192)))
        val service = startService()
        // Waits until the job is talking to the server, so Cancel stops a running job.
        waitUntil("the server to have the audio") { server.sessions.get() == 1 }
        // The running notice's Cancel button, through TranscriptionServiceActionReceiver.
        val cancel = shadowOf(service.get()).lastForegroundNotification.actions.single()
        assertEquals(app.getString(R.string.transcription_cancel), cancel.title)
        cancel.actionIntent.send()
        // Runs the main looper so the receiver gets the broadcast.
        shadowOf(Looper.getMainLooper()).idle()
        // The cancel started the service again, and that start is delivered here.
        service.withIntent(startIntent()).startCommand(0, 2)
        assertEquals(TranscriptionStatus.FAILED to app.getString(R.string.transcription_cancelled),
            record("c").let { it.status to it.errorMessage })
        waitUntil("the queue to empty") { TranscriptionService.queueDepth() == 0 }
        assertEquals(TranscriptionStatus.FAILED, record("c").status)
        // A cancelled job is not queued for a network retry.
        assertFalse(app.getSharedPreferences("pending_net_retry", 0).contains("c"))
    }

    @Test
    fun aJobTheServerRejectsEndsFailedWithoutAnUncaughtException() {
        val uncaught = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Catches exceptions from any thread without a handler of its own, such as the service's
        // workers.
        Thread.setDefaultUncaughtExceptionHandler { _, t -> uncaught += t }
        try {
            assertTrue(TranscriptionService.enqueue(app, job("n", 600, 0)))   // silence: "no_speech"
            startService()
            waitUntil("the failure") { record("n").status == TranscriptionStatus.FAILED && TranscriptionService.queueDepth() == 0 }
            // Leaves time for an exception thrown just after the record was marked failed.
            Thread.sleep(300)
            assertEquals(TranscriptionStatus.FAILED to "No speech was heard", record("n").let { it.status to it.errorMessage })
            assertEquals(emptyList<Throwable>(), uncaught)
        } finally {
            // Restored so later tests keep the handler they had.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun aJobThatFailedOfflineIsRetriedWhenTheNetworkReturns() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setDefaultNetworkActive(false)          // offline, and the server out of reach
        liveUrl("ws://127.0.0.1:1/v2/live")
        assertTrue(TranscriptionService.enqueue(app, job("d", 600, 8192)))
        val service = startService()
        waitUntil("the failure") { record("d").status == TranscriptionStatus.FAILED }
        // Offline, the failure is reported as a network error.
        assertEquals(app.getString(R.string.error_network_connection), record("d").errorMessage)

        liveUrl(server.url())                                 // the network returns
        shadowOf(cm).setDefaultNetworkActive(true)
        // Makes the active network read as connected Wi-Fi with validated internet.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val network = cm.activeNetwork!!
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val history = File(app.filesDir, "asr_history.json")
        val saved = history.readText()
        // An unreadable history makes the first retry pass fail. The job must stay queued for the
        // next pass.
        history.writeText("[")                                // one pass that cannot read the history
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        // Gives that pass time to run and fail before the history is put back.
        Thread.sleep(2500)
        history.writeText(saved)
        // The failed pass left the job in the retry list.
        assertTrue(app.getSharedPreferences("pending_net_retry", 0).contains("d"))
        // The second network notice retries the job and starts the service.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        service.withIntent(startIntent()).startCommand(0, 2)
        waitUntil("the retry") { record("d").status == TranscriptionStatus.DONE }
        assertEquals("heard 600 ms at level 25%" to 1, record("d").let { it.text to it.attemptCount })
        // Once done, the job leaves the retry list.
        assertFalse(app.getSharedPreferences("pending_net_retry", 0).contains("d"))
    }

    @Test
    fun aCancelledWaitForTheNetworkIsNotTakenForAnAnswer() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setDefaultNetworkActive(false)
        var answered = false
        // 30 s is far beyond the test, so only the cancel can end this wait.
        val waiter = launch(Dispatchers.Default) { NetworkStateProbe.awaitNetwork(app, 30_000L); answered = true }
        // Cancels only once the wait is listening, so the cancel lands mid-wait and not before it
        // began.
        waitUntil("the wait to listen for the network") { shadowOf(cm).networkCallbacks.isNotEmpty() }
        waiter.cancelAndJoin()
        // A cancelled wait must end by throwing, not return as if the network had come.
        assertFalse(answered)
    }

    @Test
    fun aRecordLeftProcessingIsClosedAndRetriedWhenTheServiceStarts() {
        // Left by a service killed mid-job, with an error from an earlier attempt.
        AsrHistoryStore(app).addRecord(AsrHistoryRecord(id = "k", status = TranscriptionStatus.PROCESSING,
            errorMessage = "old error", audioFilePath = job("k", 400, 8192).audioPath, audioMs = 400))
        assertTrue(TranscriptionService.enqueue(app, job("n", 300, 8192)))     // the next recording starts the service
        val service = startService()
        service.withIntent(startIntent()).startCommand(0, 2)                   // the retry of "k"
        waitUntil("the retried record") { record("k").status == TranscriptionStatus.DONE }
        // Success clears the old error to an empty string.
        assertEquals(listOf("heard 400 ms at level 25%", "", 1), record("k").let { listOf(it.text, it.errorMessage, it.attemptCount) })
        assertEquals(TranscriptionStatus.DONE, record("n").status)
    }
}
