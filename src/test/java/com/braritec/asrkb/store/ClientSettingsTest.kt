package com.braritec.asrkb.store

import android.content.Context
import org.robolectric.RuntimeEnvironment
import analytics.Analytics
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standins.LogUploadServer

@RunWith(RobolectricTestRunner::class)
class ClientSettingsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun loggedEventsReachTheUploadServer() {
        LogUploadServer().use { server ->
            ctx.getSharedPreferences("asr_settings", 0).edit().putString("log_upload_url", server.url()).commit()
            Analytics.logEvent("insert", "ic_verify", mapOf("id" to 7))
            ClientSettings.logPhase("req-1", "delayed", "ok", 5, 5, true, false, 5)
            ClientSettings.startUploads(ctx)

            val deadline = System.currentTimeMillis() + 10_000
            while (server.uploads.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
            val upload = server.uploads.single()
            assertTrue(upload.startsWith("kind=client_log\n"))
            assertTrue(upload.contains("EVENT insert/ic_verify {id=7}"))
            assertTrue(upload.contains("PHASE id=req-1 phase=delayed verdict=ok"))
        }
    }
}
