package com.braritec.asrkb.transcribe

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.queue.HistoryRecordFactory
import app.queue.ShareRetryManager
import app.queue.TranscriptionJob
import analytics.Analytics
import asr.ErrorText
import asr.history.edit.RecordEditor
import asr.GeminiLiveServerAsr
import asr.SingleTerminalSink
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrHistoryStore
import com.braritec.asrkb.store.AsrSettings
import com.braritec.asrkb.store.RecordSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.LinkedBlockingDeque
import kotlin.jvm.internal.Ref

/**
 * Transcribes recordings in the background, one job at a time, through the ASR server: the history
 * record goes to PROCESSING, then DONE with the text (FinalizeJobSuccess: inserted into the open
 * field or notified as a late result) or FAILED (FinalizeJobError: failures the network caused are
 * retried by TranscriptionDiagnostics). Runs in the foreground with a notification whose Cancel
 * action (TranscriptionServiceActionReceiver) stops the current job.
 */
class TranscriptionService : Service() {

    /**
     * Cancelled in onDestroy, which also ends the running job and the worker loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var worker: Job? = null
    @Volatile private var currentAsr: GeminiLiveServerAsr? = null
    private val retries = ShareRetryManager(this, scope, Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        TranscriptionDiagnostics.resumePending(this)
        // A record still PROCESSING that no queued job owns was left by a killed service: it is
        // closed as FAILED and queued for retry. Video sessions have their own tracker.
        val left = AsrHistoryStore(this).listAll().filter { r ->
            r.status == AsrHistoryStore.TranscriptionStatus.PROCESSING && QUEUE.none { it.id == r.id } &&
                r.source != RecordSource.VIDEO_SOURCE.toString()
        }
        retries.closeInterruptedRecords(left.map { it.id }, getString(R.string.transcription_interrupted), scope) { old, t ->
            old.diagnosticLog + "\n\n=== INTERRUPTED ===\nERROR: $t"
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startInForeground()
        // A cancel intent never drains the queue; startForeground runs first either way, because a
        // service started with startForegroundService must call it promptly.
        if (intent?.action == ACTION_CANCEL_CURRENT) cancelCurrent() else drain()
        // A killed service is not restarted; its PROCESSING records are closed by the next
        // onCreate instead.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Synchronized with the isActive check, at most one worker runs; a job queued while it runs is
     * picked up by its next poll.
     */
    @Synchronized
    private fun drain() {
        if (worker?.isActive == true) return
        worker = scope.launch {
            while (true) {
                // An empty queue ends the loop, and with it the foreground notification and the
                // service.
                val job = QUEUE.poll() ?: break
                // join waits for each job, so jobs run one at a time in queue order.
                retries.startJob(job.id) { run(job) }.join()
            }
            ServiceCompat.stopForeground(this@TranscriptionService, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private suspend fun run(job: TranscriptionJob) {
        val startTimeMs = System.currentTimeMillis()
        // The moment the audio was all sent; handleFinal counts the processing time from it.
        val sentAt = Ref.LongRef()
        // Exactly one of handleFinal and handleFailure runs for the job.
        @Suppress("UNCHECKED_CAST")
        val callback = SingleTerminalSink(TranscriptionCallback(startTimeMs, this, job, sentAt)) { event, data ->
            Analytics.logEvent("asr", event as String, data as Map<String, Any?>)
        }
        val asr = GeminiLiveServerAsr(this, scope, AsrSettings(this), callback)
        // Set before recognition starts so a cancel during it finds the job.
        currentJob = job
        currentAsr = asr
        try {
            // The lambda marks when all audio was sent; if it never runs, sentAt stays 0 and
            // handleFinal uses totalMs instead.
            asr.recognizePcm(job.pcm) { sentAt.element = System.currentTimeMillis() }
        } catch (t: Throwable) {
            // A throw is only logged here; this method makes no record update.
            Log.w(TAG, "recognizePcm failed for ${job.id}", t)
        } finally {
            // Cleared in finally so cancelCurrent finds nothing once the job is over and
            // queueDepth drops by one.
            currentJob = null
            currentAsr = null
        }
    }

    fun handleFinal(job: TranscriptionJob, text: String, sentAtMs: Long, totalMs: Long) {
        val now = System.currentTimeMillis()
        // E.g. sent at 10000 and now 12500 gives 2500 ms; a clock step back gives 0 rather than a
        // negative time.
        val procMs = if (sentAtMs > 0) (now - sentAtMs).coerceAtLeast(0L) else totalMs
        TranscriptionDiagnostics.releaseJob(job)
        TranscriptionDiagnostics.cancelRecord(this, job.id)
        FinalizeJobSuccess.finalize(this, job, text, text.length, procMs, totalMs, now)
    }

    fun handleFailure(job: TranscriptionJob, message: String) {
        TranscriptionDiagnostics.releaseJob(job)
        FinalizeJobError.finalize(this, job, ErrorText.reasonMessage(this, message), message, System.currentTimeMillis())
    }

    /** Stops the running job: its record is FAILED as cancelled and is not retried. */
    private fun cancelCurrent() {
        val job = currentJob ?: return
        currentAsr?.cancel()
        TranscriptionDiagnostics.releaseJob(job)
        FinalizeJobError.finalize(this, job, getString(R.string.transcription_cancelled), "cancelled", System.currentTimeMillis())
        TranscriptionDiagnostics.cancelRecord(this, job.id)
    }

    private fun startInForeground() {
        // Creating a channel that exists changes only its name, so this may run on every start
        // command.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.transcription_channel_name), NotificationManager.IMPORTANCE_LOW)
        )
        // The broadcast needs nothing filled in later, so the PendingIntent can be immutable.
        val cancel = PendingIntent.getBroadcast(
            this, 0,
            Intent(this, TranscriptionServiceActionReceiver::class.java).setAction(ACTION_CANCEL_CURRENT),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.transcription_running))
            .setOngoing(true)
            .addAction(0, getString(R.string.transcription_cancel), cancel)
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    }

    companion object {
        private const val TAG = "TranscriptionService"
        const val ACTION_CANCEL_CURRENT = "com.braritec.asrkb.action.TRANSCRIBE_CANCEL_CURRENT"
        private const val CHANNEL_ID = "transcribe"
        const val NOTIFICATION_ID = 7200
        /**
         * QUEUE and currentJob live in the companion, so enqueue works before the service exists
         * and onCreate sees the queued jobs.
         */
        private val QUEUE = LinkedBlockingDeque<TranscriptionJob>()
        /**
         * Read by queueDepth from other threads.
         */
        @Volatile private var currentJob: TranscriptionJob? = null

        /**
         * Queues [job] and starts the service. Its history record becomes PROCESSING, its old error
         * cleared (one is made for a job that has none). False when the service could not be started.
         */
        fun enqueue(context: Context, job: TranscriptionJob): Boolean {
            val store = AsrHistoryStore(context)
            // A retried job reuses its record; an id with no record gets a new one.
            if (store.updateRecord(job.id) { RecordEditor.markRetrying(it, it.timestamp) } == null) {
                store.addRecord(
                    HistoryRecordFactory.instance.createRecord(
                        job.id, job.createdAt, job.vendor.id, job.audioMs, job.modelName, job.audioFileBytes, job.audioPath, ""
                    )
                )
            }
            // Added before the service starts, so onCreate finds the job in QUEUE and leaves its
            // PROCESSING record alone.
            QUEUE.add(job)
            return try {
                ContextCompat.startForegroundService(context, Intent(context, TranscriptionService::class.java))
                true
            } catch (t: Throwable) {
                Log.w(TAG, "start failed", t)
                // The job leaves the queue, but its record stays PROCESSING until a later onCreate
                // closes it as interrupted.
                QUEUE.remove(job)
                false
            }
        }

        /** Jobs waiting or running. */
        fun queueDepth(): Int = QUEUE.size + (if (currentJob != null) 1 else 0)
    }
}
