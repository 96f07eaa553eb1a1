/*
 * Compares history records only by timestamp, and ties return 0.
 */
package com.braritec.asrkb.ui.history

import com.braritec.asrkb.store.AsrHistoryStore.AsrHistoryRecord

// Orders records by descending timestamp
class NewestFirstComparatorAlt : Comparator<AsrHistoryRecord> {

    /**
     * b comes before a: with a at 50 and b at 80, the result is positive, so b leads.
     */
    override fun compare(a: AsrHistoryRecord, b: AsrHistoryRecord): Int =
        compareValues(b.timestamp, a.timestamp)
}
