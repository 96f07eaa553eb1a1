/*
 * Uploads the segment file for baseFile and index once, at attempt 0, and reports success only
 * when uploadSegment returns DOLETEL.
 */
package com.braritec.asrkb.ui.screenrecord

import asr.VideoTranscriber
import java.io.File

class UploadFilesFn(
    private val repository: VideoTranscriber,
    private val sessionId: String,
    private val baseFile: File
) {
    suspend operator fun invoke(index: Int): Boolean {
        val mediaFile = RetryPolicy.segmentFile(baseFile, index)
        return VideoFinalizer.uploadSegment(repository, sessionId, index, mediaFile, 0) == RetryPolicy.RetryDecision.DOLETEL
    }
}
