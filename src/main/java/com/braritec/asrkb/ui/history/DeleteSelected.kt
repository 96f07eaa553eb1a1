/*
 * Deletes the selected history records on the IO dispatcher, then shows how many were removed,
 * clears the adapter's busy state and refreshes the empty-state view.
 */
package com.braritec.asrkb.ui.history

import android.util.Log
import android.widget.Toast
import com.braritec.asrkb.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteSelected(
    private val activity: AsrHistoryActivity,
    private val ids: Set<String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A failed delete is logged and counted as 0, so the toast, busy reset and refresh still
        // run.
        val n = withContext(Dispatchers.IO) {
            try {
                activity.store.deleteByIds(ids)
            } catch (e: Exception) {
                Log.e("AsrHistoryActivity", "deleteByIds failed", e)
                0
            }
        }
        // n both selects the plural form and fills the count.
        val msg = activity.resources.getQuantityString(R.plurals.deleteCount, n, n)
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        activity.adapter.setBusy(false)
        activity.refreshEmptyState()
    }
}
