package com.braritec.asrkb.ui.screenrecord

import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Uploads a single video segment with the warm-up retry policy.
 * On final failure, records the error in [uploadErrorBySegment] so that
 * finalization can see which segments were not uploaded.
 */
internal suspend fun uploadSegmentWithRetry(
    service: ScreenRecordService,
    index: Int,
    sessionId: String,
    segFile: File,
    uploadErrorBySegment: ConcurrentHashMap<Int, Throwable?>
) {
    // Wait then warm-up/retry with the policy's default retry count.
    val ok = RetryPolicy.retryWithDecision(
        onRetry = { attempt -> VideoFinalizer.waitAndWarmUp(service.applicationContext, attempt) },
        onAction = { attempt ->
            VideoFinalizer.uploadSegment(service.getRepositoryOf(), sessionId, index, segFile, attempt)
        },
    )
    // Success writes nothing, so only segments that failed in this call get an entry for their
    // index.
    if (!ok) {
        // A repeat failure for the same index overwrites the earlier entry.
        Log.w("ScreenRecordService", "Upload failed seg_$index")
        // Record failure for later inspection/finalization.
        uploadErrorBySegment[index] = RuntimeException("seg_$index not uploaded")
    }
}
