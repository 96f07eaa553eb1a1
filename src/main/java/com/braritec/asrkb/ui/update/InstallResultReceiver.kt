/*
 * Handles the broadcast sent back after an APK install session. A pending-user-action status
 * launches the system confirmation screen. Any other status is logged and mapped to a result code,
 * and where that code has a message it is shown as a toast and a notification that opens
 * SettingsActivity. On success the download notification is cancelled. When the mapped code is
 * POVREZHDYON, the pending APK file and its stored settings are cleared.
 */
package com.braritec.asrkb.ui.update

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationCompat
import analytics.Analytics
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrSettings
import com.braritec.asrkb.ui.SettingsActivity
import app.ui.theme.LocaleContextWrapper
import update.ApkInstaller
import java.io.File

class InstallResultReceiver : BroadcastReceiver() {
  companion object {}

  override fun onReceive(context: Context, intent: Intent) {
    // Other actions are ignored, so the receiver only reacts to broadcasts carrying this custom
    // action.
    if (intent.action != "com.braritec.asrkb.action.INSTALL_RESULT") return
    // Int.MIN_VALUE marks a missing status; it matches no branch constant and falls into the else
    // branch.
    val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
    val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
    when (status) {
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        // API 33 and newer use the typed getParcelableExtra; older releases need the deprecated
        // untyped form.
        val confirm: Intent? = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
          @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_INTENT)
        }
        try {
          if (confirm != null) {
            // A receiver has no activity task of its own, so the confirmation activity must start
            // in a new task.
            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(confirm)
          }
          // Logged whether or not a confirm intent was present; if startActivity throws, this
          // event is skipped and the error is logged instead.
          Analytics.logEvent(
            "update", "install_pending_user_action",
            mapOf("hasConfirm" to (confirm != null))
          )
        } catch (t: Throwable) {
          Log.e("InstallResultReceiver", "launch confirm intent failed", t)
          Analytics.logError("update", "install_confirm_launch_failed", t)
        }
      }
      else -> {
        Analytics.logEvent(
          "update", "install_result",
          mapOf(
            "status" to status,
            "result" to ApkInstaller.INSTANCE.installStatusName(status),
            "message" to (message ?: "")
          )
        )
        Log.i("InstallResultReceiver", "install status=$status (${ApkInstaller.INSTANCE.installStatusName(status)}) msg=$message")
        // Mapped once and reused for both the discard check and the message lookup.
        val mappedResultCode = ResultCodeMapper.instance.toResultCode(status)
        if (status == PackageInstaller.STATUS_SUCCESS) {
          try {
            val nm = context.getSystemService(NotificationManager::class.java)
            // Success removes the download notification; the result notification posted below uses
            // a separate ID.
            nm?.cancel(ApkDownloadService.NOTIFICATION_ID)
          } catch (t: Throwable) {
            Log.w("InstallResultReceiver", "cancel result notification failed", t)
          }
        }
        if (mappedResultCode == ResultCodeMapper.ResultCode.POVREZHDYON) {
          discardFailedApk(context, status)
        }
        // A null resource means this code has no user-visible message, so no toast, notification
        // or state reset happens.
        val resId = ResultCodeMapper.instance.toMessageRes(mappedResultCode)
        if (resId != null) {
          // The toast text and the notification strings are both read through this wrapped
          // context.
          val localizedContext = LocaleContextWrapper.wrapContext(context)
          val msg = localizedContext.getString(resId)
          try {
            Toast.makeText(localizedContext, msg, Toast.LENGTH_LONG).show()
          } catch (t: Throwable) {
            Log.w("InstallResultReceiver", "install result toast failed", t)
          }
          showResultNotification(localizedContext, msg)
          // Reset update state to Checking
          UpdateState.instance.setState(UpdateState.Status.Checking.INSTANCE)
        }
      }
    }
  }

  private fun showResultNotification(ctx: Context, text: String) {
    try {
      // Stopping the service shares the try block with posting, so a failure here also skips the
      // notification.
      ApkDownloadService.stop(ctx)
      val openIntent = android.content.Intent(ctx, SettingsActivity::class.java).apply {
        addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      // Request code 0 with FLAG_UPDATE_CURRENT makes repeated results reuse one PendingIntent
      // whose extras are refreshed.
      val pi = android.app.PendingIntent.getActivity(
        ctx,
        0,
        openIntent,
        android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
      )
      // Posted on the apk_download channel, and auto-cancel removes it once the user taps it.
      val nb = NotificationCompat.Builder(ctx, "apk_download")
        .setContentTitle(ctx.getString(R.string.apk_download_title))
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setSmallIcon(R.drawable.emo_im_happy)
        .setContentIntent(pi)
        .setAutoCancel(true)
      val nm = ctx.getSystemService(NotificationManager::class.java)
      nm?.notify(ApkDownloadService.RESULT_NOTIFICATION_ID, nb.build())
    } catch (t: Throwable) {
      Log.w("InstallResultReceiver", "install result notification failed", t)
    }
  }

  /**
   * 安装失败后丢弃本次下载的无效 APK，并清理持久化状态，避免重复提示与误导。
   */
  private fun discardFailedApk(context: Context, status: Int) {
    try {
      val sp = AsrSettings(context)
      val path = sp.pendingApkPath
      var deleted = false
      // With a blank path only the event and the reset run; deleted also stays false when the file
      // no longer exists.
      if (!path.isBlank()) {
        val f = File(path)
        if (f.exists()) {
          deleted = f.delete()
        }
      }
      // Logged before the reset below so the version name still holds the discarded APK's value.
      Analytics.logEvent(
        "update", "install_failed_discarded",
        mapOf(
          "status" to status,
          "version" to sp.pendingApkVersionName,
          "deleted" to deleted
        )
      )
      // 清理状态，避免被当作待安装状态重复触发
      sp.pendingApkPath = ""
      sp.pendingApkVersionName = ""
      sp.pendingApkConsumed = false
    } catch (t: Throwable) {
      Log.w("InstallResultReceiver", "discard failed APK failed", t)
    }
  }
}
