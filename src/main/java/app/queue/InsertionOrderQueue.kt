package app.queue

import analytics.Analytics
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Buffers completed transcriptions and calls [onInsertWithHeld] in ascending `createdAt` order.
 *
 * Ordering policy:
 * - Each completed recording enqueues `Entry(recordId, text, createdAt, arrivedAt)`.
 * - Entry i is flushed only when:
 *   1. [isStillPending] reports that it no longer has to wait, OR
 *   2. (now - arrivedAt[i]) >= [timeoutMs] (forced flush, reported as `timedOut`)
 * - [onInsertWithHeld] receives (text, recordId, createdAt, heldMs).
 * - While entries remain after a flush, a re-check is scheduled after 500ms so timeouts are honoured.
 *
 * @param isStillPending Callback provided by caller: `(createdAt, recordId) -> Boolean`.
 *   Returns true while the entry has to keep waiting. The queue uses this to gate flush order.
 * @param timeoutMs Maximum wait before force-flush.
 */
class InsertionOrderQueue(
  private val onInsertWithHeld: (String, String, Long, Long) -> Unit,
  private val isStillPending: (Long, String) -> Boolean,
  private val timeoutMs: Long,
  private val blockingRecordProvider: (() -> Pair<String, Long>?)?,
) {
  constructor(
    onInsert: (String, String, Long) -> Unit,
    isStillPending: (Long, String) -> Boolean,
    timeoutMs: Long = 120_000L,
    blockingRecordProvider: (() -> Pair<String, Long>?)? = null,
  ) : this(
    onInsertWithHeld = { text, recordId, createdAt, _ -> onInsert(text, recordId, createdAt) },
    isStillPending = isStillPending,
    timeoutMs = timeoutMs,
    blockingRecordProvider = blockingRecordProvider,
  )

  private data class Entry(
    val recordId: String,
    val text: String,
    val createdAt: Long,
    val arrivedAt: Long,
  )

  private val pending: MutableList<Entry> = mutableListOf()
  private val lock = Any()
  /** Held by a pass from its removal to its last delivery, so two passes cannot interleave batches. */
  private val deliveryLock = Any()
  private var flushJob: Job? = null

  /**
   * Enqueue a completed transcription. The entry is inserted in `createdAt`-sorted position
   * and then [flushReady] is called.
   *
   * @param recordId  History record ID.
   * @param text      Corrected text to insert.
   * @param createdAt Creation timestamp in milliseconds; entries are ordered by it.
   * @param scope     Coroutine scope used to launch the periodic flush-check job.
   */
  fun enqueue(recordId: String, text: String, createdAt: Long, scope: CoroutineScope) {
    synchronized(lock) {
      // arrivedAt is the enqueue time, so the timeout counts from arrival rather than from
      // createdAt.
      pending.add(Entry(recordId, text, createdAt, System.currentTimeMillis()))
      // sortBy is stable, so entries with equal createdAt keep their arrival order; the list stays
      // in ascending createdAt after every add.
      pending.sortBy { it.createdAt }
    }
    try {
      Analytics.logEvent(
        "asr",
        "insertion_submit",
        mapOf("recordId" to recordId, "createdAt" to createdAt, "queueSize" to synchronized(lock) { pending.size })
      )
    } catch (_: Throwable) {}
    flushReady(scope)
  }

  /**
   * Flush all entries that are ready (no blocking earlier-pending entry and not timed out).
   * If any entries remain unflushed after this call, schedule a 500ms re-check.
   */
  private fun flushReady(scope: CoroutineScope): Unit = synchronized(deliveryLock) {
    val toFlush: MutableList<Pair<Entry, Boolean /* timedOut */>> = mutableListOf()
    synchronized(lock) {
      val now = System.currentTimeMillis()
      val it = pending.iterator()
      while (it.hasNext()) {
        val e = it.next()
        // A throwing check counts as not pending, so the entry is flushed rather than held
        // forever.
        val blockedByEarlier = try {
          isStillPending(e.createdAt, e.recordId)
        } catch (ex: Throwable) {
          Log.w("InsertionOrderQueue", "isStillPending threw, treating as no-pending", ex)
          false
        }
        // Example: arrivedAt 1000, now 121000, timeoutMs 120000 gives 120000 >= 120000, so it is
        // forced.
        val timedOut = (now - e.arrivedAt) >= timeoutMs
        // Flushing stops at the first entry that is still blocked and not timed out; entries after
        // it stay queued even if they are older than timeoutMs.
        if (!blockedByEarlier || timedOut) {
          it.remove()
          toFlush += (e to timedOut)
        } else {
          // This entry cannot be flushed and cannot be skipped — any later entry would also
          // have a higher createdAt and thus also be blocked (unless timed out). Break.
          break
        }
      }
    }

    // Callbacks run outside the lock, so a slow insert or analytics call does not hold up enqueue
    // on other threads; deliveryLock keeps another pass's batch behind this one.
    for ((e, timedOut) in toFlush) {
      val now2 = System.currentTimeMillis()
      val heldMs = now2 - e.arrivedAt
      // createdAt can be later than now, which would give a negative age; it is clamped to 0.
      val sinceCreatedMs = (now2 - e.createdAt).coerceAtLeast(0L)
      try {
        val params = mutableMapOf<String, Any?>(
          "recordId" to e.recordId,
          "heldMs" to heldMs,
          "sinceCreatedMs" to sinceCreatedMs,
          "timedOut" to timedOut,
        )
        if (timedOut) {
          try {
            // The blocker is only looked up for forced flushes.
            val blocker = blockingRecordProvider?.invoke()
            if (blocker != null) {
              params["blockingRecordId"] = blocker.first
              params["blockingAgeMs"] = blocker.second
            }
          } catch (_: Throwable) {}
        }
        Analytics.logEvent("asr", "insertion_flush", params)
      } catch (_: Throwable) {}

      // A throwing insert is logged and the remaining entries are still delivered.
      try {
        onInsertWithHeld(e.text, e.recordId, e.createdAt, heldMs)
      } catch (ex: Throwable) {
        Log.e("InsertionOrderQueue", "onInsert threw for ${e.recordId}", ex)
      }
    }

    // Re-check periodically while there are still pending entries
    val hasPending = synchronized(lock) { pending.isNotEmpty() }
    if (hasPending) {
      synchronized(lock) {
        // Cancelling first keeps at most one pending re-check; each pass reschedules while entries
        // remain.
        flushJob?.cancel()
        flushJob = scope.launch {
          delay(500L)
          flushReady(scope)
        }
      }
    }
  }

  /**
   * Force-flush all remaining pending entries immediately.
   * Entries are flushed in `createdAt` order without waiting.
   */
  fun flushAll(scope: CoroutineScope): Unit = synchronized(deliveryLock) {
    // Ignores isStillPending and the timeout, and stops the re-check loop.
    val toFlush: List<Entry>
    synchronized(lock) {
      toFlush = pending.toList()
      pending.clear()
      flushJob?.cancel()
      flushJob = null
    }
    for (e in toFlush) {
      try {
        Analytics.logEvent(
          "asr",
          "insertion_flush_force",
          mapOf("recordId" to e.recordId)
        )
      } catch (_: Throwable) {}
      try {
        onInsertWithHeld(e.text, e.recordId, e.createdAt, System.currentTimeMillis() - e.arrivedAt)
      } catch (ex: Throwable) {
        Log.e("InsertionOrderQueue", "onInsert (forced) threw for ${e.recordId}", ex)
      }
    }
  }
}
