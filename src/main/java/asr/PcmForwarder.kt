/*
 * Forwards each collected PCM chunk to the engine: it reports the chunk's amplitude, adds its size
 * to a byte counter, and then appends it to the primary and backup recognizers when they exist.
 * Each step catches and logs its own failure, so one failing step does not skip the later ones.
 */
package asr

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive

/** 透傳 PCM 到 primary 與 backup（若存在） */
internal class PcmForwarder(
    private val scope: CoroutineScope,
    private val engine: ParallelAsrEngine,
) : FlowCollector<ByteArray> {
    /** 透傳音訊至雙路並回報振幅 */
    override suspend fun emit(bytes: ByteArray) {
        // When the scope is cancelled, the engine is not running, or it is stopped, the chunk is
        // dropped before anything is counted or reported.
        if (!scope.isActive) return
        if (!engine.running.get()) return
        if (engine.stopped.get()) return
        engine.runCatching {
            engine.listener.onAmplitude(AudioLevels.level(bytes))
        }.onFailure { Log.w("ParallelAsrEngine", "notify amplitude failed", it) }
        // The bytes are counted before forwarding, so the total includes chunks that appendPcm
        // rejects.
        engine.pcmBytes.addAndGet(bytes.size)
        // primary（可用則送）
        engine.runCatching {
            engine.primary?.appendPcm(bytes, 16000, 1)
        }.onFailure { Log.w("ParallelAsrEngine", "primary appendPcm failed", it) }
        // backup（可用則送）
        engine.runCatching {
            engine.backup?.appendPcm(bytes, 16000, 1)
        }.onFailure { Log.w("ParallelAsrEngine", "backup appendPcm failed", it) }
    }
}
