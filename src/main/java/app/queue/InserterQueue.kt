package app.queue

/**
 * The focused field's inserter for results that come from the background (TranscriptionService):
 * the keyboard registers its ordered insertion (InsertionOrderQueue) while an editor is open.
 */
object InserterQueue {
    /**
     * Volatile: set by the keyboard, read on whatever thread a background result arrives.
     */
    @Volatile private var inserter: ((String, String, Long) -> Unit)? = null

    /** (recordId, text, stopMs): the text goes in after earlier recordings. */
    fun register(insert: (String, String, Long) -> Unit) {
        // A later registration replaces the earlier one.
        inserter = insert
    }

    fun unregister(insert: (String, String, Long) -> Unit) {
        // Identity check, so a late unregister from an old keyboard cannot drop a newer one's
        // inserter.
        if (inserter === insert) inserter = null
    }

    fun getOrNull(): ((String, String, Long) -> Unit)? = inserter

    /**
     * How long after the stop a result may still go into the field: 10 s plus the recording's own
     * length, at most a minute. Later results are notified instead.
     */
    fun waitMs(audioMs: Long): Long = (10_000L + audioMs.coerceAtLeast(0L)).coerceAtMost(60_000L)
}
