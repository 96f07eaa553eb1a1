/*
 * Saves the edited text and note for one history record on the IO dispatcher, then, back in the
 * calling context, dismisses the edit holder and shows a saved toast.
 */
package com.braritec.asrkb.ui.history

import android.content.Context
import android.widget.Toast
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrHistoryStore.AsrHistoryRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveEditAndNotify(
    private val holder: AsrHistoryActivity.HistoryAdapter.ViewHolder,
    private val context: Context?,
    private val activity: AsrHistoryActivity,
    private val record: AsrHistoryRecord,
    private val text: String,
    private val note: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.IO) {
            // Only text and note change, and every other field is copied from the stored row.
            activity.store.updateRecord(record.id) { r ->
                r.copy(text = text, note = note)
            }
        }
        // These steps run only after the store write returns. If the update throws, the holder
        // stays open and no toast appears.
        holder.dismiss(context!!)
        Toast.makeText(context, R.string.savedMessage, Toast.LENGTH_SHORT).show()
    }
}
