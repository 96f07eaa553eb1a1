package com.braritec.asrkb.transcribe

import android.content.Context
import android.net.ConnectivityManager
import com.braritec.asrkb.ime.KeyboardHarness
import org.robolectric.Shadows.shadowOf

/**
 * Test harness: the retry scheduler (TranscriptionDiagnostics) lives for the whole process, while
 * Robolectric drops the system's network callbacks after each test. A test that left it waiting for
 * the network ends with this, so the next test finds it as a fresh process would.
 */
object RetryHarness {
    fun quiesce(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val shadow = shadowOf(cm)
        // Nothing is waiting for the network, so there is nothing to reset.
        if (shadow.networkCallbacks.isEmpty()) return
        // The retry lists are emptied first, so the network notice below has nothing left to
        // retry.
        context.getSharedPreferences("pending_net_retry", 0).edit().clear().commit()
        context.getSharedPreferences("pending_net_retry_otkaz", 0).edit().clear().commit()
        // activeNetwork below is null unless the default network is active.
        shadow.setDefaultNetworkActive(true)
        // Copied first, because the scheduler unregisters its callback while the list is being
        // walked.
        shadow.networkCallbacks.toList().forEach { it.onAvailable(cm.activeNetwork!!) }
        KeyboardHarness.waitUntil("the retry scheduler to stop listening") { shadow.networkCallbacks.isEmpty() }
    }
}
