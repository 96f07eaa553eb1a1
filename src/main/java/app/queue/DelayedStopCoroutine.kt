/*
 * Waits delayMs, then flushes pending session work if not idle.
 */
package app.queue

import kotlinx.coroutines.delay

internal suspend fun delayedStop(session: AsrSessionManager,delayMs: Long, tag: String) {
    delay(delayMs)
    if (!session.isIdle()) {
        session.flushPending()
    }
}
