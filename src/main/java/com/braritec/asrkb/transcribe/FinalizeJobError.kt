package com.braritec.asrkb.transcribe

import android.content.Context
import android.util.Log
import analytics.Analytics
import app.notify.QuotaNotifier
import com.braritec.asrkb.store.AsrHistoryStore
import com.braritec.asrkb.store.HistoryMaintenance
import app.queue.TranscriptionJob

internal object FinalizeJobError {

    /**
     * Функция построения записи об ошибке.
     */
    internal fun buildFailedRecord(
        sluzhebnoeSoobshcheniye: String,
        job: TranscriptionJob,
        finishedAt: Long,
        tekushchaya: AsrHistoryStore.AsrHistoryRecord
    ): AsrHistoryStore.AsrHistoryRecord {
        // Known audio length and file size are kept; the job's estimates fill in only when the
        // record holds zero or less. The stored message is capped at 500 characters.
        return tekushchaya.copy(
            status = AsrHistoryStore.TranscriptionStatus.FAILED,
            errorMessage = sluzhebnoeSoobshcheniye.take(500),
            audioMs = if (tekushchaya.audioMs > 0) tekushchaya.audioMs else job.audioMs,
            updatedAt = finishedAt,
            audioFileBytes = if (tekushchaya.audioFileBytes > 0) {
                tekushchaya.audioFileBytes
            } else {
                job.audioFileBytes
            }
        )
    }

    internal fun finalize(
        context: Context,
        job: TranscriptionJob,
        sluzhebnoeSoobshcheniye: String,
        diagnostika: String,
        finishedAt: Long
    ) {
        try {
            AsrHistoryStore(context).updateRecord(
                job.id,
                transform = { tekushchaya ->
                    buildFailedRecord(sluzhebnoeSoobshcheniye, job, finishedAt, tekushchaya)
                }
            )
        } catch (t: Throwable) {
            Log.e("TranscriptionService", "finalizeJobError: updateRecord failed for ${job.id}", t)
            // If the record could not be updated, no analytics, diagnostics or broadcast are sent
            // for this job.
            return
        }
        // Each side step is wrapped on its own, so one failing does not skip the rest.
        runCatching {
            Analytics.logEvent(
                "asr",
                "transcribe_service_job_failed",
                mapOf(
                    "recordId" to job.id,
                    "errorMessage" to sluzhebnoeSoobshcheniye.take(200),
                    "diagnostika" to diagnostika.take(200)
                )
            )
        }
        runCatching { PendingRetryScheduler.noteFailure(context, job.id, diagnostika) }
        runCatching { QuotaNotifier.INSTANCE.showIfLimit(context, diagnostika) }
        runCatching { HistoryMaintenance.broadcastHistoryChanged(context) }
    }
}
