/*
 * One atomic winner field decides the race. The reserve side claims it through sink.onFinal or
 * awaitReserveAndFail, and the server side claims it through claimServer. Every claim is a
 * compare-and-set from null, so at most one side ever wins. The forwarding methods and the timeout
 * listener read the same field to decide what reaches target. The server's error path waits on the
 * gate, so open() must be called before a held reserve error can be delivered.
 */
package asr

import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.atomic.AtomicReference

/**
 * サーバー側と reserve 側の認識結果を調停する「第三の listener」。
 *
 * 最初に確定した側だけを target（本物のコールバック）に通し、勝者確定後は反対側の
 * onFinal/onError を落とす。勝者が決まるまでは reserve 側の onStage/onEnd/onAmplitude を
 * target に転送する。サーバーが勝ったら onServerWon を呼ぶ。
 *
 * reserve 側の onError はすぐには転送せずメッセージを保持し、awaitReserveAndFail で
 * ゲートが開いた後もまだ勝者がいなければ target.onError に渡す（保持したエラーを優先）。
 */
class RaceArbiter(
    private val target: RecognitionListener,
    private val onTimeout: ((Long) -> Unit)?,
    private val log: (String, Map<String, Any?>) -> Unit,
) {
    enum class Winner { SERVER, RESERVE }

    /**
     * Set once and never reset, so one RaceArbiter serves a single race.
     */
    private val winner = AtomicReference<Winner?>(null)

    // open() で開く待機ゲート。
    private val gate = CompletableDeferred<Unit>()

    /**
     * Only the latest reserve error is kept, and awaitReserveAndFail prefers it over the server's
     * message.
     */
    @Volatile private var reserveErrorMessage: String? = null

    /**
     * Read inside claimServer, and only on the winning claim.
     */
    @Volatile private var onServerWon: (() -> Unit)? = null

    val currentWinner: Winner?
        get() = winner.get()

    // サーバーが勝っていないときだけ onTimeout に転送する。
    val timeoutListener: (Long) -> Unit = { ms -> if (winner.get() != Winner.SERVER) onTimeout?.invoke(ms) }

    val sink: RecognitionListener = object : RecognitionListener {
        override fun onAmplitude(level: Float) { if (winner.get() == null) target.onAmplitude(level) }
        override fun onStage(stage: String, data: Map<String, Any>) { if (winner.get() == null) target.onStage(stage, data) }
        override fun onFinal(text: String) {
            // Fails if the server already won; the reserve final is then dropped and only logged.
            if (winner.compareAndSet(null, Winner.RESERVE)) {
                log("race_reserve_won", mapOf("chars" to text.length)); target.onFinal(text)
            } else log("reserve_result_ignored", mapOf("kind" to "final", "chars" to text.length))
        }
        override fun onError(message: String) {
            if (winner.get() == Winner.SERVER) { log("reserve_result_ignored", mapOf("kind" to "error")); return }
            reserveErrorMessage = message
            log("reserve_error_held", mapOf("message" to message.take(80)))
        }
        override fun onEnd() { if (winner.get() == null) target.onEnd() }
    }

    fun open() {
        gate.complete(Unit)
    }

    // ゲートが開くのを待ち、まだ勝者がいなければ reserve 勝ちとしてエラーを target に渡す。
    suspend fun awaitReserveAndFail(fallbackMessage: String) {
        gate.await()
        // A final from either side already decided the race, so the server's error is dropped.
        if (winner.get() != null) return
        val msg = reserveErrorMessage ?: fallbackMessage
        // Checked again because the other side may claim between the read above and this point.
        if (winner.compareAndSet(null, Winner.RESERVE)) {
            log("race_both_failed", mapOf("reserveError" to (reserveErrorMessage != null)))
            target.onError(msg)
        }
    }

    fun claimServer(): Boolean {
        // Returns true only for the first claim; the callback's exceptions are swallowed so the
        // caller still delivers the server's final.
        if (winner.compareAndSet(null, Winner.SERVER)) {
            log("race_server_won", emptyMap<String, Any?>())
            try { onServerWon?.invoke() } catch (_: Throwable) {}
            return true
        }
        log("late_final_ignored", mapOf("winner" to winner.get()?.name))
        return false
    }

    fun setOnServerWon(callback: (() -> Unit)?) {
        onServerWon = callback
    }

    companion object {
        fun andNot(condition: Boolean, exclusion: Boolean): Boolean = condition && !exclusion
    }
}
