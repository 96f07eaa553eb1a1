package com.braritec.asrkb.ui.screenrecord

import android.content.Context

/**
 * Warm-up step before an upload attempt; it uploads nothing itself.
 */
class UploadSegmentFn(
    private val context: Context
) {
    suspend operator fun invoke(maxRetries: Int, attempt: Int) {
        // Only the attempt number drives the warm-up.
        VideoFinalizer.waitAndWarmUp(context, attempt)
    }
}
