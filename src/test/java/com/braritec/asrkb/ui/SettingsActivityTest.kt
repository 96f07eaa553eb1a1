package com.braritec.asrkb.ui

import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import com.braritec.asrkb.R
import com.braritec.asrkb.ui.update.ApkDownloadService
import com.braritec.asrkb.ui.update.UpdateState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standins.UpdateFileServer

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @Test
    fun eachEntryStartsItsScreen() {
        val launcher = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val list = launcher.findViewById<LinearLayout>(R.id.settingsScreens)
        // One button per screen, plus the update entry, which comes last.
        assertEquals(SettingsActivity.SCREENS.size + 1, list.childCount)
        SettingsActivity.SCREENS.forEachIndexed { i, (title, screen) ->
            val entry = list.getChildAt(i) as Button
            assertEquals(launcher.getString(title), entry.text.toString())
            entry.performClick()
            // nextStartedActivity takes each start off the queue, so each entry's check sees only
            // its own.
            assertEquals(screen.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        }
    }

    /**
     * Up to 1000 rounds of 10 ms, about ten seconds. The main looper runs each round so posted
     * work, such as toasts, lands.
     */
    private fun waitUntil(done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("did not happen")
    }

    @Test
    fun updateEntryChecksTheHostAndHandsANewerBuildToTheInstaller() {
        val app = RuntimeEnvironment.getApplication()
        val state = UpdateState.instance.stateFlow
        // The installed version the check compares against.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.3.0"
        UpdateFileServer().use { host ->
            app.getSharedPreferences("asr_settings", 0).edit().putString("update_base_url", host.url()).commit()
            val launcher = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            val entry = launcher.findViewById<LinearLayout>(R.id.settingsScreens).getChildAt(SettingsActivity.SCREENS.size) as Button
            assertEquals(app.getString(R.string.update_check), entry.text.toString())

            // The host has the same version, so the build is up to date and nothing is downloaded.
            host.version = "1.3.0"
            entry.performClick()
            // Checking is set at once on the click, before the host answers.
            assertSame(UpdateState.Status.Checking.INSTANCE, state.value)
            waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.update_up_to_date) }
            assertSame(UpdateState.Status.UpToDate.INSTANCE, state.value)
            assertNull(shadowOf(app).nextStartedService)

            // The host now has a newer version, so the download service is started.
            host.version = "1.4.0"
            entry.performClick()
            waitUntil { shadowOf(app).peekNextStartedService() != null }
            val intent = shadowOf(app).nextStartedService
            // The file name carries the host's version.
            assertEquals("bibi-keyboard-1.4.0.apk", intent.getStringExtra(ApkDownloadService.EXTRA_FILE_NAME))
            val service = Robolectric.buildService(ApkDownloadService::class.java, intent).create().startCommand(0, 1)
            assertEquals(3001, shadowOf(service.get()).lastForegroundNotificationId)
            // The downloaded build ends up in an installer session for this app.
            waitUntil { app.packageManager.packageInstaller.allSessions.isNotEmpty() }
            assertEquals(app.packageName, app.packageManager.packageInstaller.allSessions.single().appPackageName)
        }
    }
}
