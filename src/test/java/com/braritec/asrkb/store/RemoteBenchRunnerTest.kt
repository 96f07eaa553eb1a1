package com.braritec.asrkb.store

import android.app.Application
import com.braritec.asrkb.ime.squareWave
import com.braritec.asrkb.store.AsrHistoryStore.AsrHistoryRecord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standins.LiveAsrServer

/** The debug bench report, run against the live ASR stand-in (which answers from the audio it got). */
@RunWith(RobolectricTestRunner::class)
class RemoteBenchRunnerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = LiveAsrServer()
    /**
     * SupervisorJob keeps one failing child from cancelling the others. tearDown cancels the scope
     * so no run outlives the test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @After
    fun tearDown() {
        scope.cancel()
        server.close()
    }

    /** [ms] ms of a square wave of [amplitude], saved as a WAV recording of history record [id]. */
    private fun recording(store: AsrHistoryStore, id: String, ms: Int, amplitude: Int) {
        store.addRecord(AsrHistoryRecord(id = id, audioFilePath = AudioCatalog.saveWav(app, id, squareWave(ms, amplitude)).path))
    }

    @Test
    fun reportRunsEachRecordAndModeUpToFiveTimes() = runBlocking {
        app.getSharedPreferences("asr_settings", 0).edit().putString("live_asr_url", server.url()).commit()
        val store = AsrHistoryStore(app)
        recording(store, "speech", 1000, 8192)
        recording(store, "silent", 200, 0)
        // One record has no audio path, and the next names a file that was never written. The two
        // cases end with different errors below.
        store.addRecord(AsrHistoryRecord(id = "no-audio"))
        store.addRecord(AsrHistoryRecord(id = "gone", audioFilePath = app.filesDir.path + "/nothing.wav"))

        // Nine runs are asked for, yet the rows below show five per record and mode.
        val report = RemoteBenchRunner.buildReport(app, AsrSettings(app), scope, store,
            listOf("speech", "silent", "no-audio", "gone", "unknown"), listOf("fast", "accurate"), 9)

        // A local time to the second with a four-digit offset, such as +0200, and no milliseconds.
        assertTrue(report.getString("updated_at").matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4}")))
        val rows = report.getJSONArray("results").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val speech = rows.filter { it.getString("id") == "speech" }
        assertEquals(List(5) { it + 1 } + List(5) { it + 1 }, speech.map { it.getInt("attempt") })
        assertEquals(List(5) { "fast" } + List(5) { "accurate" }, speech.map { it.getString("mode") })
        for (r in speech) {
            // The WAV header is dropped: 1000 ms of audio; the stand-in takes a quarter of it to answer.
            assertEquals(1000L, r.getLong("audioMs"))
            assertEquals("heard 1000 ms at level 25%", r.getString("text"))
            // 26 is the length of the text above.
            assertEquals(26, r.getInt("chars"))
            assertEquals("", r.getString("error"))
            // The server reports back the mode it was asked for.
            assertEquals(r.getString("mode"), r.getString("serverSpeed"))
            assertEquals(250L, r.getLong("serverRawPostStopMs"))
            assertTrue(r.toString(), r.getLong("phonePostStopMs") in 250L..5000L)
        }
        val silent = rows.filter { it.getString("id") == "silent" }
        assertEquals(10, silent.size)
        assertEquals(List(10) { "no_speech" }, silent.map { it.getString("error") })
        assertEquals(List(10) { "" }, silent.map { it.getString("text") })
        // -1 here: no text came back, so there is no time to measure.
        assertEquals(List(10) { -1L }, silent.map { it.getLong("phonePostStopMs") })
        // A record that never reaches the server gives a row of just two fields, id and error.
        fun errorOf(id: String) = rows.single { it.getString("id") == id }.let { assertEquals(2, it.length()); it.getString("error") }
        assertEquals("record_or_audio_missing", errorOf("no-audio"))
        assertEquals("audio_unreadable", errorOf("gone"))
        assertEquals("record_or_audio_missing", errorOf("unknown"))
        // Only speech and silent reach the server: 2 records × 2 modes × 5 runs = 20. The other
        // three open no session.
        assertEquals(20, server.sessions.get())
    }
}
