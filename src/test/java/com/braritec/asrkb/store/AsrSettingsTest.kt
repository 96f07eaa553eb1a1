package com.braritec.asrkb.store

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AsrSettingsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun valuesWrittenByOneCallerAreReadBackByAnother() {
        val prefs = AsrSettings(ctx)
        prefs.language = "en"
        prefs.accessToken = "a.b.c"
        prefs.expiresAt = 42L
        prefs.save()

        val again = AsrSettings(ctx)
        assertEquals("en", again.language)
        assertTrue(again.isConnected)
        assertEquals(42L, again.expiresAt)
        assertEquals(again.deviceId, AsrSettings(ctx).deviceId)
        assertEquals("https://api.example", again.modesBaseUrl())
        again.accessToken = ""
        assertFalse(AsrSettings(ctx).isConnected)
    }
}
