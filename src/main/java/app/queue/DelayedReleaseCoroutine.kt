/*
 * Waits delayMs, then flushes pending session work unless the session is idle.
 */
package app.queue

import kotlinx.coroutines.delay

internal suspend fun delayedRelease(session: AsrSessionManager,delayMs: Long, releaseMs: Long) {
    delay(delayMs)
    if (!session.isIdle()) {
        session.flushPending()
    }
}
