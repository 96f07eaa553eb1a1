/*
 * Finalizes a successful transcription by marking the history record DONE, logging timing
 * analytics and then handing the text to the inserter queue or showing it as a late result. The
 * choice compares the delay since the stop request with InserterQueue.waitMs(job.audioMs).
 * Everything runs inside one try. An exception from the store update, or from either unwrapped
 * "delivered" analytics call, is logged and ends the rest of the work. The other side calls are
 * each wrapped in runCatching.
 */
package com.braritec.asrkb.transcribe

import android.content.Context
import android.util.Log
import analytics.Analytics
import com.braritec.asrkb.store.AsrHistoryStore
import com.braritec.asrkb.store.HistoryMaintenance
import app.notify.LastResultNotifier
import app.notify.LateResultNotifier
import app.notify.ResultState
import app.queue.InserterQueue
import app.queue.TranscriptionJob

internal object FinalizeJobSuccess {

    /**
     * Функция построения записи об успехе распознавания.
     */
    internal fun buildSuccessRecord(
        job: TranscriptionJob,
        text: String,
        procMs: Long,
        totalMs: Long,
        textLength: Int,
        finishedAt: Long,
        old: AsrHistoryStore.AsrHistoryRecord
    ): AsrHistoryStore.AsrHistoryRecord {
        // The AI post-processing fields are reset, so the record keeps no post-processing state
        // alongside the new text. The job's model name is used unless it is empty, in which case
        // the old one is kept.
        return old.copy(
            status = AsrHistoryStore.TranscriptionStatus.DONE,
            text = text,
            procMs = procMs,
            totalMs = totalMs,
            charCount = textLength,
            audioMs = if (old.audioMs > 0) old.audioMs else job.audioMs,
            audioFileBytes = if (old.audioFileBytes > 0) {
                old.audioFileBytes
            } else {
                job.audioFileBytes
            },
            vendorId = job.vendor.id,
            modelName = job.modelName.ifEmpty { old.modelName },
            postprocessed = false,
            aiPostMs = 0L,
            aiPostStatus = AsrHistoryStore.AiPostStatus.NONE,
            updatedAt = finishedAt
        )
    }

    internal fun finalize(
        context: Context,
        job: TranscriptionJob,
        text: String,
        textLength: Int,
        procMs: Long,
        totalMs: Long,
        finishedAt: Long
    ) {
        try {
            val store = AsrHistoryStore(context)
            store.updateRecord(job.id) { old ->
                buildSuccessRecord(job, text, procMs, totalMs, textLength, finishedAt, old)
            }
            // A stop time of 0 or less counts as unknown and gives a delay of 0. Otherwise, for
            // example, stop at 10000 and finish at 12500 give 2500, and a finish before the stop
            // time is clamped to 0.
            val sinceStopMs = if (job.stopRequestedMs > 0L) {
                (finishedAt - job.stopRequestedMs).coerceAtLeast(0L)
            } else {
                0L
            }
            runCatching {
                Analytics.logEvent(
                    "asr",
                    "transcribe_service_job_done",
                    mapOf(
                        "recordId" to job.id,
                        "chars" to textLength,
                        "totalMs" to totalMs,
                        "procMs" to procMs,
                        "delaySinceStopMs" to sinceStopMs
                    )
                )
            }
            runCatching { HistoryMaintenance.onTranscriptionSucceeded(context) }
            // With empty text, the record and analytics are still updated, but nothing is
            // delivered.
            if (text.isEmpty()) return

            val threshold = InserterQueue.waitMs(job.audioMs)
            // Результат опоздал, только если известен момент остановки и задержка превысила порог
            val withinWindow = !(job.stopRequestedMs > 0L && sinceStopMs > threshold)

            val queue = InserterQueue.getOrNull()
            if (withinWindow && queue != null) {
                // accepted is true only when the queue call returns. If the call throws, the
                // exception is logged and accepted becomes false, and the method still returns
                // below without showing a notification.
                val accepted = runCatching {
                    queue(job.id, text, job.stopRequestedMs)
                    true
                }.onFailure {
                    Log.w("TranscriptionService", "vstavkaPoOcheredi threw for ${job.id}", it)
                }.getOrDefault(false)
                Analytics.logEvent(
                    "asr",
                    "transcribe_service_delivered",
                    mapOf(
                        "recordId" to job.id,
                        "mode" to "ochered_sharika",
                        "prinyato" to accepted,
                        "delaySinceStopMs" to sinceStopMs,
                        "audioMs" to job.audioMs,
                        "thresholdMs" to threshold
                    )
                )
                return
            }

            // This path is reached when the result is late, or when it is in time but no queue
            // instance exists; the reason value records which case applied.
            val reason = if (withinWindow) "no_focus_inserter" else "slow"
            // Both notifier calls share one runCatching, so if the first throws, the second is
            // skipped.
            runCatching {
                LateResultNotifier.INSTANCE.showLateResult(context, job.id, text, ResultState.POZDNIY)
                LastResultNotifier.INSTANCE.postLastResult(context, text, ResultState.POZDNIY)
            }.onFailure {
                Log.w("TranscriptionService", "Failed to show late-result notification for ${job.id}", it)
            }
            Analytics.logEvent(
                "asr",
                "transcribe_service_delivered",
                mapOf(
                    "recordId" to job.id,
                    "mode" to "late_notif",
                    "reason" to reason,
                    "delaySinceStopMs" to sinceStopMs,
                    "audioMs" to job.audioMs,
                    "thresholdMs" to threshold
                )
            )
        } catch (t: Throwable) {
            Log.e("TranscriptionService", "finalizeJobSuccess: updateRecord failed for ${job.id}", t)
        }
    }
}
