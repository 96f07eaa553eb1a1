package com.braritec.asrkb.transcribe

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** Watches one retry attempt: unless cancelled in time, its listener hears of the timeout. */
class AttemptSupervisor(private val executor: ScheduledExecutorService) {

    fun interface Listener {
        fun onTimeout(recordId: String, message: String)
    }

    /**
     * cancel(false) never interrupts a listener already running; cancel returns false once the
     * timeout has started or ended.
     */
    class AttemptAction internal constructor(private val timeout: ScheduledFuture<*>) {
        /** True when the attempt ended before its timeout fired. */
        fun cancel(): Boolean = timeout.cancel(false)
    }

    /** [statusText] is read when the timeout fires and becomes the failure message. */
    fun begin(recordId: String, listener: Listener, timeoutMs: Long, statusText: () -> String): AttemptAction =
        AttemptAction(executor.schedule({ listener.onTimeout(recordId, statusText()) }, timeoutMs, TimeUnit.MILLISECONDS))

    companion object {
        // A daemon thread, so a pending timeout never keeps the process alive; this one thread
        // runs every listener in turn.
        fun defaultExecutor(): ScheduledExecutorService =
            Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "AttemptSupervisor").apply { isDaemon = true } }
    }
}
