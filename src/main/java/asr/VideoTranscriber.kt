/*
 * Talks to an HTTP transcription service in three calls: createSession obtains a session id,
 * uploadSegment posts numbered MP4 files under that id, and finalizeSession asks for the
 * transcript text. The id that createSession returns is the one the caller passes to the other
 * two. Each call runs on the IO dispatcher and sends a Bearer header only when the current token
 * passes validateToken. Results come back as TranscribeResult values rather than thrown
 * exceptions, so callers branch on success or failure.
 */
package asr

import account.AccountManager
import android.content.Context
import android.util.Log
import asr.VideoTranscriber.TranscribeResult.TranscribeFailure
import asr.VideoTranscriber.TranscribeResult.TranscribeSuccess
import com.braritec.asrkb.store.AsrSettings
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class VideoTranscriber(
    private val baseUrl: String,
    private val tokenProvider: () -> String?
) {
    companion object {
        /**
         * A token matches only when it has three non-empty runs of letters, digits, '_' or '-'
         * joined by exactly two dots, with no '=' padding: "a.b.c" passes, while "a.b" and "a..c"
         * fail.
         */
        private val JWT_PATTERN = Regex("^[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+$")

        /**
         * A null or whitespace-only token trims to an empty string, fails the pattern and returns
         * null. " x.y.z " comes back as "x.y.z".
         */
        fun validateToken(token: String?): String? {
            val t = token?.trim().orEmpty()
            return t.takeIf { JWT_PATTERN.matches(it) }
        }

        fun tokenProvider(context: Context): () -> String? {
            // Use a lazy-initialized AsrSettings instance to fetch the latest JWT at call time
            val store = lazy { AsrSettings(context.applicationContext) }
            // The settings store is built on the first call, and the token is read on every call,
            // so a token changed later is picked up; one near its expiry is renewed first (a
            // refresh the server refuses signs out).
            return { store.value.also { AccountManager.INSTANCE.ensureFreshToken(context.applicationContext, it) }.accessToken }
        }

        /**
         * When no baseUrl is given, it is read from a separate AsrSettings built here, not from
         * the one the token provider creates lazily.
         */
        fun create(context: Context, baseUrl: String = AsrSettings(context.applicationContext).videoUploadBaseUrl()): VideoTranscriber {
            return VideoTranscriber(baseUrl, tokenProvider(context))
        }
    }

    /**
     * Because T is covariant, TranscribeFailure (a TranscribeResult<Nothing>) can be returned
     * wherever any TranscribeResult<T> is expected.
     */
    sealed class TranscribeResult<out T> {
        data class TranscribeSuccess<T>(val value: T) : TranscribeResult<T>() {
            override fun toString(): String = "Success(value=$value)"
        }

        /**
         * httpCode 0 and an empty serverError mark failures that did not come from a non-2xx
         * response: local checks, empty fields in a 2xx body, or caught exceptions.
         */
        data class TranscribeFailure(val message: String, val httpCode: Int = 0, val serverError: String = "") : TranscribeResult<Nothing>() {
            override fun toString(): String = "Error(message=$message, httpCode=$httpCode, serverError=$serverError)"
        }
    }

    /**
     * This client is used for session creation and segment upload; callTimeout caps each whole
     * call at 300 s, including the upload.
     */
    private val client = OkHttpClient.Builder()
        .callTimeout(300, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .connectTimeout(20, TimeUnit.SECONDS)
        .build()

    // finalize 使用更长的超时。
    private val longClient = OkHttpClient.Builder()
        .callTimeout(900, TimeUnit.SECONDS)
        .readTimeout(900, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .connectTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * For example, op "upload", code 413 and body B give the message "upload HTTP 413: B".
     */
    private fun buildError(op: String, code: Int, serverMsg: String): TranscribeFailure {
        val errorField = SttFailure.Companion(null).extractErrorField(serverMsg)
        // The failure message keeps the raw server body; the serverError field carries the
        // server's "error" code, which SttFailure.fromHttpError matches.
        return TranscribeFailure("$op HTTP $code: $serverMsg", code, errorField)
    }

    private fun buildUrl(path: String): String {
        return baseUrl.trimEnd('/') + path
    }

    private fun addAuthHeader(builder: Request.Builder): Request.Builder {
        // If the provider throws or returns a token that fails validation, the request is still
        // built and sent, just without an Authorization header.
        runCatching { validateToken(tokenProvider.invoke()) }.getOrNull()?.let {
            builder.header("Authorization", "Bearer $it")
        }
        return builder
    }

    /**
     * Posts an empty JSON body. A non-2xx reply goes through buildError, and a 2xx reply without a
     * non-blank "session" string becomes a failure.
     */
    suspend fun createSession(): TranscribeResult<String> = withContext(Dispatchers.IO) {
        try {
            val req = addAuthHeader(Request.Builder()
                .url(buildUrl("/v2/session"))
                .post("".toRequestBody("application/json".toMediaType())))
                .build()
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    return@withContext buildError("session", resp.code, body)
                }
                // JSONObject throws on a body that is not a JSON object; the catch below turns
                // that into a failure.
                val obj = JSONObject(body)
                val sid = obj.optString("session", "")
                if (sid.isBlank()) TranscribeFailure("empty session id") else TranscribeSuccess(sid)
            }
        } catch (t: Throwable) {
            Log.e("CloudRunVideoUploader", "createSession failed", t)
            // Network errors, timeouts and parse errors all end here; the message may be empty
            // when the throwable has none.
            TranscribeFailure(t.localizedMessage ?: "")
        }
    }

    data class SegmentUpload(val seg: Int, val bytes: Int, val uploadMs: Long) {
        override fun toString(): String = "UploadResult(seg=$seg, bytes=$bytes, uploadMs=$uploadMs)"
    }

    data class FinalizeResult(val text: String, val chars: Int, val timings: Map<String, Any?>)

    suspend fun uploadSegment(session: String, seg: Int, file: File): TranscribeResult<SegmentUpload> = withContext(Dispatchers.IO) {
        try {
            // A missing or zero-length file fails before any request is made.
            if (!file.exists() || file.length() == 0L) return@withContext TranscribeFailure("segment file missing or empty: ${file.absolutePath}")
            val mediaType = "video/mp4".toMediaType()
            val req = addAuthHeader(Request.Builder()
                .url(buildUrl("/v2/upload?session=$session&seg=$seg"))
                .post(file.asRequestBody(mediaType)))
                .build()
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) return@withContext buildError("upload", resp.code, body)
                val obj = JSONObject(body)
                // Missing response fields fall back to the requested seg number, 0 bytes and 0 ms.
                TranscribeSuccess(SegmentUpload(
                    obj.optInt("seg", seg),
                    obj.optInt("bytes", 0),
                    obj.optLong("upload_ms", 0L)
                ))
            }
        } catch (t: Throwable) {
            Log.e("CloudRunVideoUploader", "uploadSegment($seg) failed", t)
            TranscribeFailure(t.localizedMessage ?: "")
        }
    }

    suspend fun finalizeSession(session: String): TranscribeResult<FinalizeResult> = withContext(Dispatchers.IO) {
        try {
            val req = addAuthHeader(Request.Builder()
                .url(buildUrl("/v2/finalize?session=$session"))
                .post("{}".toRequestBody("application/json".toMediaType())))
                .build()
            // Uses the 900 s client, since finalizing can take far longer than an upload.
            longClient.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) return@withContext buildError("finalize", resp.code, body)
                val obj = JSONObject(body)
                val text = obj.optString("text", "")
                // When the server omits "chars", the count defaults to the text length.
                val chars = obj.optInt("chars", text.length)
                val timings = obj.optJSONObject("timings")?.let { tj ->
                    val map = mutableMapOf<String, Any?>()
                    // Values are copied as JSONObject.get returns them, so nested objects stay
                    // JSON types and JSON nulls stay JSONObject.NULL.
                    tj.keys().forEach { k ->
                        map[k] = tj.get(k)
                    }
                    map
                } ?: emptyMap()
                // A 2xx reply with blank text is still reported as a failure.
                if (text.isBlank()) TranscribeFailure("empty transcription text") else TranscribeSuccess(FinalizeResult(text, chars, timings))
            }
        } catch (t: Throwable) {
            Log.e("CloudRunVideoUploader", "finalize failed", t)
            TranscribeFailure(t.localizedMessage ?: "")
        }
    }
}
