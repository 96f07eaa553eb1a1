/*
 * Marks a transcription job's history record as failed, then reports the failure to analytics,
 * diagnostics, the quota notifier and a history-changed broadcast. finalize first rewrites the
 * stored record through AsrHistoryStore.updateRecord with buildFailedRecord as the transform. If
 * that write throws, it logs and returns, so the follow-up calls run only after the record has
 * been updated. Each follow-up call has its own runCatching, so one that throws does not stop the
 * later ones.
 */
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
        errorText: String,
        job: TranscriptionJob,
        finishedAt: Long,
        old: AsrHistoryStore.AsrHistoryRecord
    ): AsrHistoryStore.AsrHistoryRecord {
        // Audio length and file size keep the stored value when it is positive and otherwise take
        // the job's value; for example, old.audioMs 0 and job.audioMs 4200 store 4200. The stored
        // error text is capped at 500 characters.
        return old.copy(
            status = AsrHistoryStore.TranscriptionStatus.FAILED,
            errorMessage = errorText.take(500),
            audioMs = if (old.audioMs > 0) old.audioMs else job.audioMs,
            updatedAt = finishedAt,
            audioFileBytes = if (old.audioFileBytes > 0) {
                old.audioFileBytes
            } else {
                job.audioFileBytes
            }
        )
    }

    internal fun finalize(
        context: Context,
        job: TranscriptionJob,
        errorText: String,
        reason: String,
        finishedAt: Long
    ) {
        try {
            AsrHistoryStore(context).updateRecord(
                job.id,
                transform = { old ->
                    buildFailedRecord(errorText, job, finishedAt, old)
                }
            )
        } catch (t: Throwable) {
            Log.e("TranscriptionService", "finalizeJobError: updateRecord failed for ${job.id}", t)
            // This early return skips analytics, diagnostics and notifications when the failed
            // status could not be written.
            return
        }
        runCatching {
            // The analytics payload caps errorText and reason at 200 characters, shorter than the
            // 500 kept in the record.
            Analytics.logEvent(
                "asr",
                "transcribe_service_job_failed",
                mapOf(
                    "recordId" to job.id,
                    "errorMessage" to errorText.take(200),
                    "diagnostika" to reason.take(200)
                )
            )
        }
        runCatching { TranscriptionDiagnostics.noteFailure(context, job.id, reason) }
        runCatching { QuotaNotifier.INSTANCE.showIfLimit(context, reason) }
        runCatching { HistoryMaintenance.broadcastHistoryChanged(context) }
    }
}
