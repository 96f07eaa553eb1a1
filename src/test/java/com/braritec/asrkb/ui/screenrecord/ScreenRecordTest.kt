package com.braritec.asrkb.ui.screenrecord

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Rect
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import account.AccountManager
import com.braritec.asrkb.store.AsrSettings
import com.braritec.asrkb.ui.AsrAccessibilityService
import org.robolectric.shadows.ShadowAccessibilityRecord
import standins.AccountServer
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import app.video.RecordingPhase
import app.video.VideoSessionManager
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrHistoryStore
import com.braritec.asrkb.store.AsrHistoryStore.TranscriptionStatus
import com.braritec.asrkb.ui.history.AsrHistoryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import standins.VideoServiceServer
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class ScreenRecordTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = AsrHistoryStore(app)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val mainLooper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun idle() {
        // Session state is static and outlives each test, so both it and the tap time are reset
        // first.
        ScreenRecordService.sessionState.reset()
        ScreenRecordService.sessionState.resetTapTime()
    }

    /** The system's consent as the capture dialog returns it: a media projection token. */
    private fun consent(): Intent {
        val binder = Binder()
        // Every projection call is answered here: boolean calls return true, int calls return
        // their first int argument or 0, the rest return null.
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, args ->
            when {
                m.name == "asBinder" -> binder
                m.returnType == java.lang.Boolean.TYPE -> true
                m.returnType == Integer.TYPE -> (args?.firstOrNull() as? Int) ?: 0
                else -> null
            }
        } as IMediaProjection
        // With the interface attached, the binder hands back the proxy itself in-process instead
        // of going through IPC.
        binder.attachInterface(projection, "android.media.projection.IMediaProjection")
        return Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder) })
    }

    /** The video service, reached with a token whose account is [tier]. */
    private fun useService(service: VideoServiceServer, tier: String) {
        // The middle part of the token carries {"tier": ...}, base64url without padding.
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"tier\":\"$tier\"}".toByteArray())
        app.getSharedPreferences("asr_settings", 0).edit()
            .putString("video_upload_base_url", service.url())
            .putString("access_token", "eyJhbGciOiJub25lIn0.$payload.c2ln")
            .commit()
        // Only a premium token is registered with the server; a free one gets 403
        // premium_required.
        if (tier == "premium") service.grantPremium("eyJhbGciOiJub25lIn0.$payload.c2ln")
    }

    private fun waitUntil(done: () -> Boolean) {
        // Up to 1000 rounds of 10 ms, about ten seconds, as uploads and transcription run on other
        // threads.
        repeat(1000) {
            mainLooper.idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("did not happen")
    }

    private fun deliverToService(controller: ServiceController<ScreenRecordService>? = null): ServiceController<ScreenRecordService> {
        val intent = shadowOf(app).nextStartedService
        // Passing the running controller sends the stop to the same service instance instead of a
        // new one.
        return (controller?.withIntent(intent) ?: Robolectric.buildService(ScreenRecordService::class.java, intent).create())
            .startCommand(0, 1)
    }

    /** What the encoder would have written: an MP4 file (an "ftyp" box first) of [size] bytes. */
    private fun mp4(size: Int) = ByteArray(size).also { "\u0000\u0000\u0000\u0018ftypmp42".toByteArray(Charsets.ISO_8859_1).copyInto(it) }

    /**
     * Exactly one recording session must exist; single() throws otherwise.
     */
    private fun sessionDir() = File(app.getExternalFilesDir(null) ?: app.filesDir, "video_sessions").listFiles()!!.single { it.name.startsWith("rec_") }

    private fun event(type: Int, bounds: Rect) = AccessibilityEvent.obtain(type).also {
        Shadow.extract<ShadowAccessibilityRecord>(it).setSourceNode(AccessibilityNodeInfo.obtain().apply { setBoundsInScreen(bounds) })
    }

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun recordsUploadsSegmentsAndCopiesTheTranscript() {
        // Eleven older sessions whose modification times rise with i, so old1 is the oldest.
        val old = (1..11).map { i -> VideoSessionManager.INSTANCE.sessionDir(app, "old$i").apply { setLastModified(1_000_000L * i) } }
        ShadowSettings.setCanDrawOverlays(true)
        VideoServiceServer().use { service ->
            useService(service, "premium")
            // The tile (or the floating ball) starts the consent screen; the user allows the capture.
            ScreenCapturePermissionActivity.start(app)
            val screen = Robolectric.buildActivity(ScreenCapturePermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            val request = shadowOf(screen).nextStartedActivityForResult
            // The consent screen comes from the system UI.
            assertEquals("com.android.systemui", request.intent.component!!.packageName)
            shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, consent())
            assertTrue(screen.isFinishing)
            val recorder = deliverToService()
            assertEquals(RecordingPhase.RECORDING, ScreenRecordService.sessionState.state)
            // Recording, done and error notices all use id 5002.
            assertEquals(5002, shadowOf(recorder.get()).lastForegroundNotificationId)
            assertEquals(app.getString(R.string.sr_notif_title_recording), notifications.getNotification(5002).title())

            // Touches show on the recording; the overlay counts them.
            val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
            // Overlays are counted by the name of the nested view class.
            val overlays = { windows.views.count { it.javaClass.name == "app.video.TouchIndicatorOverlay\$OverlayView" } }
            assertEquals(1, overlays())
            // The accessibility service reports clicks; each shows at its view's centre.
            val a11y = Robolectric.buildService(AsrAccessibilityService::class.java).create()
            // The centre of (80,180)-(120,220) is (100,200), the point the log line below expects.
            a11y.get().onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, Rect(80, 180, 120, 220)))
            // A long click counts as a tap too, so the session ends with 2.
            a11y.get().onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED, Rect(280, 380, 320, 420)))
            a11y.destroy()
            assertTrue(ShadowLog.getLogsForTag("TouchIndicatorOverlay").any { it.msg == "onTap(100, 200) rendered (#1)" })

            // The first segment closes after a minute and goes up while the recording goes on.
            val dir = sessionDir()
            // The segment must be on disk before the clock passes SEGMENT_MS, or the rollover
            // finds nothing to upload.
            File(dir, "seg_0000.mp4").writeBytes(mp4(1000))
            mainLooper.idleFor(Duration.ofMillis(ScreenRecordService.SEGMENT_MS))
            waitUntil { service.uploads.size == 1 }
            // The second segment is written after the first upload; it goes up when the recording
            // stops.
            File(dir, "seg_0001.mp4").writeBytes(mp4(2000))

            // Tapping the tile again stops the recording; the open history screen gets the result.
            val history = Robolectric.buildActivity(AsrHistoryActivity::class.java).setup().get()
            // A start while recording acts as a stop; its intent is delivered to the running
            // service.
            ScreenCapturePermissionActivity.start(app)
            Robolectric.buildActivity(ScreenCapturePermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup()
            deliverToService(recorder)
            assertEquals(0, overlays())
            assertTrue(ShadowLog.getLogsForTag("TouchIndicatorOverlay").any { it.msg == "Touch overlay detached (taps during session: 2)" })

            waitUntil { store.listAll().firstOrNull()?.status == TranscriptionStatus.DONE && !ScreenRecordService.isBusy }
            // 1000 + 2000 = 3000 bytes across the two segments.
            val expected = "Stand-in transcript (no speech recognition here): 2 segment(s), 3000 bytes: seg 0 1000 bytes, seg 1 2000 bytes."
            // Each upload is recorded as session, segment index and size.
            assertEquals(listOf("vs-1/0 1000", "vs-1/1 2000"), service.uploads)
            val record = store.listAll().single()
            assertEquals(listOf(expected, dir.path, "video", 3000L), listOf(record.text, record.folderPath, record.source, record.audioFileBytes))
            waitUntil { history.adapter.itemCount == 1 }
            assertTrue(shadowOf(recorder.get()).isStoppedBySelf)

            // Old sessions beyond the newest ten go; this one stays.
            assertEquals(listOf(false, false) + List(9) { true }, old.map { it.exists() })
            assertTrue(dir.exists())

            // The done notice's Copy action puts the transcript on the clipboard.
            val done = notifications.getNotification(5002)
            assertEquals(app.getString(R.string.sr_notif_title_transcribe_done), done.title())
            val copy = done.actions.single()
            assertEquals(app.getString(R.string.floating_asr_copy), copy.title.toString())
            // The Copy action is a PendingIntent; its work runs once the main looper is idled.
            copy.actionIntent.send()
            mainLooper.idle()
            assertEquals(expected, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
            // Copying also removes the done notice.
            assertNull(notifications.getNotification(5002))
            assertEquals(app.getString(R.string.toast_video_copied), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun failedFinalizeMarksTheRecordFailedAndTellsWhy() {
        VideoServiceServer().use { service ->
            // A free account: the service answers 403 premium_required; with notifications on, the
            // error notice says so.
            useService(service, "free")
            // record() returns only once the record is FAILED.
            var failed = record(mp4(500))
            val premium = app.getString(R.string.premium_required_message)
            assertEquals(listOf(premium, "[ERROR] $premium"), listOf(failed.errorMessage, failed.text))
            assertEquals(app.getString(R.string.stt_failure_premium_required), notifications.getNotification(5002).title())
            assertEquals(premium, notifications.getNotification(5002).text())

            // A segment the service can't decode: 500; with notifications off, a toast tells it.
            useService(service, "premium")
            // With notifications off, the failure is shown as a toast instead.
            notifications.setNotificationsEnabled(false)
            // Without the MP4 header the service can't decode the segment and answers 500.
            failed = record(ByteArray(700) { 1 })
            val generic = app.getString(R.string.transcription_failed_message)
            assertEquals(generic, failed.errorMessage)
            // The diagnostic log doubles as the failure message, so a failed check shows it.
            assertTrue(failed.diagnosticLog, failed.diagnosticLog.contains("HTTP 500"))
            waitUntil { ShadowToast.getTextOfLatestToast() == generic }
        }
    }

    @Test
    fun recordingRenewsANearExpiryTokenAndARefusedRenewalSignsOut() {
        AccountServer(3).use { accounts ->
            VideoServiceServer().use { service ->
                useService(service, "free")
                val settings = AsrSettings(app)
                settings.serverBaseUrl = accounts.url()
                AccountManager.INSTANCE.pairDevice(settings, "700003")
                // The refresh token is kept so it can be offered again once spent.
                val (token, used) = settings.accessToken to settings.refreshToken
                // A minute left: the upload renews the token first.
                settings.expiresAt = System.currentTimeMillis() / 1000 + 60
                record(mp4(500))
                assertNotEquals(token, settings.accessToken)
                // The renewed token has more than 3500 seconds left.
                assertTrue(settings.expiresAt - System.currentTimeMillis() / 1000 > 3500)
                // Near expiry again with a refresh token already spent: refused, the account is signed out.
                settings.refreshToken = used
                settings.expiresAt = System.currentTimeMillis() / 1000 + 60
                record(mp4(500))
                // Signing out clears the connection, the email and the refresh token.
                assertEquals(listOf(false, "", ""), listOf(settings.isConnected, settings.email, settings.refreshToken))
            }
        }
    }

    /** One recording of a single segment holding [bytes]; returns its history record once failed. */
    private fun record(bytes: ByteArray): AsrHistoryStore.AsrHistoryRecord {
        // Clears earlier records so single() sees only this recording.
        store.deleteByIds(store.listAll().map { it.id })
        ScreenRecordService.startRecording(app, Activity.RESULT_OK, consent())
        val recorder = deliverToService()
        // Picks the session directory with the greatest name.
        val dir = File(app.getExternalFilesDir(null) ?: app.filesDir, "video_sessions").listFiles()!!.maxBy { it.name }
        File(dir, "seg_0000.mp4").writeBytes(bytes)
        ScreenRecordService.stopRecording(app)
        deliverToService(recorder)
        // Waits for the service to go idle too, so the next recording doesn't overlap this one.
        waitUntil { store.listAll().firstOrNull()?.status == TranscriptionStatus.FAILED && !ScreenRecordService.isBusy }
        return store.listAll().single()
    }

    @Test
    fun declinedConsentStartsNothing() {
        ScreenCapturePermissionActivity.start(app)
        val screen = Robolectric.buildActivity(ScreenCapturePermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(screen.isFinishing)
        // A declined consent starts no service and leaves no busy state.
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(ScreenRecordService.isBusy)
        // The tap guard is released, so the next tap asks again at once.
        ScreenCapturePermissionActivity.start(app)
        assertEquals(ScreenCapturePermissionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
