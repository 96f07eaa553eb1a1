package com.braritec.asrkb.ui.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.IBinder
import androidx.core.app.NotificationCompat
import analytics.Analytics
import app.network.HttpClients
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrSettings
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.Request
import update.ApkInstaller
import update.HttpStatusException
import update.UpdateVersionChecker
import java.io.File

/**
 * Downloads an update APK (EXTRA_FILE_NAME, e.g. bibi-keyboard-1.4.0.apk) from the update file host
 * into app storage and hands it to the installer. It stays in the foreground (notification 3001)
 * until InstallResultReceiver gets the installer's answer and stops it.
 */
class ApkDownloadService : Service() {

  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private var job: Job? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val prefs = AsrSettings(this)
    val name = intent?.getStringExtra(EXTRA_FILE_NAME)
    // A download already running is left to finish; a start without a file name does nothing.
    val decision = StartDecider.instance.decide(job?.isActive == true, prefs.updateBaseUrl(), name)
    // No stopSelf: the running download keeps the service and its notification.
    if (decision == StartDecider.StartDecision.UZHE_IDYOT) return START_NOT_STICKY
    if (name == null) {
      // stopSelf(startId) does not end the service if a later start has come in since.
      stopSelf(startId)
      return START_NOT_STICKY
    }
    // A missing versionName is compared as "".
    val installed = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    // An APK no newer than the installed app is not downloaded.
    if (UpdateVersionChecker.INSTANCE.isApkNotNewer(name, installed)) {
      UpdateState.instance.setState(UpdateState.Status.UpToDate.INSTANCE)
      stopSelf(startId)
      return START_NOT_STICKY
    }
    // Creating an existing channel again leaves it in place, so this runs on every start. Low
    // importance: no sound.
    getSystemService(NotificationManager::class.java).createNotificationChannel(
      NotificationChannel(CHANNEL, getString(R.string.apk_download_title), NotificationManager.IMPORTANCE_LOW)
    )
    // Foreground with an indeterminate bar before anything is read.
    startForeground(NOTIFICATION_ID, notification(getString(R.string.apk_download_progress, name), 0, true))
    // Kept so a start while it runs is turned away.
    job = scope.launch { download(prefs, name) }
    return START_NOT_STICKY
  }

  private fun CoroutineScope.download(prefs: AsrSettings, name: String) {
    val dir = File(filesDir, "updates").apply { mkdirs() }
    val apk = File(dir, name)
    try {
      val request = Request.Builder().url(prefs.updateBaseUrl() + "/" + name).build()
      HttpClients.INSTANCE.client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw HttpStatusException(response.code)
        val body = response.body!!
        // -1 when the server sends no length.
        val total = body.contentLength()
        var done = 0L
        // -1, so the first chunk is always reported.
        var shownPercent = -1
        body.byteStream().use { input ->
          apk.outputStream().use { out ->
            val buf = ByteArray(64 * 1024)
            while (true) {
              // Checked for each 64 KiB chunk: onDestroy's cancel ends the loop here, and the
              // partial file is deleted.
              ensureActive()
              val n = input.read(buf)
              if (n < 0) break
              out.write(buf, 0, n)
              done += n
              // For example, 5 MiB of 20 MiB done gives 25. With an unknown length it stays 0 and
              // the bar is indeterminate.
              val percent = if (total > 0) (done * 100 / total).toInt() else 0
              // At most about 101 updates, not one per chunk.
              if (percent != shownPercent) {
                shownPercent = percent
                // Bytes shifted to whole MiB (5,500,000 gives 5). An unknown total of -1 shows as
                // 0.
                UpdateState.instance.setState(UpdateState.Status.Downloading(percent, done shr 20, maxOf(total, 0) shr 20))
                notify(notification(getString(R.string.apk_download_progress, name), percent, total <= 0))
              }
            }
          }
        }
      }
      // For example, bibi-keyboard-1.4.0.apk gives 1.4.0. A name of another shape keeps whatever
      // part does not match.
      val version = name.removePrefix("bibi-keyboard-").removeSuffix(".apk")
      // Stored before the installer starts, so the path and version outlast this service.
      prefs.pendingApkPath = apk.absolutePath
      prefs.pendingApkVersionName = version
      prefs.save()
      UpdateState.instance.setState(UpdateState.Status.Done(version))
      notify(notification(getString(R.string.apk_download_installing, version), 0, true))
      // On success the service stays in the foreground until InstallResultReceiver stops it.
      if (!ApkInstaller.INSTANCE.installViaSession(this@ApkDownloadService, apk)) {
        fail(getString(R.string.generalErrorMessage))
      }
    } catch (e: CancellationException) {
      // Stopped while downloading: the partial file goes, nothing is reported.
      apk.delete()
    } catch (t: Throwable) {
      apk.delete()
      // Any active network counts as online for the classification.
      val online = getSystemService(ConnectivityManager::class.java)?.activeNetwork != null
      val kind = ErrorClassifier.instance.classify(t, online)
      Analytics.logError("update", "apk_download_failed", t, mapOf("kind" to kind.name))
      fail(getString(ErrorClassifier.instance.getMessageRes(kind)))
    }
  }

  /** The message replaces the progress notification; the service ends. */
  private fun fail(message: String) {
    UpdateState.instance.setState(UpdateState.Status.Failed(message))
    // The progress notice goes. The result uses its own id, 3002, so it stays after the service
    // ends and is dismissed on tap.
    stopForeground(STOP_FOREGROUND_REMOVE)
    getSystemService(NotificationManager::class.java).notify(
      RESULT_NOTIFICATION_ID,
      NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.emo_im_happy)
        .setContentTitle(getString(R.string.apk_download_title))
        .setContentText(message)
        .setAutoCancel(true)
        .build()
    )
    stopSelf()
  }

  private fun notification(text: String, percent: Int, indeterminate: Boolean) =
    NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.emo_im_happy)
      .setContentTitle(getString(R.string.apk_download_title))
      .setContentText(text)
      .setProgress(100, percent, indeterminate)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .build()

  private fun notify(n: android.app.Notification) {
    getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, n)
  }

  override fun onDestroy() {
    // Cancels a running download, which then deletes its partial file.
    scope.cancel()
    super.onDestroy()
  }

  companion object {
    const val EXTRA_FILE_NAME = "com.braritec.asrkb.extra.APK_FILE_NAME"
    private const val CHANNEL = "apk_download"
    const val NOTIFICATION_ID = 3001
    const val RESULT_NOTIFICATION_ID = 3002

    fun stop(ctx: Context) {
      ctx.stopService(Intent(ctx, ApkDownloadService::class.java))
    }
  }
}
