package com.braritec.asrkb.store

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File
import java.util.UUID

/**
 * The history of transcriptions: one record per recognised (or failed) recording, kept as JSON in
 * the app's files. Every instance works on the same file under one lock.
 */
class AsrHistoryStore(context: Context) {

    /**
     * Every instance points at this same path, which is why LOCK lives in the companion rather
     * than per instance.
     */
    private val file = File(context.applicationContext.filesDir, FILE_NAME)

    /**
     * Enums are stored by name, so renaming a constant makes older records fail to load.
     */
    enum class TranscriptionStatus { PROCESSING, DONE, FAILED }

    enum class AiPostStatus { NONE, DONE, FAILED, SKIPPED }

    /** Field order is the positional order the Java factories use. */
    @Serializable
    data class AsrHistoryRecord(
        val id: String = UUID.randomUUID().toString(),
        val timestamp: Long = System.currentTimeMillis(),
        val text: String = "",
        val vendorId: String = "",
        val audioMs: Long = 0L,
        val procMs: Long = 0L,
        val totalMs: Long = 0L,
        val source: String = RecordSource.defaultSource(),
        val postprocessed: Boolean = false,
        val aiPostMs: Long = 0L,
        val aiPostStatus: AiPostStatus? = AiPostStatus.NONE,
        val charCount: Int = 0,
        val audioFileBytes: Long = 0L,
        val modelName: String = "",
        val edited: Boolean = false,
        val recordStartedAt: Long = 0L,
        val recordStoppedAt: Long = 0L,
        val uploadStartedAt: Long = 0L,
        val uploadFinishedAt: Long = 0L,
        val firstPartialAt: Long = 0L,
        val finalResultAt: Long = 0L,
        val insertedAt: Long = 0L,
        val aiPostStartedAt: Long = 0L,
        val aiPostFinishedAt: Long = 0L,
        val lastAttemptAt: Long = 0L,
        val audioFileSavingStatus: String? = null,
        val audioFilePath: String? = null,
        val diagnosticLog: String = "",
        val folderPath: String? = null,
        val status: TranscriptionStatus = TranscriptionStatus.DONE,
        val errorMessage: String? = null,
        val updatedAt: Long = timestamp,
        val attemptCount: Int = 0,
        val note: String? = null,
        val posleZamen: String? = null,
        val feedback: Int = 0,
        val problemFlags: String? = null,
        val feedbackLabel: String? = null,
        val sourcePackage: String? = null,
        val requestId: String? = null,
        val sessionId: String? = null
    )

    /** Newest first. */
    fun listAll(): List<AsrHistoryRecord> = synchronized(LOCK) { read() }.sortedByDescending { it.timestamp }

    /**
     * An existing id is replaced and the record moves to the end of the file; listAll sorts by
     * timestamp, so file order does not matter.
     */
    fun addRecord(record: AsrHistoryRecord) = synchronized(LOCK) {
        write(read().filter { it.id != record.id } + record)
    }

    /** Replaces the record with [transform]'s result; returns it, or null when no record has [id]. */
    fun updateRecord(id: String, transform: (AsrHistoryRecord) -> AsrHistoryRecord): AsrHistoryRecord? =
        synchronized(LOCK) {
            val all = read()
            // A missing id writes nothing.
            val old = all.firstOrNull { it.id == id } ?: return null
            // transform runs while LOCK is held; anything it writes to the store is overwritten by
            // the write below, which uses the list read above.
            val updated = transform(old)
            write(all.map { if (it.id == id) updated else it })
            updated
        }

    /** Returns how many records went. */
    fun deleteByIds(ids: Collection<String>): Int = synchronized(LOCK) {
        val all = read()
        val kept = all.filter { it.id !in ids }
        write(kept)
        // Ids that match no record, or appear twice in ids, add nothing to the count.
        all.size - kept.size
    }

    fun setFeedback(id: String, label: String) {
        updateRecord(id) { it.copy(feedbackLabel = label) }
    }

    /**
     * A missing file reads as no history; malformed JSON throws out of every public method.
     */
    private fun read(): List<AsrHistoryRecord> =
        if (file.exists()) JSON.decodeFromString(SERIALIZER, file.readText()) else emptyList()

    private fun write(records: List<AsrHistoryRecord>) {
        val tmp = File(file.path + ".tmp")
        // Written to a side file and then renamed over the history, so a reader never sees a
        // half-written list.
        tmp.writeText(JSON.encodeToString(SERIALIZER, records))
        tmp.renameTo(file)
    }

    /**
     * Blank paths are dropped before limit is applied, so newer failed records without a path do
     * not use up the limit; equal paths collapse in the set, which can give fewer than limit.
     */
    companion object {
        /** The paths ([path]) of the newest [limit] failed records, kept out of storage clean-ups. */
        fun failedRecordPaths(records: List<AsrHistoryRecord>, limit: Int, path: (AsrHistoryRecord) -> String?): Set<String> =
            records.filter { it.status == TranscriptionStatus.FAILED }.sortedByDescending { it.timestamp }
                .mapNotNull { path(it)?.takeIf(String::isNotBlank) }.take(limit).toSet()

        private const val FILE_NAME = "asr_history.json"
        private val LOCK = Any()
        /**
         * Keys this class does not declare are skipped, and fields absent from the file take the
         * constructor defaults.
         */
        private val JSON = Json { ignoreUnknownKeys = true }
        private val SERIALIZER = ListSerializer(AsrHistoryRecord.serializer())
    }
}
