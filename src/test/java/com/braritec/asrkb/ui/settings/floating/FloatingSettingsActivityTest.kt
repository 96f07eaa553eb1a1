package com.braritec.asrkb.ui.settings.floating

import android.Manifest
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import com.braritec.asrkb.store.AsrSettings
import com.braritec.asrkb.ui.floating.FloatingAsrService
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FloatingSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AsrSettings(app)

    @Before
    fun clean() {
        // Every test starts from empty stored settings, committed before the screen reads them.
        app.getSharedPreferences("asr_settings", 0).edit().clear().commit()
    }

    private fun open(): FloatingSettingsActivity {
        val a = Robolectric.buildActivity(FloatingSettingsActivity::class.java).setup().get()
        // Runs work posted after setup so the controls hold the stored values.
        shadowOf(Looper.getMainLooper()).idle()
        return a
    }

    private fun shown(a: FloatingSettingsActivity): List<Any> = listOf(
        a.switchFloatingAsr.isChecked, a.switchFloatingOnlyWhenImeVisible.isChecked, a.switchFloatingDirectDrag.isChecked,
        a.sliderFloatingAlpha.value, a.sliderFloatingSize.value.toInt(), a.switchFloatingWriteCompat.isChecked,
        a.switchFloatingWritePaste.isChecked,
    )

    private fun stored(): List<Any> = listOf(
        prefs.isFloatingAsrEnabled, prefs.isFloatingOnlyWhenImeVisible, prefs.isFloatingDirectDrag,
        prefs.floatingAlpha, prefs.floatingSizeDp, prefs.isFloatingWriteCompat, prefs.isFloatingWritePaste,
    )

    /** A D-pad press on a slider, as the user moves it. */
    private fun press(a: FloatingSettingsActivity, slider: android.view.View, key: Int) {
        // Only a key down is sent. One press moves the slider by one step.
        slider.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun eachControlWritesItsSettingAndTheOthersStayAsStored() {
        val a = open()
        // Defaults: every switch off, opacity 1, size 48 dp.
        assertEquals(listOf(false, false, false, 1f, 48, false, false), shown(a))

        a.switchFloatingDirectDrag.performClick()
        a.switchFloatingWritePaste.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false, false, true, 1f, 48, false, true), stored())
        assertEquals(stored(), shown(a))

        // The sliders move in steps: 0.05 of opacity, 4 dp of size.
        press(a, a.sliderFloatingAlpha, KeyEvent.KEYCODE_DPAD_LEFT)
        press(a, a.sliderFloatingSize, KeyEvent.KEYCODE_DPAD_RIGHT)
        // 1 − 0.05 = 0.95 for opacity, and 48 + 4 = 52 dp for size.
        assertEquals(0.95f, prefs.floatingAlpha, 0.001f)
        assertEquals(52, prefs.floatingSizeDp)
        assertEquals(stored(), shown(a))

        a.switchFloatingDirectDrag.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, prefs.isFloatingDirectDrag)
        assertEquals(stored(), shown(a))
    }

    @Test
    fun settingsWrittenElsewhereShowOnReopenAndOpeningStartsNothing() {
        // One screen is opened and closed first, so the values written next come from outside any
        // open screen.
        open().finish()
        app.getSharedPreferences("asr_settings", 0).edit()
            .putBoolean("floating_asr", true).putBoolean("floating_only_when_ime_visible", true)
            .putFloat("floating_alpha", 0.5f).putInt("floating_size_dp", 80)
            .putBoolean("floating_write_compat", true).commit()
        val a = open()
        assertEquals(listOf(true, true, false, 0.5f, 80, true, false), shown(a))
        // Showing the ball as on must not start the service or ask for a permission; only a click
        // does.
        assertEquals(null, shadowOf(app).nextStartedService)
        assertEquals(null, shadowOf(a).lastRequestedPermission)
    }

    @Test
    fun aChangeMadeElsewhereShowsOnTheOpenScreen() {
        val a = open()
        prefs.isFloatingDirectDrag = true
        prefs.floatingSizeDp = 64
        // The open screen picks up stored changes once the posted work has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false, false, true, 1f, 64, false, false), shown(a))
    }

    @Test
    fun turningTheBallOnAsksForTheMicrophoneThenSendsToSettingsAndStartsTheService() {
        val a = open()
        // The microphone request and the service start both come from this one click. The
        // permission is never granted in this test.
        a.switchFloatingAsr.performClick()
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(FloatingAsrService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        a.switchFloatingAsr.performClick()
        assertEquals(FloatingAsrService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // Asked before and denied without a rationale: only the app's settings page can help.
        a.switchFloatingAsr.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        assertEquals(FloatingAsrService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
