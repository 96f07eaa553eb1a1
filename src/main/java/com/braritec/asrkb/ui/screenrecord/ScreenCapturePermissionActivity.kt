/*
 * Gets the user's screen-capture consent and passes the granted result to ScreenRecordService.
 * Callers use start, which must pass the shared tap guard in ScreenRecordService.sessionState
 * before it launches this activity as a new, unanimated task kept out of recents. onCreate either
 * stops a busy session or launches the system capture prompt through an activity-result launcher.
 * handleResult then releases the guard, starts recording on success and finishes.
 */
package com.braritec.asrkb.ui.screenrecord

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts

class ScreenCapturePermissionActivity : ComponentActivity() {

    companion object {
        private const val TAG = "ScreenCapturePermAct"

        /**
         * The tap guard taken here is released by resetTapTime in handleResult and in onCreate's
         * busy and failure branches.
         */
        fun start(context: Context) {
            // Tap-spam guard: check BEFORE launching to ensure only one permission prompt regardless of concurrent taps.
            if (!ScreenRecordService.sessionState.acceptTapAt(System.currentTimeMillis())) {
                Log.w(TAG, "Permission request already in flight, ignoring duplicate launch")
                return
            }
            val intent = Intent(context, ScreenCapturePermissionActivity::class.java)
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION
            )
            context.startActivity(intent)
        }
    }

    private fun handleResult(result: ActivityResult) {
        // Release the tap guard before handling the result.
        ScreenRecordService.sessionState.resetTapTime()
        val data = result.data
        // A cancelled prompt or a missing data intent skips recording, but the activity still
        // finishes.
        if (result.resultCode == Activity.RESULT_OK && data != null) {
            try {
                ScreenRecordService.startRecording(this, result.resultCode, data)
            } catch (t: Throwable) {
                Log.e(TAG, "Failed to start ScreenRecordService", t)
            }
        }
        finish()
    }

    /**
     * This is registered as a field initializer so that it exists before the activity is started,
     * which the Activity Result API requires.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        handleResult(result)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // While busy, a repeat launch acts as a stop toggle, and no capture prompt is shown.
        if (ScreenRecordService.isBusy) {
            // A new permission launch while busy stops the current session.
            Log.w(TAG, "Session busy, stopping it instead of starting a new one")
            ScreenRecordService.sessionState.resetTapTime()
            ScreenRecordService.stopRecording(this)
            finish()
            return
        }
        // On recreation the earlier prompt is still pending, and its result comes back through
        // launcher, so launching again would open a second prompt.
        if (savedInstanceState != null) return
        val mpm = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // Use the config-based capture API on Android 14+
        try {
            // Android 14 and later pass a default-display config, and older versions use the
            // no-argument overload.
            val captureIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                mpm.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
            } else {
                @Suppress("DEPRECATION")
                mpm.createScreenCaptureIntent()
            }
            launcher.launch(captureIntent)
        } catch (t: Throwable) {
            Log.e(TAG, "Failed to launch screen capture intent", t)
            // Launch path threw before any callback: reset the tap guard right away, then notify and finish.
            ScreenRecordService.sessionState.resetTapTime()
            Toast.makeText(
                this, 
                com.braritec.asrkb.R.string.toast_screen_record_failed_to_start_capture,
                Toast.LENGTH_SHORT
            ).show()
            finish()
        }
    }

}
