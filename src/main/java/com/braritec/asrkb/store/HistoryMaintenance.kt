package com.braritec.asrkb.store

import android.content.Context
import android.content.Intent

/** Tells the app's screens that the history changed (a package-local broadcast). */
object HistoryMaintenance {
    const val ACTION_HISTORY_CHANGED = "com.braritec.asrkb.action.HISTORY_CHANGED"

    fun broadcastHistoryChanged(context: Context) {
        // setPackage limits delivery to this app's own receivers.
        context.sendBroadcast(Intent(ACTION_HISTORY_CHANGED).setPackage(context.packageName))
    }

    fun onTranscriptionSucceeded(context: Context) {
        broadcastHistoryChanged(context)
    }
}
