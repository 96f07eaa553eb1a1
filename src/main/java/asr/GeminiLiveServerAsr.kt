package asr

import account.AccountManager
import analytics.Analytics
import android.content.Context
import app.modes.ModeCatalog
import app.network.HttpClients
import com.braritec.asrkb.store.AsrSettings
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import preset.ui.PresetViewModel
import java.util.UUID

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

/**
 * The live recogniser: one WebSocket session to the ASR server (AsrSettings.liveAsrUrl). It sends a
 * "start" message, the audio as binary frames of 16-bit PCM, then "stop"; the server answers with
 * "ready", "stage" messages, and one "final" (text) or "error" (message). With a [RaceArbiter] the
 * final goes through only if the server wins the race, and an error waits for the reserve side.
 * The start message carries the user's level, thinking, live polish and selected preset. Failures
 * are reported as reason codes (no_speech, http_<code>, net_*) that ErrorText.reasonMessage words.
 */
class GeminiLiveServerAsr(
    context: Context,
    private val scope: CoroutineScope,
    private val settings: AsrSettings,
    private val listener: RecognitionListener,
    private val arbiter: RaceArbiter? = null,
) {
    internal val appContext: Context = context.applicationContext
    internal val sessionId: String = UUID.randomUUID().toString()
    @Volatile internal var webSocket: WebSocket? = null
    internal val finalDeferred = CompletableDeferred<String>()

    /** The server's speed mode for this session. */
    var speed: String = settings.modeSpeed

    @Volatile private var rawPostStopMs = -1L
    @Volatile private var serverSpeed = ""
    @Volatile private var cancelled = false

    fun start() {
        // A token near its expiry is renewed first; that may ask the server, so not on this thread.
        runBlocking(Dispatchers.IO) { AccountManager.INSTANCE.ensureFreshToken(appContext, settings) }
        val request = Request.Builder().url(settings.liveAsrUrl()).apply {
            if (settings.accessToken.isNotBlank()) header("Authorization", "Bearer ${settings.accessToken}")
        }.build()
        val ws = HttpClients.INSTANCE.client.newWebSocket(request, SocketListener())
        webSocket = ws
        ws.send(
            JSONObject().put("type", "start").put("sessionId", sessionId).put("speed", speed)
                .put("lang", settings.language).put("sampleRate", 16000).put("channels", 1)
                .put("level", ModeCatalog.INSTANCE.resolveCurrentLevelId(settings)).put("thinking", !settings.isThinkingDisabled)
                .put("livePolish", settings.isLivePolish)
                .put("preset", PresetViewModel(settings).state.value.selectedPreset?.content.orEmpty()).toString()
        )
    }

    /** Sends audio; OkHttp queues it until the connection is open. */
    fun appendPcm(bytes: ByteArray, sampleRate: Int, channels: Int) {
        webSocket?.send(bytes.toByteString())
    }

    /** No more audio: asks for the final text, and closes the socket if it has not come in 120 s. */
    fun finish() {
        webSocket?.send(JSONObject().put("type", "stop").toString())
        scope.launch {
            if (arbiter != null) lateFinalWait(0L, arbiter)
            // join, not await: a failed session was already reported by fail(), so nothing is rethrown.
            else if (withTimeoutOrNull(LATE_FINAL_MAX_WAIT_MS) { finalDeferred.join() } == null) fail("timeout_final")
        }
    }

    /** Drops the session without a result or an error. */
    fun cancel() {
        cancelled = true
        webSocket?.cancel()
        finalDeferred.cancel()
    }

    /** A whole recording: sends it, calls [onSent] once all is sent, and returns when the session is over. */
    suspend fun recognizePcm(pcm: ByteArray, onSent: (() -> Unit)? = null) {
        start()
        var offset = 0
        while (offset < pcm.size) {
            val end = minOf(pcm.size, offset + CHUNK_BYTES)
            appendPcm(pcm.copyOfRange(offset, end), 16000, 1)
            offset = end
        }
        finish()
        onSent?.invoke()
        sessionDrain(scope.launch { runCatching { finalDeferred.await() } })
    }

    fun lastRawPostStopMs(): Long = rawPostStopMs

    fun lastSpeed(): String = serverSpeed

    private fun fail(message: String) {
        if (cancelled || finalDeferred.isCompleted) return
        finalDeferred.completeExceptionally(IllegalStateException(message))
        webSocket?.close(1000, "error")
        if (arbiter == null) listener.onError(message) else scope.launch { arbiter.awaitReserveAndFail(message) }
    }

    private inner class SocketListener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            if (cancelled) return
            val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (msg.optString("type")) {
                "ready" -> listener.onReady()
                "stage" -> listener.onStage(msg.optString("stage"), mapOf("sessionId" to sessionId))
                "final" -> {
                    val t = msg.optString("text")
                    rawPostStopMs = msg.optLong("rawPostStopMs", -1L)
                    serverSpeed = msg.optString("speed", speed)
                    if (!finalDeferred.complete(t)) return
                    webSocket.close(1000, "done")
                    if (arbiter == null || arbiter.claimServer()) listener.onFinal(t)
                    listener.onEnd()
                }
                "error" -> fail(msg.optString("message", "server_error"))
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            fail(if (response != null) "http_${response.code}" else ErrorText.describe(t))
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            fail("closed_$code")
        }
    }

    private companion object {
        /** 100 ms of 16 kHz mono 16-bit audio. */
        const val CHUNK_BYTES = 3200
    }
}
