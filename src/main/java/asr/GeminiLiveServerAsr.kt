package asr

import analytics.Analytics
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * 確定待ちを最大 120 秒で打ち切り、それまでに確定しなければ WebSocket を閉じる。
 */
private const val LATE_FINAL_MAX_WAIT_MS = 120_000L
private suspend fun GeminiLiveServerAsr.lateFinalWait(elapsedMs: Long, arbiter: RaceArbiter) {
    // Waits only the rest of the 120 seconds: 30,000 ms elapsed leaves 90,000 ms, and past 120 s
    // there is no wait.
    delay((LATE_FINAL_MAX_WAIT_MS - elapsedMs).coerceAtLeast(0))
    if (!finalDeferred.isCompleted) {
        Analytics.logEvent(
            appContext, "gemini_live_server", "late_final_wait_over",
            mapOf("sessionId" to sessionId, "winner" to arbiter.currentWinner?.name)
        )
        try { webSocket?.close(1000, "reserve_won") } catch (_: Throwable) {}
    }
}

// 渡されたジョブの完了を待つ。
private suspend fun GeminiLiveServerAsr.sessionDrain(session: Job) {
    session.join()
}
