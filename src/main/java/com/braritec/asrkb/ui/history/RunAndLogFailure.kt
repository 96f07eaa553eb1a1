/*
 * Runs a plain block and catches any Throwable from it, logging it as a warning so the coroutine
 * does not fail.
 */
package com.braritec.asrkb.ui.history

import android.util.Log
import kotlinx.coroutines.CoroutineScope

internal class RunAndLogFailure(
    private val block: () -> Unit
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            block()
        } catch (t: Throwable) {
            Log.w("AsrHistory", "запись состояния повтора не удалась", t)
        }
    }
}
