package app.queue

import android.os.SystemClock
import android.util.Log

import analytics.Analytics

internal suspend fun onStopped(session: AsrSessionManager, enqueuedToken: Any?) {
    // Only proceed if the session is still owned by the same token; otherwise reset the state and return.
    if (enqueuedToken != null && !session.sessionState.isActiveEngine(enqueuedToken)) {
        session.sessionState.reset()
        return
    }

    // A request already ended under this token (an error before the stop) skips the Busy outcome
    // and ends early below.
    val hadRequest = enqueuedToken != null && session.sessionState.isPendingEngine(enqueuedToken)
    if (!hadRequest) session.stateHolder.set(RecognitionOutcome.Busy.instance)

    // Compute audio duration when available
    if (session.audioStartUptime > 0) {
        try {
            // A duration already set is kept. Only a zero value is computed from the start uptime.
            if (session.audioDurationMs == 0L) {
                val end = SystemClock.uptimeMillis()
                // Clamped so that a negative difference is recorded as 0.
                val dur = (end - session.audioStartUptime).coerceAtLeast(0)
                session.setAudioDuration(dur)
            }
        } catch (t: Throwable) {
            Log.w("AsrSessionManager", "Failed to compute audio duration in onStopped", t)
        } finally {
            // The start is cleared even on failure, so a later stop cannot measure from a stale
            // start.
            session.setAudioStart(0L)
        }
    }
    // Abandon audio focus in the stop callback as well
    try {
        session.abandonAudioFocusIfNeeded()
    } catch (t: Throwable) {
        Log.w("AsrSessionManager", "abandonAudioFocusIfNeeded failed in onStopped", t)
    }
    // With a live request, only the skip event is logged. The stop time and duration stay
    // unrecorded.
    if (hadRequest) {
        try {
            Analytics.logEvent(
                "asr",
                "pending_entry_skipped",
                mapOf(
                    "mgr" to session.managerLabel(),
                    "reason" to "oshibka_do_stopa",
                ),
            )
        } catch (_: Throwable) {}
        return
    }
    // Record stop timestamp and persist audio duration
    // Do not mark the stop time when a pending entry exists
    if (session.pendingTag == null) {
        session.sessionState.markStop(System.currentTimeMillis())
    }
    session.recordDuration(session.audioDurationMs)
}
