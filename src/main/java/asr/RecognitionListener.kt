package asr

/**
 * What a recogniser reports: the input level, named stages, the final text or an error, and the
 * end of the session. Every member has an empty default, so a listener overrides what it needs.
 */
interface RecognitionListener {
    /** The connection is up and audio can flow. */
    fun onReady() {}

    fun onStart() {}

    /** Input level, 0..1. */
    fun onAmplitude(level: Float) {}

    /**
     * ParallelAsrEngine passes stages and their data through unchanged.
     */
    fun onStage(stage: String, data: Map<String, Any>) {}

    /**
     * In ParallelAsrEngine, this is the one call that also reports the request duration.
     */
    fun onFinal(text: String) {}

    fun onError(message: String) {}

    fun onEnd() {}

    /** The name the recogniser's clients (services, sinks) give the listener. */
    interface Callback : RecognitionListener
}
