package com.braritec.asrkb.ui.update

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InstallResultReceiverTest {
  private val app = RuntimeEnvironment.getApplication()
  private val nm get() = app.getSystemService(NotificationManager::class.java)

  /** The installer's answer, as it reaches the app: a broadcast to the app's own package. */
  private fun answer(status: Int, extras: Intent.() -> Unit = {}) {
    // setPackage limits delivery to this app's own receivers.
    app.sendBroadcast(
      Intent("com.braritec.asrkb.action.INSTALL_RESULT").setPackage(app.packageName)
        .putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras)
    )
    // Broadcasts run on the main looper, so idling it runs the receiver before the caller's
    // checks.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun confirmScreenOpensWhenInstallerAsks() {
    val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
    answer(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
    val started = shadowOf(app).nextStartedActivity
    assertEquals(confirm.action, started.action)
    // The receiver is not an activity, so the platform needs NEW_TASK to start one from it.
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    // Asking the user posts no outcome notification.
    assertNull(shadowOf(nm).getNotification(3002))
  }

  @Test
  fun storageFailureKeepsApkAndSuccessClearsProgress() {
    val apk = File(app.filesDir, "updates/bibi-keyboard-1.4.0.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
    val settings = AsrSettings(app)
    settings.pendingApkPath = apk.path
    settings.pendingApkVersionName = "1.4.0"

    // Out of storage: the APK stays for a retry; the user is told and the download service ends.
    answer(PackageInstaller.STATUS_FAILURE_STORAGE)
    val full = app.getString(R.string.storageFullMessage)
    assertTrue(apk.exists())
    assertEquals(apk.path, settings.pendingApkPath)
    assertEquals(full, ShadowToast.getTextOfLatestToast())
    assertEquals(full, shadowOf(nm).getNotification(3002).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals(ApkDownloadService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertSame(UpdateState.Status.Checking.INSTANCE, UpdateState.instance.stateFlow.value)

    // Installed: the progress notification goes and nothing more is said.
    nm.cancel(3002)
    // Posted here so success can be seen removing 3001; the platform rejects a notification
    // without a small icon.
    nm.notify(3001, Notification.Builder(app, "apk_download").setSmallIcon(R.drawable.emo_im_happy).build())
    answer(PackageInstaller.STATUS_SUCCESS)
    assertNull(shadowOf(nm).getNotification(3001))
    assertNull(shadowOf(nm).getNotification(3002))
  }
}
