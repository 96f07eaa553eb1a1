package com.braritec.asrkb.store

import android.content.Context
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The recordings kept for history records: 16 kHz mono 16-bit WAV files under files/recordings. */
object AudioCatalog {

    /** The PCM of a recording, without its 44-byte WAV header; null when there is no readable file. */
    fun readAudio(path: String?): ByteArray? {
        if (path.isNullOrBlank()) return null
        return runCatching {
            val data = File(path).readBytes()
            // Only files of more than 44 bytes that start with RIFF lose the header; anything
            // else, such as raw PCM, comes back whole.
            if (data.size > 44 && String(data, 0, 4) == "RIFF") data.copyOfRange(44, data.size) else data
        }.onFailure { Log.w("AudioCatalog", "readAudio failed: ${it.message}") }.getOrNull()
    }

    /** Writes [pcm] as recordings/[id].wav and returns the file. */
    fun saveWav(context: Context, id: String, pcm: ByteArray): File {
        val dir = File(context.applicationContext.filesDir, "recordings").apply { mkdirs() }
        // Byte rate 16000 × 1 channel × 2 bytes = 32000, block align 2; the RIFF size is 36 +
        // data, e.g. one second of PCM (32000 bytes) gives 32036.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(16000); putInt(32000)
            putShort(2); putShort(16)
            put("data".toByteArray()); putInt(pcm.size)
        }.array()
        // A file with the same id is overwritten.
        return File(dir, "$id.wav").apply { writeBytes(header + pcm) }
    }
}
