/*
 * A Long callback that forwards each received duration to the owner's onRequestDuration.
 */
package app.queue

internal class RequestDurationReceiver(private val owner: AsrSessionManager) : (Long) -> Unit {
    fun dispatchDuration(durationMs: Long) {
        owner.onRequestDuration(durationMs)
    }

    override fun invoke(p1: Long) {
        dispatchDuration(p1)
    }
}
