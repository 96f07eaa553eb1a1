package com.braritec.asrkb.ui.screenrecord

import analytics.Analytics
import asr.VideoTranscriber
import kotlin.jvm.internal.Ref

/**
 * Finalize call for the recorded session. Finalizing is skipped when segments
 * failed to upload; a throwing finalize request is logged and surfaced via
 * [VideoTranscriber.TranscribeResult.TranscribeFailure]. The elapsed time is stored in [finalizeElapsedMs].
 */
internal class HttpFinalizeFn(
    private val failedSegmentIndices: List<Int>,
    private val repository: VideoTranscriber,
    private val sessionId: String,
    private val finalizeElapsedMs: Ref.LongRef,
    private val saveStartedAt: Long,
) {
    suspend operator fun invoke(): VideoTranscriber.TranscribeResult<VideoTranscriber.FinalizeResult> {
        // Any failed segment skips finalizeSession entirely and gives an error with code 0.
        return if (failedSegmentIndices.isNotEmpty()) {
            VideoTranscriber.TranscribeResult.TranscribeFailure("segments_not_uploaded: $failedSegmentIndices", 0)
        } else {
            try {
                repository.finalizeSession(sessionId)
            } catch (t: Throwable) {
                Analytics.logEvent(
                    "screenrec",
                    "finalize_http_threw",
                    mapOf("session" to sessionId, "msg" to (t.message ?: ""))
                )
                // A thrown request gives code -1, unlike the skipped case's 0.
                VideoTranscriber.TranscribeResult.TranscribeFailure("finalize threw: ${t.message}", -1)
            }
        }.also {
            // Runs on every branch. For example, a save started at 1000 and ending at 4500 stores
            // 3500 ms.
            finalizeElapsedMs.element = System.currentTimeMillis() - saveStartedAt
        }
    }
}
