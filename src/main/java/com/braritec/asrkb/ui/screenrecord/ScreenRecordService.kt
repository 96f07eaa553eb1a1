package com.braritec.asrkb.ui.screenrecord

import com.braritec.asrkb.ui.qs.QuickRecordTileController

import analytics.Analytics
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import app.notify.NotifyChannel
import app.video.RecorderFactory
import app.video.RecordingState
import app.video.SessionAction
import app.video.TouchIndicatorOverlay
import app.video.VideoSessionManager
import asr.VideoConcatWarmer
import asr.VideoTranscriber
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Screen recording: a foreground service that records the screen (MediaProjection into a virtual
 * display, MediaRecorder with the microphone) in segments of [SEGMENT_MS] under
 * video_sessions/<id>, uploads each closed segment to the video service while recording, and on
 * stop hands the session to [VideoFinalizer], then prunes old sessions.
 */
class ScreenRecordService : Service() {

    companion object {
        private const val TAG = "ScreenRecordService"
        private const val ACTION_START = "com.braritec.asrkb.action.SCREEN_RECORD_START"
        private const val ACTION_STOP = "com.braritec.asrkb.action.SCREEN_RECORD_STOP"
        private const val EXTRA_CODE = "result_code"
        private const val EXTRA_DATA = "result_data"
        /**
         * One segment per minute. For example, stopping after 2.5 minutes leaves segments 0, 1 and
         * 2.
         */
        const val SEGMENT_MS = 60_000L

        /**
         * Kept in the companion so isBusy and every instance see one state.
         */
        val sessionState = RecordingState()

        val isBusy: Boolean
            get() = sessionState.isActive

        fun startRecording(context: Context, code: Int, data: Intent) {
            val intent = Intent(context, ScreenRecordService::class.java).setAction(ACTION_START)
                .putExtra(EXTRA_CODE, code).putExtra(EXTRA_DATA, data)
            // A foreground start: start() has to call startForeground before anything that can
            // fail or take long.
            ContextCompat.startForegroundService(context, intent)
        }

        fun stopRecording(context: Context) {
            // A plain start, because stopping makes no foreground promise.
            context.startService(Intent(context, ScreenRecordService::class.java).setAction(ACTION_STOP))
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val handler = Handler(Looper.getMainLooper())
    private val repository by lazy { VideoTranscriber.create(this) }
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var recorder: MediaRecorder? = null
    private lateinit var sessionDir: File
    private lateinit var session: Deferred<String>
    private var segmentIndex = 0
    private val uploads = ArrayList<Job>()
    private val uploadErrors = ConcurrentHashMap<Int, Throwable?>()
    /**
     * Each run closes the current segment and opens the next; startSegment posts it again.
     */
    private val rotate = Runnable { closeSegment(); startSegment() }

    /** The video service client the segment uploads go through. */
    fun getRepositoryOf(): VideoTranscriber = repository

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start(intent)
            ACTION_STOP -> finish("user_stop")
        }
        // A killed service is not restarted; a new recording needs a new consent result.
        return START_NOT_STICKY
    }

