package com.braritec.asrkb.ui.update

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrSettings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import standins.UpdateFileServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ApkDownloadServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
  /**
   * A getter, so each read in the wait loops sees the flow's current value.
   */
  private val state get() = UpdateState.instance.stateFlow.value

  @Before
  fun installedBuild() {
    // UpdateState is one shared instance, so reset it; a state left by an earlier test would
    // otherwise end the wait at once.
    UpdateState.instance.reset()
    // The file name's version is compared with this: 1.4.0 is newer, 1.3.0 is not.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.3.0"
  }

  private fun start(host: String, name: String): ServiceController<ApkDownloadService> {
    app.getSharedPreferences("asr_settings", 0).edit().putString("update_base_url", host).commit()
    val intent = Intent(app, ApkDownloadService::class.java).putExtra(ApkDownloadService.EXTRA_FILE_NAME, name)
    return Robolectric.buildService(ApkDownloadService::class.java, intent).create().startCommand(0, 1)
  }

  /** Waits for the download's outcome; the main looper is left alone, so no broadcast runs yet. */
  private fun awaitOutcome(): UpdateState.Status {
    val deadline = System.currentTimeMillis() + 10_000
    while (state is UpdateState.Status.Idle || state is UpdateState.Status.Downloading) {
      check(System.currentTimeMillis() < deadline) { "download did not finish" }
      Thread.sleep(10)
    }
    return state
  }

  private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

  @Test
  fun downloadsInstallsAndHandlesInstallerAnswer() {
    UpdateFileServer().use { host ->
      val service = start(host.url(), "bibi-keyboard-1.4.0.apk")
      // The service runs in the foreground under 3001, and its outcome is posted under 3002.
      assertEquals(3001, shadowOf(service.get()).lastForegroundNotificationId)
      assertEquals(UpdateState.Status.Done("1.4.0"), awaitOutcome())
      val settings = AsrSettings(app)
      val apk = File(settings.pendingApkPath)
      assertEquals(File(app.filesDir, "updates/bibi-keyboard-1.4.0.apk"), apk)
      assertArrayEquals(UpdateFileServer.content("bibi-keyboard-1.4.0.apk"), apk.readBytes())
      assertEquals("1.4.0", settings.pendingApkVersionName)

      // The installer gets a session for this app. Robolectric's installer answers the commit at
      // once, through the PendingIntent, with no status: the receiver takes that as a bad APK.
      val deadline = System.currentTimeMillis() + 10_000
      while (notifications.getNotification(3002) == null) {
        check(System.currentTimeMillis() < deadline) { "no installer answer" }
        Thread.sleep(10)
        // Idling the main looper delivers the installer's answer, and the sleep gives other
        // threads time first.
        shadowOf(Looper.getMainLooper()).idle()
      }
      // single() fails the test if more than one session was made.
      val session = app.packageManager.packageInstaller.allSessions.single()
      assertEquals(app.packageName, session.appPackageName)
      val corrupted = app.getString(R.string.corruptedMessage)
      assertEquals(corrupted, text(notifications.getNotification(3002)))
      assertEquals(corrupted, ShadowToast.getTextOfLatestToast())
      assertFalse(apk.exists())
      assertEquals("", settings.pendingApkPath)
      assertEquals("", settings.pendingApkVersionName)
      assertEquals(ApkDownloadService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
      assertSame(UpdateState.Status.Checking.INSTANCE, state)
    }
  }

  @Test
  fun nothingInstalledWhenHostUnreachableOrBuildNotNewer() {
    // The port was free, and nothing listens once the socket closes, so the connection is refused.
    val closed = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { "http://127.0.0.1:${it.localPort}" }
    val service = start(closed, "bibi-keyboard-1.4.0.apk")
    val noNetwork = app.getString(R.string.noNetworkMessage)
    assertEquals(UpdateState.Status.Failed(noNetwork), awaitOutcome())
    val deadline = System.currentTimeMillis() + 10_000
    // The Failed state can be seen before the service stops itself, so the stop is awaited too.
    while (!shadowOf(service.get()).isStoppedBySelf) {
      check(System.currentTimeMillis() < deadline) { "service did not stop" }
      Thread.sleep(10)
    }
    assertEquals(noNetwork, text(notifications.getNotification(3002)))
    assertFalse(File(app.filesDir, "updates/bibi-keyboard-1.4.0.apk").exists())
    assertEquals("", AsrSettings(app).pendingApkPath)
    assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())

    // The installed build itself is not fetched again.
    UpdateFileServer().use { host ->
      val same = start(host.url(), "bibi-keyboard-1.3.0.apk")
      // This is read without waiting, so the not-newer check must settle the state inside
      // startCommand.
      assertSame(UpdateState.Status.UpToDate.INSTANCE, state)
      assertTrue(shadowOf(same.get()).isStoppedBySelf)
      assertEquals(0, host.requests.get())
    }
  }
}
