/*
 * Writes a feedback value onto one history record by copying the row with the new value. Store
 * exceptions are not caught here.
 */
package com.braritec.asrkb.ui.history

import kotlinx.coroutines.CoroutineScope

internal class MarkDislike(
    private val activity: AsrHistoryActivity,
    private val id: String,
    private val feedback: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The record update runs before the separate dislike mark.
        activity.store.updateRecord(id) { row ->
            row.copy(feedback = feedback)
        }
        // A feedback value of 2 also records the "dislike" mark
        if (feedback == 2) {
            activity.store.setFeedback(id, "dislike")
        }
    }
}
