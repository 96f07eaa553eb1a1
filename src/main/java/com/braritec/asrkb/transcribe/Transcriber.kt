package com.braritec.asrkb.transcribe

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Watchdog for a history record whose result comes later: [startWatch] reports the start at once
 * and a timeout when the watch is not cancelled within its time.
 */
class Transcriber(private val scope: CoroutineScope) {

    interface Callback {
        fun onStarted(recordId: String)
        fun onTimeout(recordId: String, message: String, fromUpstreamSilence: Boolean)
        fun onProgress(recordId: String, text: String)
    }

    /** One running watch. */
    class Job internal constructor(private val job: kotlinx.coroutines.Job) {
        fun cancel() = job.cancel()
    }

    /** The timeout is reported with [text]'s value then, as the watchdog's own verdict. */
    fun startWatch(recordId: String, callback: Callback, timeoutMs: Long, text: () -> String): Job {
        // onStarted runs on the caller's thread, before the watch is launched.
        callback.onStarted(recordId)
        return Job(scope.launch {
            // Cancelling while delay waits ends the watch without onTimeout; once onTimeout has
            // begun, cancel does not stop it.
            delay(timeoutMs)
            callback.onTimeout(recordId, text(), true)
        })
    }

    companion object {
        /**
         * SupervisorJob keeps one failing watch from cancelling the others in the scope.
         */
        fun defaultScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }
}
