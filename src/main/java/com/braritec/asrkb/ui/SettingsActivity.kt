package com.braritec.asrkb.ui

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.network.HttpClients
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrSettings
import com.braritec.asrkb.ui.history.AsrHistoryActivity
import com.braritec.asrkb.ui.update.ApkDownloadService
import com.braritec.asrkb.ui.update.ErrorClassifier
import com.braritec.asrkb.ui.update.UpdateState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import update.HttpStatusException
import update.UpdateVersionChecker

/** The launcher: lists the app's screens and opens each one. */
class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val list = findViewById<LinearLayout>(R.id.settingsScreens)
        // Adds one button per SCREENS entry, in list order; the update button is always added
        // last.
        for ((title, screen) in SCREENS) {
            list.addView(Button(this).apply {
                setText(title)
                setOnClickListener { startActivity(Intent(this@SettingsActivity, screen)) }
            })
        }
        list.addView(Button(this).apply {
            setText(R.string.update_check)
            setOnClickListener { checkForUpdate() }
        })
    }

    /**
     * Asks the update host for the name of its newest APK; one newer than this build goes to
     * ApkDownloadService, which downloads it in the foreground and hands it to the installer.
     */
    private fun checkForUpdate() {
        // Checking is set before the request starts, so the state shows a check is under way while
        // it runs.
        UpdateState.instance.setState(UpdateState.Status.Checking.INSTANCE)
        val request = Request.Builder().url(AsrSettings(this).updateBaseUrl() + "/latest").build()
        lifecycleScope.launch {
            val latest = runCatching {
                withContext(Dispatchers.IO) {
                    // The response is closed on every path. A missing body throws here, and
                    // runCatching turns that into the failure branch like any other error.
                    HttpClients.INSTANCE.client.newCall(request).execute().use {
                        // A non-success status becomes an exception so the classifier handles it
                        // together with network errors.
                        if (!it.isSuccessful) throw HttpStatusException(it.code)
                        it.body!!.string().trim()
                    }
                }
            }.getOrElse {
                // Any active network counts as online; this lets the classifier tell an offline
                // failure from a server one.
                val online = getSystemService(ConnectivityManager::class.java)?.activeNetwork != null
                val message = getString(ErrorClassifier.instance.getMessageRes(ErrorClassifier.instance.classify(it, online)))
                UpdateState.instance.setState(UpdateState.Status.Failed(message))
                Toast.makeText(this@SettingsActivity, message, Toast.LENGTH_SHORT).show()
                return@launch
            }
            // A missing versionName is compared as an empty string.
            val installed = packageManager.getPackageInfo(packageName, 0).versionName ?: ""
            if (UpdateVersionChecker.INSTANCE.isApkNotNewer(latest, installed)) {
                UpdateState.instance.setState(UpdateState.Status.UpToDate.INSTANCE)
                Toast.makeText(this@SettingsActivity, R.string.update_up_to_date, Toast.LENGTH_SHORT).show()
            } else {
                // The trimmed reply is passed on unchanged as the file name. The download runs in
                // a foreground service, so it does not depend on this screen staying open.
                startForegroundService(Intent(this@SettingsActivity, ApkDownloadService::class.java).putExtra(ApkDownloadService.EXTRA_FILE_NAME, latest))
            }
        }
    }

    companion object {
        val SCREENS: List<Pair<Int, Class<out Activity>>> = listOf(
            R.string.pairTitle to com.braritec.asrkb.ui.account.DimmiPairActivity::class.java,
            R.string.transcriptionSettingsTitle to com.braritec.asrkb.ui.settings.transcription.TranscriptionSettingsActivity::class.java,
            R.string.SETTINGS_SEARCH_TITLE to com.braritec.asrkb.ui.settings.search.SettingsSearchActivity::class.java,
            R.string.historyTitle to AsrHistoryActivity::class.java,
            R.string.asr_settings_title to com.braritec.asrkb.ui.settings.AsrSettingsActivity::class.java,
            R.string.floatingSettingsTitle to com.braritec.asrkb.ui.settings.floating.FloatingSettingsActivity::class.java,
        )
    }
}
