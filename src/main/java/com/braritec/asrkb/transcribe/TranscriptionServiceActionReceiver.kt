/*
 * Turns the cancel broadcast into a foreground-service start of TranscriptionService with the same
 * action, and ignores any other or null action.
 */
package com.braritec.asrkb.transcribe

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Приёмник внутреннего broadcast-действия отмены текущего распознавания.
 *
 * Пересылает его в [TranscriptionService] как start-intent с тем же действием.
 */
class TranscriptionServiceActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            TranscriptionService.ACTION_CANCEL_CURRENT -> {
                // Перенаправляем действие в сервис
                try {
                    val svcIntent = Intent(context, TranscriptionService::class.java).apply {
                        action = TranscriptionService.ACTION_CANCEL_CURRENT
                    }
                    // Any exception from starting the service is logged here instead of
                    // propagating out of onReceive.
                    ContextCompat.startForegroundService(context, svcIntent)
                } catch (t: Throwable) {
                    Log.w("TranscribeActionRcv", "Failed to forward cancel intent", t)
                }
            }
        }
    }
}
