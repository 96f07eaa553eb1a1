package com.braritec.asrkb.ui.floating

import android.Manifest
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager
import app.notify.LastResultNotifier
import app.notify.LateResultNotifier
import app.notify.ResultState
import app.queue.AsrSessionManager
import app.queue.FloatingBallViewManager
import app.queue.InserterQueue
import app.queue.TranscriptionJob
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrHistoryStore
import com.braritec.asrkb.store.AsrSettings
import com.braritec.asrkb.store.AudioCatalog
import com.braritec.asrkb.transcribe.TranscriptionService
import com.braritec.asrkb.ui.AsrAccessibilityService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.util.UUID

/**
 * The floating ball and the keyboard toggle beside it, over other apps. A tap on the ball records;
 * the next tap sends the recording to the background transcription service, whose result is typed
 * into the focused field through the accessibility service (or comes as a late-result notice).
 * With floating_only_when_ime_visible both show only while the keyboard says it is up
 * (IME_VISIBLE / IME_HIDDEN hints from ImeHintSender, as start actions or broadcasts).
 */
class FloatingAsrService : Service() {

    private lateinit var settings: AsrSettings
    private lateinit var wm: WindowManager
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; everything in the scope is
     * cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val handler = Handler(Looper.getMainLooper())
    private var ball: FloatingBallViewManager? = null
    private var toggle: FloatingKbToggle? = null
    private var imeVisible = false
    /**
     * Zero means the keyboard has not shown since the service started.
     */
    private var imeShownAt = 0L
    private var toggleMinimized = false
    private var showFailures = 0
    private var recording: Recording? = null
    private val recheck = Runnable { updateOverlays() }

    /**
     * The third argument is ignored. Posting makes insert always run on the main thread, whatever
     * thread the queue calls from.
     */
    private val inserter: (String, String, Long) -> Unit = { recordId, text, _ ->
        handler.post { insert(recordId, text) }
    }

