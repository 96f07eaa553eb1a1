package com.braritec.asrkb.store

import android.content.Context
import android.util.Log
import app.network.HttpClients
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File

/**
 * The client log: events, insert phases, errors and transcripts kept in a local file, posted on
 * request to the log-upload address (AsrSettings.logUploadUrl).
 */
object ClientSettings {
    private const val TAG = "ClientSettings"
    /**
     * Caps memory before init; lines past 500 are dropped, not queued.
     */
    private const val MAX_PENDING = 500

    private var logFile: File? = null
    private val pending = ArrayList<String>()

    @Synchronized
    fun init(context: Context) {
        // Later calls keep the first file, so the context passed then is not used.
        if (logFile != null) return
        val file = File(context.applicationContext.filesDir, "client_log.txt")
        logFile = file
        // Queued lines keep the time they were logged, since append added the prefix.
        pending.forEach { file.appendText(it + "\n") }
        pending.clear()
    }

    /** Lines written before [init] wait in memory and reach the file at init. */
    @Synchronized
    fun append(line: String) {
        val entry = "${System.currentTimeMillis()} $line"
        val file = logFile
        if (file == null) {
            if (pending.size < MAX_PENDING) pending.add(entry)
            return
        }
        // A failed write loses only that line; logging never throws to the caller.
        try {
            file.appendText(entry + "\n")
        } catch (t: Throwable) {
            Log.w(TAG, "log write failed", t)
        }
    }

    fun logError(category: String, stage: String, info: String?) {
        append("ERROR $category/$stage $info")
    }

    fun logPhase(
        requestId: String, phase: String, verdict: Any?, textLen: Int, readBackLen: Int,
        connActive: Boolean, verbose: Boolean, insertedLen: Int
    ) {
        append(
            "PHASE id=$requestId phase=$phase verdict=$verdict textLen=$textLen readBackLen=$readBackLen " +
                "connActive=$connActive verbose=$verbose insertedLen=$insertedLen"
        )
    }

    fun saveTranscript(text: String, target: String, delivered: Boolean, reason: String, isFinal: Boolean, isRetry: Boolean) {
        append("TRANSCRIPT target=$target delivered=$delivered reason=$reason final=$isFinal retry=$isRetry len=${text.length} $text")
    }

    /** Posts the log in the background; what the server took is removed from the file. */
    fun startUploads(context: Context) {
        upload(context, "client_log")
    }

    fun uploadVideoDebugAsync(context: Context) {
        upload(context, "video_debug")
    }

    private fun upload(context: Context, kind: String) {
        init(context)
        val url = AsrSettings(context).logUploadUrl()
        Thread {
            // Read under the same lock as append, so the body holds whole lines only.
            val body = synchronized(this) { logFile?.takeIf { it.exists() }?.readText() } ?: return@Thread
            if (body.isEmpty()) return@Thread
            try {
                val request = Request.Builder()
                    .url("$url?kind=$kind")
                    .post(body.toRequestBody("text/plain; charset=utf-8".toMediaType()))
                    .build()
                HttpClients.INSTANCE.client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        synchronized(this) {
                            val file = logFile ?: return@use
                            // Lines appended during the upload follow body and are kept; if the
                            // file no longer starts with body, nothing is removed.
                            file.writeText(file.readText().removePrefix(body))
                        }
                    }
                }
            } catch (t: Throwable) {
                Log.w(TAG, "log upload failed", t)
            }
        }.start()
    }
}
