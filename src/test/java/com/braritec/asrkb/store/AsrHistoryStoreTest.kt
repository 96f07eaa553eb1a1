package com.braritec.asrkb.store

import android.content.Context
import org.robolectric.RuntimeEnvironment
import app.queue.HistoryRecordFactory
import com.braritec.asrkb.ime.AsrErrorRecordFactory
import com.braritec.asrkb.store.AsrHistoryStore.TranscriptionStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AsrHistoryStoreTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun factoryRecordsKeepTheirFieldsThroughTheStore() {
        val store = AsrHistoryStore(ctx)
        // Arguments in order: id, timestamp, vendor, audio ms, model, file bytes, path,
        // diagnostics. The record starts as PROCESSING with source "floating".
        store.addRecord(HistoryRecordFactory.instance.createRecord("p1", 1000L, "vendor", 2500L, "model", 4096L, "/audio/p1.ogg", "diag"))
        // An error record gets "[ERROR] " before its message, status FAILED and source "ime".
        store.addRecord(AsrErrorRecordFactory.INSTANCE.createErrorRecord("e1", 2000L, "boom", null, "vendor", 700L, "model", "log"))

        // A new instance reads what was saved. The list is newest first, so e1 (2000) comes before
        // p1 (1000).
        val all = AsrHistoryStore(ctx).listAll()
        assertEquals(listOf("e1", "p1"), all.map { it.id })
        val err = all[0]
        assertEquals("[ERROR] boom", err.text)
        assertEquals("boom", err.errorMessage)
        assertEquals(TranscriptionStatus.FAILED, err.status)
        assertEquals("ime", err.source)
        val pending = all[1]
        assertEquals(TranscriptionStatus.PROCESSING, pending.status)
        assertEquals("floating", pending.source)
        assertEquals("/audio/p1.ogg", pending.audioFilePath)
        // updatedAt starts at the creation timestamp.
        assertEquals(listOf(2500L, 4096L, 1000L), listOf(pending.audioMs, pending.audioFileBytes, pending.updatedAt))
    }

    @Test
    fun updateFeedbackAndDeleteSurviveANewInstance() {
        val store = AsrHistoryStore(ctx)
        for ((id, ts) in listOf("a" to 1L, "b" to 2L, "c" to 3L)) {
            store.addRecord(HistoryRecordFactory.instance.createRecord(id, ts, "v", 0L, "m", 0L, "", ""))
        }
        store.updateRecord("a") { it.copy(text = "hello", status = TranscriptionStatus.DONE) }
        store.setFeedback("b", "dislike")
        // An unknown id gives null and no new record.
        assertNull(store.updateRecord("missing") { it })
        // Only ids that were actually removed are counted.
        assertEquals(1, store.deleteByIds(listOf("c", "missing")))

        val all = AsrHistoryStore(ctx).listAll()
        // Newest first: b (2) before a (1). c is gone.
        assertEquals(listOf("b", "a"), all.map { it.id })
        assertEquals("dislike", all[0].feedbackLabel)
        assertEquals("hello" to TranscriptionStatus.DONE, all[1].text to all[1].status)
    }
}
