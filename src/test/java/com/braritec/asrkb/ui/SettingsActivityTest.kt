package com.braritec.asrkb.ui

import android.widget.Button
import android.widget.LinearLayout
import com.braritec.asrkb.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @Test
    fun eachEntryStartsItsScreen() {
        val launcher = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val list = launcher.findViewById<LinearLayout>(R.id.settingsScreens)
        assertEquals(SettingsActivity.SCREENS.size, list.childCount)
        SettingsActivity.SCREENS.forEachIndexed { i, (title, screen) ->
            val entry = list.getChildAt(i) as Button
            assertEquals(launcher.getString(title), entry.text.toString())
            entry.performClick()
            assertEquals(screen.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        }
    }
}
