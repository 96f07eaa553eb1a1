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
 * - [failRecord]: mark a history record as FAILED, call [posle][failRecord], and optionally enqueue for retry.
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
   * Returns true when [tekst] is eligible for the retry queue
   * (delegates to [TranscriptionDiagnostics.isRetryable]).
   */
  fun canSendText(tekst: String): Boolean = TranscriptionDiagnostics.isRetryable(context, tekst)

  /**
   * Enqueue [tekst] for background retry if it is eligible.
   * Does nothing when [tekst] is not eligible.
   * All exceptions are caught and logged.
   */
  fun postForRetry(recordId: String, tekst: String) {
    try {
      // Ineligible text is dropped without a log entry.
      if (canSendText(tekst)) {
        TranscriptionDiagnostics.recordFailure(context, recordId, tekst)
      }
    } catch (t: Throwable) {
      Log.w("IshodZapisiShara", "postavitVDoretray failed for $recordId", t)
    }
  }

  /**
   * Launch [deystvie] inside [scope] (on [dispatcher]) after awaiting the active job for [recordId].
   */
  fun launchRecordAction(recordId: String, deystvie: suspend () -> Unit): Job =
    scope.launch(dispatcher) {
      // Serialises the action after the record's running job, so it sees that job's final store
      // state.
      awaitRecord(recordId)
      deystvie()
    }

  /**
   * For each recordId in [ids], wait for any active job, then mark the record as FAILED
   * if it is still PROCESSING. Records closed this way are also queued for retry with [tekst]
   * via [TranscriptionDiagnostics.recordFailure].
   */
  fun closeInterruptedRecords(
    ids: List<String>,
    tekst: String,
    naScope: CoroutineScope,
    diagLog: (AsrHistoryStore.AsrHistoryRecord, String) -> String,
  ): Job = naScope.launch(dispatcher) {
    for (id in ids) {
      awaitRecord(id)
      // Set inside the update lambda so that only records that were still PROCESSING are queued
      // for retry.
      var imeetsya = false
      try {
        AsrHistoryStore(context).updateRecord(id) { old ->
          if (old.status != TranscriptionStatus.PROCESSING) {
            old
          } else {
            imeetsya = true
            old.copy(
              status = TranscriptionStatus.FAILED,
              posleZamen = tekst.take(500),
              updatedAt = System.currentTimeMillis(),
              diagnosticLog = diagLog(old, tekst),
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
      if (imeetsya) {
        try {
          TranscriptionDiagnostics.recordFailure(context, id, tekst)
        } catch (t: Throwable) {
          Log.w("IshodZapisiShara", "zakrytPrervannye: doretray failed for $id", t)
        }
      }
    }
  }

  /**
   * Mark a single record as FAILED with the given [tekst].
   *
   * @param fon        Flag reported in the failure log.
   * @param dopolnit   If true, also pass [tekst] to [postForRetry].
   * @param diagLog    Lambda that produces the record's diagLog for the failure.
   * @param posle      Optional callback invoked after the store is updated.
   */
  fun failRecord(
    recordId: String,
    tekst: String,
    fon: Boolean,
    dopolnit: Boolean = true,
    diagLog: (AsrHistoryStore.AsrHistoryRecord, String) -> String,
    posle: () -> Unit = {},
  ): Job = launchRecordAction(recordId) {
    // One timestamp is taken before the update and used as updatedAt.
    val ts = System.currentTimeMillis()
    try {
      // Unlike closeInterruptedRecords, this sets FAILED whatever the current status is.
      AsrHistoryStore(context).updateRecord(recordId) { old ->
        old.copy(
          status = TranscriptionStatus.FAILED,
          posleZamen = tekst.take(500),
          updatedAt = ts,
          diagnosticLog = diagLog(old, tekst),
          problemFlags = (old.problemFlags.orEmpty()
            .split(',')
            .filter { it.isNotBlank() } + "failed")
            .distinct()
            .joinToString(","),
        )
      }
    } catch (t: Throwable) {
      Log.e("IshodZapisiShara", "zakrytProvalom: updateRecord failed for $recordId (fon=$fon)", t)
      // When the store update fails, posle and the retry are both skipped.
      return@launchRecordAction
    }
    // Exceptions from posle are ignored so the retry still runs.
    try { posle() } catch (_: Throwable) {}
    if (dopolnit) {
      postForRetry(recordId, tekst)
    }
  }

  /**
   * Create a LAZY coroutine, register it in [activeJobs], then start it.
   * The job removes itself from [activeJobs] on completion (via [invokeOnCompletion]).
   */
  fun startJob(recordId: String, zapis: suspend () -> Unit): Job {
    // Use LAZY so we can register the job in activeJobs BEFORE it starts running
    val job = scope.launch(dispatcher, start = CoroutineStart.LAZY) {
      zapis()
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
