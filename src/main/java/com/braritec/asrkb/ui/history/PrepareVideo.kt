/*
 * Prepares the video at path using the activity's cache directory, then on the UI thread clears
 * the loading state and passes the result to the activity.
 */
package com.braritec.asrkb.ui.history

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import app.video.VideoPlayer

internal class PrepareVideo(
    private val path: String,
    private val activity: AsrHistoryActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Any Throwable is logged and becomes null, and showVideo still receives that null.
        val ready: VideoPlayer.PreparedVideo? = try {
            VideoPlayer.prepareDefault(VideoPlayer.INSTANCE, path, activity.cacheDir, null, 4, null)
        } catch (t: Throwable) {
            Log.e("AsrHistoryActivity", "Play video: prepare failed for " + path, t)
            null
        }
        activity.runOnUiThread {
            activity.setLoading(false)
            // Loading is cleared before this check, so it is reset even when the activity is
            // closing and nothing is shown.
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            activity.showVideo(path, ready)
        }
    }
}
