package com.braritec.asrkb.ui.history

import kotlinx.coroutines.CoroutineScope
import recording.RecordingSaver
import java.io.File

/**
 * Passes name, size and file straight to the saver.
 */
internal class ProcessFile(
    private val saver: RecordingSaver,
    private val name: String,
    private val size: Int,
    private val file: File
) : suspend (CoroutineScope) -> Unit {

    /**
     * Any exception from save propagates to the caller.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        saver.save(name, size, file)
    }
}