    private val hints = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = onHint(intent.action)
    }

    private class Recording(val id: String, val startedAt: Long) {
        val pcm = ByteArrayOutputStream()
        /**
         * Written on the main thread and read by the capture loop on an IO thread.
         */
        @Volatile var capturing = true
        var capture: Job? = null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        settings = AsrSettings(this)
        wm = getSystemService(WindowManager::class.java)
        // Not exported, so only broadcasts from this app reach the hints receiver.
        registerReceiver(hints, IntentFilter(ACTION_IME_VISIBLE).apply { addAction(ACTION_IME_HIDDEN) }, RECEIVER_NOT_EXPORTED)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val checker = OverlayPermissionChecker(this, OverlayNotifier(this), TAG)
        // When the feature is off the service stops silently; the toast appears only when it is on
        // but the overlay permission is missing.
        if (!settings.isFloatingAsrEnabled || !checker.hasOverlayPermission()) {
            if (settings.isFloatingAsrEnabled) checker.showPermissionToast()
            stopSelf()
            return START_NOT_STICKY
        }
        // A sticky restart passes a null intent, and then the overlays are only re-evaluated.
        onHint(intent?.action)
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        unregisterReceiver(hints)
        handler.removeCallbacks(recheck)
        // Ends the capture loop of a recording still in progress; the audio is neither saved nor
        // sent.
        recording?.capturing = false
        // Unregistered so the queue stops delivering results to a destroyed service.
        InserterQueue.unregister(inserter)
        ball?.hide()
        toggle?.hide()
        scope.cancel()
        super.onDestroy()
    }

    private fun onHint(action: String?) {
        when (action) {
            ACTION_IME_VISIBLE -> {
                imeVisible = true
                imeShownAt = SystemClock.uptimeMillis()
                // A keyboard that shows again brings a minimized toggle back.
                toggleMinimized = false
            }
            ACTION_IME_HIDDEN -> imeVisible = false
        }
        updateOverlays()
    }

    /**
     * Shows or hides the ball and the toggle. A keyboard that went away within 600 ms of showing
     * (it restarts between fields) still counts as up until the recheck (HintDecider).
     */
    private fun updateOverlays() {
        // Keeps at most one recheck pending.
        handler.removeCallbacks(recheck)
        // Never shown: a negative time, which counts as not up.
        val sinceShown = if (imeShownAt > 0) SystemClock.uptimeMillis() - imeShownAt else -1L
        val state = HintDecider.instance.decide(false, imeVisible, sinceShown)
        val reminder = state as? HintDecider.HintState.Reminder
        if (reminder != null && reminder.delayMs > 0) handler.postDelayed(recheck, reminder.delayMs)
        val keyboardUp = reminder?.isVisible == true
        // While recording, the ball stays visible even without the keyboard, so the user can still
        // stop the recording.
        val show = !settings.isFloatingOnlyWhenImeVisible || keyboardUp || recording != null
        // Both overlays are created on first use and then reused.
        val b = ball ?: FloatingBallViewManager(this, wm, settings) { onBallTap() }.also { ball = it }
        val t = toggle ?: FloatingKbToggle(this, wm, { side, edge, posDp -> onToggleDocked(side, edge, posDp) }, { b.yFraction() })
            .also { toggle = it }
        if (show) {
            try {
                b.show()
                // A successful show resets the count, so only consecutive failures count toward
                // giving up.
                showFailures = 0
            } catch (e: RuntimeException) {
                Log.w(TAG, "floating ball not shown", e)
                onShowFailed()
                // When the ball fails, the toggle is left as it is.
                return
            }
            if (toggleMinimized) t.hide() else t.show()
        } else {
            b.hide()
            t.hide()
        }
    }

    /**
     * The window manager refused the ball: with the permission gone the user is told and the
     * service ends; otherwise it tries again a second later, and gives up at the third failure.
     */
    private fun onShowFailed() {
        val checker = OverlayPermissionChecker(this, OverlayNotifier(this), TAG)
        val state = OverlayController.OverlayState(!checker.hasOverlayPermission())
        showFailures = RetryPolicy.instance.nextFailureCount(showFailures, state)
        if (RetryPolicy.instance.isAvailable(state) && !RetryPolicy.instance.isThresholdReached(showFailures)) {
            // The recheck runs updateOverlays again, which retries the show.
            handler.postDelayed(recheck, SHOW_RETRY_MS)
            return
        }
        if (state.isDisabled) checker.showPermissionToast() else Log.w(TAG, "floating ball given up after $showFailures failures")
        stopSelf()
    }

    /** The user pushed the toggle off an edge (or held it): it goes until the keyboard shows again. */
    private fun onToggleDocked(side: Int, edge: Int, posDp: Int) {
        settings.kbToggleDockSide = side
        settings.kbToggleDockEdge = edge
        settings.kbToggleDockPositionDp = posDp
        // Stays minimized until the next IME_VISIBLE hint.
        toggleMinimized = true
        toggle?.hide()
    }

    private fun onBallTap() {
        val r = recording
        if (r != null) stopRecording(r) else startRecording()
    }

    private fun startRecording() {
        val b = ball ?: return
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            OverlayNotifier(this).show(getString(R.string.permission_missing))
            b.flashError()
            return
        }
        val record = AsrSessionManager.openMic()
        if (record == null) {
            OverlayNotifier(this).show(getString(R.string.asr_mic_unavailable))
            b.flashError()
            return
        }
        val r = Recording(UUID.randomUUID().toString(), System.currentTimeMillis())
        // Set before capture starts, so the next tap stops this recording.
        recording = r
        // The keyboard's capture; the audio is only kept (the transcription service sends it at the stop).
        r.capture = scope.launch(Dispatchers.IO) { AsrSessionManager.capture(record, r.pcm, { r.capturing }, {}) {} }
        b.setRecording(true)
    }

    /** Ends the recording and hands it to the transcription service as a floating-source record. */
    private fun stopRecording(r: Recording) {
        // Cleared at once, so a tap during saving starts a new recording instead of stopping this
        // one again.
        recording = null
        r.capturing = false
        val stopMs = System.currentTimeMillis()
        ball?.setRecording(false)
        scope.launch {
            // Waits until capture has finished writing before reading the buffer.
            r.capture?.join()
            val pcm = r.pcm.toByteArray()
            // Empty audio is neither saved nor sent.
            if (pcm.isEmpty()) {
                ball?.flashError()
                updateOverlays()
                return@launch
            }
            val file = withContext(Dispatchers.IO) { AudioCatalog.saveWav(this@FloatingAsrService, r.id, pcm) }
            val job = TranscriptionJob(
                r.id, file.path, pcm, settings.provider, pcm.size / BYTES_PER_MS, r.startedAt, null,
                file.length(), "", AsrHistoryStore.AiPostStatus.NONE, stopMs
            )
            // An open keyboard's own inserter keeps the field; otherwise the result is typed through
            // the accessibility service.
            if (InserterQueue.getOrNull() == null) InserterQueue.register(inserter)
            if (!TranscriptionService.enqueue(this@FloatingAsrService, job)) ball?.flashError()
            // The recording has ended, so the ball may now hide if the keyboard is gone.
            updateOverlays()
        }
    }

    private fun insert(recordId: String, text: String) {
        // floating_write_paste: always through the clipboard; floating_write_compat: the clipboard
        // when the field refuses its text being set.
        val typed = if (settings.isFloatingWritePaste) {
            AsrAccessibilityService.pasteAtCursor(this, text)
        } else {
            // In compat mode the paste is tried only after setting the text has failed.
            AsrAccessibilityService.insertTextAtCursor(this, text) ||
                settings.isFloatingWriteCompat && AsrAccessibilityService.pasteAtCursor(this, text)
        }
        // When the text could not be typed, the result comes as a late-result notice tied to its
        // record id.
        if (!typed) {
            LateResultNotifier.INSTANCE.showLateResult(this, recordId, text, ResultState.POZDNIY)
        }
        if (typed) LastResultNotifier.INSTANCE.postLastResult(this, text, ResultState.VSTAVLEN_SAM)
    }

    companion object {
        private const val TAG = "FloatingAsrService"
        const val ACTION_IME_VISIBLE = "com.braritec.asrkb.action.IME_VISIBLE"
        const val ACTION_IME_HIDDEN = "com.braritec.asrkb.action.IME_HIDDEN"
        /**
         * Used to turn the PCM byte count into a duration in milliseconds.
         */
        private const val BYTES_PER_MS = 32L
        private const val SHOW_RETRY_MS = 1000L
        @Volatile private var running = false

        fun isRunning(): Boolean = running

        fun start(context: Context) {
            context.startService(Intent(context, FloatingAsrService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FloatingAsrService::class.java))
        }
    }
}
