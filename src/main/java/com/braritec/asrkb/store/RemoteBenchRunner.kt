/*
 * Replays stored recordings through GeminiLiveServerAsr and builds a JSON latency report.
 * buildReport looks up each requested history record, turns its audio file into raw PCM with
 * readPcm, and calls runBench once per mode and attempt, one run at a time. Each run makes a fresh
 * recognizer whose BenchCallback fills a BenchResult and completes the deferred that runBench
 * waits on. Per-run rows are wrapped with device and network labels.
 */
package com.braritec.asrkb.store

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import asr.GeminiLiveServerAsr
import asr.RecognitionListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

object RemoteBenchRunner {

  /**
   * Holds one run's outcome: -1 in a timing field means nothing was measured, and an empty error
   * means none was recorded.
   */
  private class BenchResult {
    var text: String = ""
    var error: String = ""
    var phonePostStopMs: Long = -1L
    var serverRawPostStopMs: Long = -1L
    var serverSpeed: String = ""
  }

  private class BenchCallback(
    private val result: BenchResult,
    private val startNanos: AtomicLong,
    private val done: CompletableDeferred<Unit>
  ) : RecognitionListener.Callback {
    override fun onFinal(text: String) {
      result.text = text
      // startNanos stays 0 until recognizePcm calls its callback, so a final arriving before then
      // leaves phonePostStopMs at -1 for runBench's fallback.
      if (startNanos.get() > 0) {
        result.phonePostStopMs =
          TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos.get())
      }
      // Completing an already completed deferred has no effect, so only the first of onFinal or
      // onError ends the wait in runBench.
      done.complete(Unit)
    }

    override fun onError(message: String) {
      result.error = message.take(180)
      done.complete(Unit)
    }
  }

  private fun readPcm(path: String): ByteArray? {
    return runCatching {
      val data = File(path).readBytes()
      // Data that starts with "RIFF" and is longer than 44 bytes loses its first 44 bytes;
      // anything else is returned whole, and a read failure is logged and gives null.
      if (data.size > 44 && String(data, 0, 4) == "RIFF") data.copyOfRange(44, data.size) else data
    }.onFailure { Log.w("RemoteBench", "readPcm failed: ${it.message}") }.getOrNull()
  }

  private suspend fun runBench(
    context: Context,
    settings: AsrSettings,
    scope: CoroutineScope,
    pcm: ByteArray,
    speed: String
  ): BenchResult {
    val r = BenchResult()
    val done = CompletableDeferred<Unit>()
    val startNanos = AtomicLong(0)
    val asr = GeminiLiveServerAsr(context, scope, settings, BenchCallback(r, startNanos, done))
    asr.speed = speed
    try {
      val t0 = System.nanoTime()
      withTimeoutOrNull(200_000) {
        withContext(Dispatchers.Default) {
          val started = System.nanoTime()
          asr.recognizePcm(pcm) { startNanos.set(System.nanoTime()) }
          // Returning a non-null value lets the elvis below tell a finished call from a timeout,
          // which gives null.
          started
        }
      }
        ?: run { r.error = "bench_timeout"; return r }
      // 等 onFinal 回调完成 (or onError: the session can end before the listener is told)
      withTimeoutOrNull(200_000) { done.await() }
      // Fallback timing from t0 to the end of the wait for the final, used only when no error
      // occurred and onFinal did not set a value.
      if (r.error.isBlank() && r.phonePostStopMs < 0) {
        r.phonePostStopMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0)
      }
      // Read after the wait whatever its outcome; these figures come from the recognizer itself,
      // not from the callback.
      r.serverRawPostStopMs = asr.lastRawPostStopMs()
      r.serverSpeed = asr.lastSpeed()
    } catch (t: Throwable) {
      Log.w("RemoteBench", "bench run failed", t)
      // An error that onError already set is kept rather than replaced by the exception name.
      if (r.error.isBlank()) r.error = "exception:${t.javaClass.simpleName}"
    }
    return r
  }

  suspend fun buildReport(
    context: Context,
    settings: AsrSettings,
    scope: CoroutineScope,
    store: AsrHistoryStore,
    ids: List<String>,
    modes: List<String>,
    repeat: Int
  ): JSONObject {
    // If the store holds an id more than once, associateBy keeps the last record.
    val all = store.listAll().associateBy { it.id }
    val arr = JSONArray()
    for (id in ids) {
      val rec = all[id]
      if (rec == null || rec.audioFilePath.isNullOrBlank()) {
        arr.put(JSONObject().apply { put("id", id); put("error", "record_or_audio_missing") })
        continue
      }
      val pcm = readPcm(rec.audioFilePath)
      if (pcm == null || pcm.isEmpty()) {
        arr.put(JSONObject().apply { put("id", id); put("error", "audio_unreadable") })
        continue
      }
      // Integer division, e.g. 64,000 bytes gives 2000 ms.
      val audioMs = (pcm.size / 32L)  // 32 bytes per ms of audio
      for (mode in modes) {
        // Clamps attempts, e.g. 0 becomes 1 and 9 becomes 5; with 2 modes and repeat 3, a readable
        // record adds 6 rows.
        val n = repeat.coerceIn(1, 5)
        for (i in 0 until n) {
          val r = runBench(context, settings, scope, pcm, mode)
          arr.put(JSONObject().apply {
            put("id", id)
            put("mode", mode)
            put("attempt", i + 1)
            put("audioMs", audioMs)
            put("phonePostStopMs", r.phonePostStopMs)
            put("serverRawPostStopMs", r.serverRawPostStopMs)
            put("serverSpeed", r.serverSpeed)
            put("chars", r.text.length)
            put("text", r.text)
            put("error", r.error)
          })
        }
      }
    }
    val root = JSONObject()
    root.put("updated_at", DebugTimestamps.timestampNowForDebug())
    root.put("device", Build.MODEL)
    root.put("app_version", "3.686")
    root.put("net", NetworkTypeProvider.getNetworkType(context))
    root.put("results", arr)
    return root
  }

  /** 轻量网络类型探测（WiFi/蜂窝），仅用于报告标注。 */
  private object NetworkTypeProvider {
    fun getNetworkType(context: Context): String {
      return runCatching {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // A missing service or no active network gives "none", and any exception gives "unknown".
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork) ?: return@runCatching "none"
        when {
          // Wi-Fi is tested first, so a network with both transports reports "wifi".
          caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
          caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
          else -> "other"
        }
      }.getOrDefault("unknown")
    }
  }
}
