/*
 * Suspending callback, in Kotlin's continuation form, that receives one raw audio chunk.
 */
package asr;

import kotlin.coroutines.Continuation;

public interface AudioChunkHandler {
    Object process(byte[] audioChunk, Continuation continuation);
}