    private fun start(intent: Intent) {
        val data = IntentCompat.getParcelableExtra(intent, EXTRA_DATA, Intent::class.java)
        // Only START_RECORDING goes on. STOP_SERVICE ends the service; any other answer ignores
        // this start.
        when (sessionState.decideStart(data != null)) {
            SessionAction.START_RECORDING -> Unit
            SessionAction.STOP_SERVICE -> { stopSelf(); return }
            else -> return
        }
        // The foreground start comes before getMediaProjection: a projection needs a running
        // foreground service of the media-projection type on recent Android.
        VideoFinalizer.ensureChannel(this)
        // The recording notice has the id of the transcription notices, which replace it in place.
        ServiceCompat.startForeground(
            this, NotifyChannel.VIDEO_GOTOVO.notifId, recordingNotification(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0
        )
        QuickRecordTileController.INSTANCE.setListening(this, true)
        try {
            val mpm = getSystemService(MediaProjectionManager::class.java)
            val mp = mpm.getMediaProjection(intent.getIntExtra(EXTRA_CODE, 0), data!!)
                ?: throw IllegalStateException("no media projection")
            projection = mp
            // Registered before any virtual display is made, since recent Android refuses one
            // without a callback. A projection stopped from outside ends the recording through
            // finish.
            mp.registerCallback(object : MediaProjection.Callback() {
                override fun onStop() = finish("projection_stopped")
            }, handler)
            val localId = "rec_" + System.currentTimeMillis()
            sessionDir = VideoSessionManager.INSTANCE.sessionDir(this, localId)
            // Without a session from the service the local id is used; its uploads then fail and
            // the finalize reports it.
            session = scope.async {
                (repository.createSession() as? VideoTranscriber.TranscribeResult.TranscribeSuccess)?.value ?: localId
            }
            VideoConcatWarmer.warm(scope, AsrSettings(this).videoUploadBaseUrl())
            // Marked recording before the first segment. If startSegment throws, the catch resets
            // the state.
            sessionState.startRecording()
            startSegment()
            if (Settings.canDrawOverlays(this)) TouchIndicatorOverlay.INSTANCE.attach(this)
            Analytics.logEvent("screenrec", "start", mapOf("dir" to sessionDir.name))
        } catch (t: Throwable) {
            Log.e(TAG, "Screen capture failed to start", t)
            Analytics.logError("screenrec", "start_failed", t)
            Toast.makeText(this, R.string.toast_screen_record_failed_to_start_capture, Toast.LENGTH_SHORT).show()
            // Works on a partly built capture, because each field is null-checked.
            releaseCapture()
            sessionState.reset()
            QuickRecordTileController.INSTANCE.setListening(this, false)
            // REMOVE, not DETACH: there is no recording to report.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /** Opens the next segment file and points the virtual display at its recorder. */
    private fun startSegment() {
        val file = RetryPolicy.segmentFile(sessionDir, segmentIndex)
        // From S the recorder comes from RecorderFactory with this context; below S the
        // no-argument constructor is used.
        val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) RecorderFactory.createRecorder(this) else MediaRecorder()
        val config = ScreenRecordConfig.INSTANCE
        // Starts with primaryParams. Each try resets the recorder first, so a rejected
        // configuration leaves nothing behind; each rejection is logged.
        config.runWithFallback(config.primaryParams, { params: Any? ->
            rec.reset()
            config.configure(rec, file.path, params as ScreenRecordConfig.RecordParams)
            rec.prepare()
        }, { params: Any?, error: Any? ->
            Analytics.logEvent("screenrec", "params_rejected", mapOf("params" to params.toString(), "msg" to (error as Throwable).message))
        })
        val vd = display
        // One virtual display serves the whole recording. Later segments only swap its surface
        // instead of asking the projection for another display.
        if (vd == null) {
            val dm = resources.displayMetrics
            display = projection!!.createVirtualDisplay(
                "screen_record", 960, 540, dm.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, rec.surface, null, handler
            )
        } else {
            vd.surface = rec.surface
        }
        // Started only after the display draws into its surface.
        rec.start()
        recorder = rec
        handler.postDelayed(rotate, SEGMENT_MS)
    }

    /** Closes the current segment and starts its upload. */
    private fun closeSegment() {
        // Drops a pending rotation, so no new segment opens after this close.
        handler.removeCallbacks(rotate)
        // A second close finds no recorder and does nothing, so a segment is never uploaded twice.
        val rec = recorder ?: return
        recorder = null
        // Detached before stop, so the display does not draw into a surface that is being
        // released.
        display?.surface = null
        // stop() throws when the segment got no data; the file is then empty and not uploaded.
        runCatching { rec.stop() }.onFailure { Log.w(TAG, "segment $segmentIndex: ${it.message}") }
        rec.release()
        // The closed segment keeps its index; segmentIndex now names the next one, so it equals
        // the number of closed segments.
        val index = segmentIndex++
        val file = RetryPolicy.segmentFile(sessionDir, index)
        // Each upload waits for the session id, including segments closed before createSession has
        // answered. The job is kept for the finalize.
        uploads += scope.launch { uploadSegmentWithRetry(this@ScreenRecordService, index, session.await(), file, uploadErrors) }
    }

    private fun releaseCapture() {
        handler.removeCallbacks(rotate)
        recorder?.release()
        recorder = null
        display?.release()
        display = null
        // Stopping the projection fires its onStop, which calls finish again; sessionState has to
        // turn that call away.
        projection?.stop()
        projection = null
    }

    private fun finish(reason: String) {
        // Only FINALIZE goes on. A repeated stop (the button, the projection ending) gets another
        // answer.
        when (sessionState.requestFinalize()) {
            SessionAction.FINALIZE -> Unit
            SessionAction.STOP_SERVICE -> { stopSelf(); return }
            else -> return
        }
        // Marked before the capture is released, so the onStop that follows does not finalize a
        // second time.
        sessionState.markFinalizing()
        QuickRecordTileController.INSTANCE.setListening(this, false)
        // Closed before releaseCapture: that would only release the recorder, leaving the last
        // segment unstopped and not uploaded.
        closeSegment()
        releaseCapture()
        TouchIndicatorOverlay.INSTANCE.stop(this)
        // For example, 3 after segments 0 to 2.
        val count = segmentIndex
        scope.launch {
            try {
                // The live key set: the segments still failed once the uploads have drained.
                VideoFinalizer.finalizeRecording(
                    this@ScreenRecordService, session.await(), sessionDir.path, uploads.toList(), count, reason, uploadErrors.keys
                )
            } finally {
                // Runs even if the finalize throws or the scope is cancelled.
                VideoSessionManager.INSTANCE.cleanupOldSessions(this@ScreenRecordService)
                // Reset before stopSelf, so onDestroy finds nothing to release.
                sessionState.reset()
                // Detached, so the done or error notice stays after the service ends.
                ServiceCompat.stopForeground(this@ScreenRecordService, ServiceCompat.STOP_FOREGROUND_DETACH)
                stopSelf()
            }
        }
    }

    private fun recordingNotification() = NotificationCompat.Builder(this, NotifyChannel.VIDEO_GOTOVO.channelId)
        .setContentTitle(getString(R.string.sr_notif_title_recording))
        .setSmallIcon(R.drawable.ic_notification)
        .setOngoing(true)
        .addAction(
            0, getString(R.string.sr_action_stop),
            PendingIntent.getService(
                this, 0, Intent(this, ScreenRecordService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        .build()

    override fun onDestroy() {
        // Only a service that ends without its finalize (killed) leaves a state to clear.
        if (sessionState.isRecording) {
            releaseCapture()
            TouchIndicatorOverlay.INSTANCE.stop(this)
            sessionState.reset()
        }
        // Also cancels uploads and a finalize still running.
        scope.cancel()
        super.onDestroy()
    }
}
