package com.braritec.asrkb.transcribe

import kotlin.jvm.internal.Ref
import app.queue.TranscriptionJob
import asr.RecognitionListener

internal class TranscriptionCallback(
    private val startTimeMs: Long,
    private val service: TranscriptionService,
    private val job: TranscriptionJob,
    private val sentAt: Ref.LongRef
) : RecognitionListener.Callback {
    override fun onReady() {}

    override fun onAmplitude(amplitude: Float) {}

    override fun onFinal(text: String) {
        // Time from startTimeMs to the final result, clamped at 0 if the clock moves backwards.
        val totalMs = (System.currentTimeMillis() - startTimeMs).coerceAtLeast(0)
        // sentAt.element is read now, so handleFinal gets its value at the moment the final text
        // arrives.
        service.handleFinal(job, text, sentAt.element, totalMs)
    }

    override fun onError(message: String) {
        service.handleFailure(job, message)
    }
}
