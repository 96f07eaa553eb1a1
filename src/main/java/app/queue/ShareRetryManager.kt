package app.queue

import android.content.Context
import android.util.Log
import com.braritec.asrkb.store.AsrHistoryStore
import com.braritec.asrkb.store.AsrHistoryStore.TranscriptionStatus
import com.braritec.asrkb.transcribe.TranscriptionDiagnostics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

/**
 * Orchestrates background transcription jobs and failure/retry bookkeeping.
 *
 * Responsibilities:
 * - Track active per-record jobs ([activeJobs]) and expose [awaitRecord] so callers can wait
 *   for a specific job to finish before acting.
 * - [postForRetry]: enqueue a failed recording into [TranscriptionDiagnostics] retry queue when
 *   the text is eligible.
 * - [failRecord]: mark a history record as FAILED, call [afterUpdate][failRecord], and optionally enqueue for retry.
 * - [closeInterruptedRecords]: convert the given records that are still PROCESSING into FAILED
 *   and enqueue them for retry.
 * - [launchRecordAction]: wrap a background action as `scope.launch { awaitRecord(id); action() }`.
 * - [startJob]: launch and register a per-record job in [activeJobs].
 */
class ShareRetryManager(
  private val context: Context,
  private val scope: CoroutineScope,
  private val dispatcher: CoroutineContext,
) {
  /** Actively running per-record jobs keyed by recordId. */
  val activeJobs = ConcurrentHashMap<String, Job>()

  /**
   * Suspends until the job registered for [recordId] finishes (if any).
   * No-op if no active job exists.
   */
  suspend fun awaitRecord(recordId: String) {
    // Returns at once when nothing is registered; join also returns when the job failed or was
    // cancelled.
    activeJobs[recordId]?.join()
  }

  /**
   * Returns true when [message] is eligible for the retry queue
   * (delegates to [TranscriptionDiagnostics.isRetryable]).
   */
  fun canSendText(message: String): Boolean = TranscriptionDiagnostics.isRetryable(context, message)

  /**
   * Enqueue [message] for background retry if it is eligible.
   * Does nothing when [message] is not eligible.
   * All exceptions are caught and logged.
   */
  fun postForRetry(recordId: String, message: String) {
    try {
      // Ineligible text is dropped without a log entry.
      if (canSendText(message)) {
        TranscriptionDiagnostics.recordFailure(context, recordId, message)
      }
    } catch (t: Throwable) {
      Log.w("IshodZapisiShara", "postavitVDoretray failed for $recordId", t)
    }
  }

  /**
   * Launch [action] inside [scope] (on [dispatcher]) after awaiting the active job for [recordId].
   */
  fun launchRecordAction(recordId: String, action: suspend () -> Unit): Job =
    scope.launch(dispatcher) {
      // Serialises the action after the record's running job, so it sees that job's final store
      // state.
      awaitRecord(recordId)
      action()
    }

  /**
   * For each recordId in [ids], wait for any active job, then mark the record as FAILED
   * if it is still PROCESSING. Records closed this way are also queued for retry with [message]
   * via [TranscriptionDiagnostics.recordFailure].
   */
  fun closeInterruptedRecords(
    ids: List<String>,
    message: String,
    launchScope: CoroutineScope,
    diagLog: (AsrHistoryStore.AsrHistoryRecord, String) -> String,
  ): Job = launchScope.launch(dispatcher) {
    for (id in ids) {
      awaitRecord(id)
      // Set inside the update lambda so that only records that were still PROCESSING are queued
      // for retry.
      var closed = false
      try {
        AsrHistoryStore(context).updateRecord(id) { old ->
          if (old.status != TranscriptionStatus.PROCESSING) {
            old
          } else {
            closed = true
            old.copy(
              status = TranscriptionStatus.FAILED,
              posleZamen = message.take(500),
              updatedAt = System.currentTimeMillis(),
              diagnosticLog = diagLog(old, message),
              problemFlags = (old.problemFlags.orEmpty()
                .split(',')
                .filter { it.isNotBlank() } + "failed")
                .distinct()
                .joinToString(","),
            )
          }
        }
      } catch (t: Throwable) {
        Log.e("IshodZapisiShara", "zakrytPrervannye: updateRecord failed for $id", t)
        // A failed update skips the retry for this id, but the remaining ids are still processed.
        continue
      }
      if (closed) {
        try {
          TranscriptionDiagnostics.recordFailure(context, id, message)
        } catch (t: Throwable) {
          Log.w("IshodZapisiShara", "zakrytPrervannye: doretray failed for $id", t)
        }
      }
    }
  }

  /**
   * Mark a single record as FAILED with the given [message].
   *
   * @param background Flag reported in the failure log.
   * @param enqueueRetry If true, also pass [message] to [postForRetry].
   * @param diagLog Lambda that produces the record's diagLog for the failure.
   * @param afterUpdate Optional callback invoked after the store is updated.
   */
  fun failRecord(
    recordId: String,
    message: String,
    background: Boolean,
    enqueueRetry: Boolean = true,
    diagLog: (AsrHistoryStore.AsrHistoryRecord, String) -> String,
    afterUpdate: () -> Unit = {},
  ): Job = launchRecordAction(recordId) {
    // One timestamp is taken before the update and used as updatedAt.
    val ts = System.currentTimeMillis()
    try {
      // Unlike closeInterruptedRecords, this sets FAILED whatever the current status is.
      AsrHistoryStore(context).updateRecord(recordId) { old ->
        old.copy(
          status = TranscriptionStatus.FAILED,
          posleZamen = message.take(500),
          updatedAt = ts,
          diagnosticLog = diagLog(old, message),
          problemFlags = (old.problemFlags.orEmpty()
            .split(',')
            .filter { it.isNotBlank() } + "failed")
            .distinct()
            .joinToString(","),
        )
      }
    } catch (t: Throwable) {
      Log.e("IshodZapisiShara", "zakrytProvalom: updateRecord failed for $recordId (fon=$background)", t)
      // When the store update fails, afterUpdate and the retry are both skipped.
      return@launchRecordAction
    }
    // Exceptions from afterUpdate are ignored so the retry still runs.
    try { afterUpdate() } catch (_: Throwable) {}
    if (enqueueRetry) {
      postForRetry(recordId, message)
    }
  }

  /**
   * Create a LAZY coroutine, register it in [activeJobs], then start it.
   * The job removes itself from [activeJobs] on completion (via [invokeOnCompletion]).
   */
  fun startJob(recordId: String, block: suspend () -> Unit): Job {
    // Use LAZY so we can register the job in activeJobs BEFORE it starts running
    val job = scope.launch(dispatcher, start = CoroutineStart.LAZY) {
      block()
    }
    // Registered before start, so an awaitRecord that begins right away already finds this job.
    activeJobs[recordId] = job
    // The two-argument remove drops the mapping only if it still points to this job, so a newer
    // job for the same recordId stays registered.
    job.invokeOnCompletion { activeJobs.remove(recordId, job) }
    job.start()
    return job
  }
}
