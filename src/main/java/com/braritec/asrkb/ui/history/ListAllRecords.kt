/*
 * Loads every stored history record and returns an empty list if the store throws, so callers
 * always get a list back.
 */
package com.braritec.asrkb.ui.history

import android.util.Log
import com.braritec.asrkb.store.AsrHistoryStore.AsrHistoryRecord
import kotlinx.coroutines.CoroutineScope

internal class ListAllRecords(
    private val activity: AsrHistoryActivity
) : suspend (CoroutineScope) -> List<AsrHistoryRecord> {

    override suspend fun invoke(scope: CoroutineScope): List<AsrHistoryRecord> {
        // The call runs in the caller's current coroutine context.
        return try {
            activity.store.listAll()
        } catch (e: Exception) {
            Log.e("AsrHistoryActivity", "listAll failed", e)
            emptyList()
        }
    }
}
