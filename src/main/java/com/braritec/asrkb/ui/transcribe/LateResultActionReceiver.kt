/*
 * Handles the insert and copy actions of the late-result notification. The text, record id and
 * notification id are read from extras before the action is dispatched, and empty text only
 * dismisses the notification. Insert hands the text to the accessibility service and counts a
 * thrown exception as failure. Copy writes the clipboard and shows a toast only on success. Both
 * known actions log an analytics event with record id, text length and success flag, then cancel
 * the notification if its id is non-negative.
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
import com.braritec.asrkb.ui.AsrAccessibilityService
import app.notify.LateResultNotifier
import com.braritec.asrkb.R.string as ThemeResIds

/**
 * 处理“迟到结果”通知的 Action：
 * - ACTION_LATE_RESULT_INSERT：通过无障碍服务插入到当前输入框；
 * - ACTION_LATE_RESULT_COPY：复制到剪贴板并提示已复制。
 * 处理后关闭对应通知并记录统计。
 */
class LateResultActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or action returns before any extras are read, so no notification is
        // cancelled.
        val action = intent?.action ?: return
        val fullText = intent.getStringExtra("fullText") ?: ""
        val recordId = intent.getStringExtra("recordId") ?: ""
        // -1 marks a missing id; every cancel below checks notifId >= 0, so an absent id just
        // skips dismissal.
        val notifId = intent.getIntExtra("notifId", -1)

        // This check runs before the action is known, so even an unrecognised action with empty
        // text cancels the notification.
        if (fullText.isEmpty()) {
            Log.w("LateResultActionRcv", "Empty text for action=$action — dismissing only")
            if (notifId >= 0) LateResultNotifier.INSTANCE.cancel(context, notifId)
            return
        }

        when (action) {
            "com.braritec.asrkb.action.LATE_RESULT_INSERT" -> {
                // ok is whatever insertTextAtCursor returns, or false if it throws.
                val ok = try {
                    AsrAccessibilityService.insertTextAtCursor(context, fullText)
                } catch (t: Throwable) {
                    Log.e("LateResultActionRcv", "insertTextAtCursor threw", t)
                    false
                }
                Analytics.logEvent(
                    "asr",
                    "late_result_insert",
                    mapOf("recordId" to recordId, "textLen" to fullText.length, "success" to ok)
                )
                // Cancelled whether or not the insert succeeded, so a failed insert also removes
                // the notification.
                if (notifId >= 0) LateResultNotifier.INSTANCE.cancel(context, notifId)
            }
            "com.braritec.asrkb.action.LATE_RESULT_COPY" -> {
                var copied = false
                try {
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    val clip = ClipData.newPlainText("ASR Late Result", fullText)
                    cm?.setPrimaryClip(clip)
                    // True only when a ClipboardManager was obtained and setPrimaryClip did not
                    // throw.
                    copied = cm != null
                } catch (t: Throwable) {
                    copied = false
                    Log.e("LateResultActionRcv", "Failed to copy late result", t)
                }
                Analytics.logEvent(
                    "asr",
                    "late_result_copy",
                    mapOf("recordId" to recordId, "textLen" to fullText.length, "success" to copied)
                )
                // The toast has its own try so a failure to show it cannot skip the cancel that
                // follows.
                try {
                    if (copied) Toast.makeText(context, context.getString(ThemeResIds.lateResultCopied), Toast.LENGTH_SHORT).show()
                } catch (_: Throwable) {}
                if (notifId >= 0) LateResultNotifier.INSTANCE.cancel(context, notifId)
            }
            else -> {
                // Unknown actions with non-empty text leave the notification showing.
                Log.w("LateResultActionRcv", "Unknown action: $action")
            }
        }
    }

    companion object
}
