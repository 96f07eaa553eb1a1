/*
 * Handles broadcasts sent from the last-result notification: the navigation action re-shows the
 * notification at the history index carried in the intent, and the share action opens the system
 * share chooser with the text. Any other action, including a null intent or action, falls through
 * to copying the "fullText" extra to the clipboard and showing a toast. Share and copy both return
 * silently on empty text, catch and log any Throwable, and log an analytics event with only the
 * text length.
 */
package com.braritec.asrkb.ui.transcribe

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import analytics.Analytics
import app.notify.LastResultNotifier
import com.braritec.asrkb.R.string as ThemeResIds

/**
 * 广播处理：
 * - 默认 → 复制最后一条识别文本并提示
 * - 分享 → 直接调用系统分享
 * - 导航 → 切换历史索引并展示
 */
class LastResultCopyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            "com.braritec.asrkb.action.LAST_RESULT_NAV" -> {
                // A missing "index" extra yields 0.
                val newIndex = intent.getIntExtra("index", 0)
                LastResultNotifier.INSTANCE.show(context, newIndex, null)
                return
            }
            "com.braritec.asrkb.action.LAST_RESULT_SHARE" -> {
                val fullText = intent.getStringExtra("fullText").orEmpty()
                if (fullText.isEmpty()) return
                try {
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, fullText)
                    }
                    val chooser = Intent.createChooser(send, null)
                    // The Context given to a receiver is not an Activity, and Android refuses
                    // startActivity from a non-Activity Context unless FLAG_ACTIVITY_NEW_TASK is
                    // set.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(chooser)
                    // Logged only when startActivity returns without throwing, so a failed share
                    // records no event.
                    Analytics.logEvent(
                        "asr",
                        "last_result_share",
                        mapOf("textLen" to fullText.length)
                    )
                } catch (t: Throwable) {
                    Log.e("LastResultCopyRcv", "Failed to share last result", t)
                }
                return
            }
            else -> { /* treat as copy */ }
        }

        // The intent can still be null here because a null action also lands in the else branch; a
        // missing extra becomes "".
        val fullText = intent?.getStringExtra("fullText").orEmpty()
        if (fullText.isEmpty()) return
        try {
            // If the service is not a ClipboardManager, the safe cast gives null and no clip is
            // set, yet the toast and the copy event below still run.
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            cm?.setPrimaryClip(ClipData.newPlainText("ASR Last Result", fullText))
            Toast.makeText(
                context,
                context.getString(ThemeResIds.lastResultCopied),
                Toast.LENGTH_SHORT
            ).show()
            Analytics.logEvent(
                "asr",
                "last_result_copy",
                mapOf("textLen" to fullText.length)
            )
        } catch (t: Throwable) {
            Log.e("LastResultCopyRcv", "Failed to copy last result", t)
        }
    }

    companion object
}
