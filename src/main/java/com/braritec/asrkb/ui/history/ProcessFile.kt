/*
 * Uploads one named segment file through the transcriber and turns a failure result into an
 * IOException, so the calling coroutine sees an upload failure as a thrown error.
 */
package com.braritec.asrkb.ui.history

import kotlinx.coroutines.CoroutineScope
import asr.VideoTranscriber
import java.io.File
import java.io.IOException

internal class ProcessFile(
    private val saver: VideoTranscriber,
    private val name: String,
    private val size: Int,
    private val file: File
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val result = saver.uploadSegment(name, size, file)
        if (result is VideoTranscriber.TranscribeResult.TranscribeFailure) throw IOException(result.message)
    }
}
