/*
 * Compares history records by timestamp alone, so equal timestamps compare as 0.
 */
package com.braritec.asrkb.ui.history

import com.braritec.asrkb.store.AsrHistoryStore.AsrHistoryRecord

// Orders records by descending timestamp
class NewestFirstComparator : Comparator<AsrHistoryRecord> {

    /**
     * The arguments are swapped: with a at 200 and b at 100, compareValues(100, 200) is negative,
     * so a sorts first.
     */
    override fun compare(a: AsrHistoryRecord, b: AsrHistoryRecord): Int =
        compareValues(b.timestamp, a.timestamp)
}
