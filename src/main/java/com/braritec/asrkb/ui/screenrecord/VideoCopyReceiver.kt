/*
 * Handles the copy action from a transcription result notification by copying its text extra to
 * the clipboard, cancelling that notification and showing a confirmation toast.
 */
package com.braritec.asrkb.ui.screenrecord

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import app.notify.NotifyChannel

/**
 * Receiver to handle copy-text action from the transcription result notification.
 */
class VideoCopyReceiver : BroadcastReceiver() {

    companion object {}

    override fun onReceive(context: Context, intent: Intent?) {
        // A missing intent, text extra or clipboard service ends the handler silently before
        // anything is copied or cancelled.
        val text = intent?.getStringExtra("text") ?: return
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("Video Transcription", text))
        
        // When the intent carries no notif_id, this falls back to the VIDEO_GOTOVO channel's id.
        val notifId = intent.getIntExtra("notif_id", NotifyChannel.VIDEO_GOTOVO.notifId)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        nm?.cancel(notifId)
        
        Toast.makeText(context, context.getString(com.braritec.asrkb.R.string.toast_video_copied), Toast.LENGTH_SHORT).show()
    }
}
