package asr

import android.content.Context
import android.os.SystemClock
import analytics.Analytics
import com.braritec.asrkb.store.AsrSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * One recording's recognition: the live server ([primary]) and, when there is one, a reserve
 * recogniser ([backup]) get the same audio (through [forwarder]); a [RaceArbiter] lets the first
 * final through to [listener]. No reserve recogniser is configured here, so the arbiter's gate is
 * open from the start and a server error goes straight to the listener. [onRequestDuration] gets
 * the time from the stop to the final.
 */
class ParallelAsrEngine(
    context: Context,
    scope: CoroutineScope,
    settings: AsrSettings,
    val listener: RecognitionListener,
    private val onRequestDuration: (Long) -> Unit,
) {
    val running = AtomicBoolean(false)
    /**
     * Makes stop run once; cancel sets it too, so a later stop does nothing.
     */
    val stopped = AtomicBoolean(false)
    val pcmBytes = AtomicInteger(0)
    /**
     * Written by stop, read when the final arrives. Zero means not stopped, so no duration is
     * reported.
     */
    @Volatile private var stopAt = 0L

    /**
     * Every call is delegated to listener; onFinal first reports the request duration.
     */
    private val target = object : RecognitionListener by listener {
        override fun onFinal(text: String) {
            // Example: stopped at 10 000 ms, final at 11 250 ms, so 1 250 ms is reported.
            if (stopAt > 0) onRequestDuration(SystemClock.elapsedRealtime() - stopAt)
            listener.onFinal(text)
        }
    }
    private val arbiter = RaceArbiter(target, null) { event, data -> Analytics.logEvent("asr", event, data) }

    val primary: GeminiLiveServerAsr? = GeminiLiveServerAsr(context, scope, settings, target, arbiter)
    val backup: GeminiLiveServerAsr? = null

    /** Collects the recording's audio chunks. */
    val forwarder: FlowCollector<ByteArray> = PcmForwarder(scope, this)

    fun start() {
        // Opened before the recognisers start, so nothing they report comes before it.
        arbiter.open()
        primary?.start()
        backup?.start()
        running.set(true)
    }

    fun stop() {
        // Only the first stop records the time and finishes the recognisers.
        if (!stopped.compareAndSet(false, true)) return
        stopAt = SystemClock.elapsedRealtime()
        primary?.finish()
        backup?.finish()
    }

    fun cancel() {
        // Not guarded: every call cancels again.
        stopped.set(true)
        primary?.cancel()
        backup?.cancel()
    }
}
