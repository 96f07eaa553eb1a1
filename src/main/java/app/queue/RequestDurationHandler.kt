/*
 * Wraps the session manager as a Long callback, so invoking it forwards the duration to
 * onRequestDuration.
 */
package app.queue

internal class RequestDurationHandler(
    private val owner: AsrSessionManager,
) : (Long) -> Unit {
    fun dispatchDuration(durationMs: Long) {
        owner.onRequestDuration(durationMs)
    }

    override fun invoke(p1: Long) {
        dispatchDuration(p1)
    }
}
