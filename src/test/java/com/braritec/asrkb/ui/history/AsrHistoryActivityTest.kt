package com.braritec.asrkb.ui.history

import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import app.queue.TranscriptionJob
import asr.Provider
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrHistoryStore
import com.braritec.asrkb.store.AsrHistoryStore.AsrHistoryRecord
import com.braritec.asrkb.store.AudioCatalog
import com.braritec.asrkb.transcribe.TranscriptionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standins.LiveAsrServer
import standins.VideoServiceServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AsrHistoryActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val store = AsrHistoryStore(app)

    private fun open(): AsrHistoryActivity = Robolectric.buildActivity(AsrHistoryActivity::class.java).setup().get()

    /** Lets the store work (IO threads) and the screen catch up until [done]. */
    private fun waitUntil(done: () -> Boolean) {
        // At most 200 rounds of 10 ms, about two seconds, before the test fails.
        repeat(200) {
            // Store results arrive from IO threads as posted main-thread work, which runs only
            // when the looper is idled.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("screen did not settle")
    }

    private fun AsrHistoryActivity.rows(): List<View> {
        val list = findViewById<RecyclerView>(R.id.historyList)
        // RecyclerView creates its row views only during layout. 4000 px is tall enough for every
        // row these tests add.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun AsrHistoryActivity.texts() = rows().map { it.findViewById<TextView>(R.id.historyText).text.toString() }

    private fun View.button(id: Int) = findViewById<Button>(id)

    @Test
    fun listsNewestFirstAndSavesAnEdit() {
        // Records are added out of timestamp order so the check proves the list sorts by
        // timestamp, not by insertion.
        store.addRecord(AsrHistoryRecord(id = "old", timestamp = 1000, text = "oldest"))
        store.addRecord(AsrHistoryRecord(id = "new", timestamp = 3000, text = "newest"))
        store.addRecord(AsrHistoryRecord(id = "mid", timestamp = 2000, text = "middle"))
        val screen = open()
        waitUntil { screen.texts() == listOf("newest", "middle", "oldest") }

        // Newest first, so index 1 is "middle".
        val row = screen.rows()[1]
        row.button(R.id.historyEdit).performClick()
        assertEquals("middle", row.findViewById<EditText>(R.id.historyEditText).text.toString())
        row.findViewById<EditText>(R.id.historyEditText).setText("middle, fixed")
        row.findViewById<EditText>(R.id.historyEditNote).setText("checked")
        row.button(R.id.historyEditSave).performClick()
        // The save runs off the main thread; the toast marks that it has finished.
        waitUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.savedMessage) }

        val saved = store.listAll().single { it.id == "mid" }
        // Text and note are both written to the store.
        assertEquals("middle, fixed" to "checked", saved.text to saved.note)
        waitUntil { screen.texts()[1] == "middle, fixed" }
        val shown = screen.rows()[1]
        // After saving, the row's editor is collapsed again.
        assertEquals(View.GONE, shown.findViewById<View>(R.id.historyEditor).visibility)
        assertEquals("checked", shown.findViewById<TextView>(R.id.historyNote).text.toString())
    }

    @Test
    fun deletesTheSelectedAndMarksADislike() {
        for ((id, ts) in listOf("a" to 1L, "b" to 2L, "c" to 3L)) store.addRecord(AsrHistoryRecord(id = id, timestamp = ts, text = "text $id"))
        val screen = open()
        waitUntil { screen.rows().size == 3 }

        // Newest first, so row 2 is "a", the record with timestamp 1.
        screen.rows()[2].button(R.id.historyDislike).performClick()
        waitUntil { !screen.rows()[2].button(R.id.historyDislike).isEnabled }
        assertEquals(screen.getString(R.string.historyDisliked), screen.rows()[2].button(R.id.historyDislike).text.toString())
        val disliked = store.listAll().single { it.id == "a" }
        // A dislike is stored as feedback 2 with the label "dislike".
        assertEquals(2 to "dislike", disliked.feedback to disliked.feedbackLabel)

        // With nothing selected, delete removes nothing.
        screen.findViewById<Button>(R.id.historyDelete).performClick()
        assertEquals(3, store.listAll().size)
        // Rows 0 and 2 are "c" and "a", which leaves "b".
        for (i in listOf(0, 2)) screen.rows()[i].findViewById<CheckBox>(R.id.historySelect).performClick()
        screen.findViewById<Button>(R.id.historyDelete).performClick()
        waitUntil { screen.texts() == listOf("text b") }
        assertEquals(listOf("b"), store.listAll().map { it.id })
        // The count message uses the plural here and the singular below.
        assertEquals("2 records deleted", ShadowToast.getTextOfLatestToast())
        // The remaining row's checkbox comes back cleared and enabled.
        assertTrue(screen.rows()[0].findViewById<CheckBox>(R.id.historySelect).let { !it.isChecked && it.isEnabled })

        screen.rows()[0].findViewById<CheckBox>(R.id.historySelect).performClick()
        screen.findViewById<Button>(R.id.historyDelete).performClick()
        waitUntil { screen.findViewById<View>(R.id.historyEmpty).visibility == View.VISIBLE }
        assertEquals("1 record deleted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun videoSessionsPlayAndRecordingFilesBind() {
        // The folder path decides the file button: a session directory gives "play video", even an
        // empty one; an existing file gives "save recording"; a missing file gives a disabled
        // "missing" button; no path hides the button.
        val sessions = File(app.filesDir, "video_sessions").apply { mkdirs() }
        val session = File(sessions, "s1").apply { mkdirs() }
        val segment = File(session, "seg_1.mp4").apply { writeBytes(ByteArray(64) { 1 }) }
        val emptySession = File(sessions, "s2").apply { mkdirs() }
        store.addRecord(AsrHistoryRecord(id = "v1", timestamp = 4, text = "video", folderPath = session.path))
        store.addRecord(AsrHistoryRecord(id = "v2", timestamp = 3, text = "empty video", folderPath = emptySession.path))
        store.addRecord(AsrHistoryRecord(id = "f1", timestamp = 2, text = "file", folderPath = segment.path))
        store.addRecord(AsrHistoryRecord(id = "f2", timestamp = 1, text = "gone", folderPath = File(sessions, "nothing.mp4").path))
        store.addRecord(AsrHistoryRecord(id = "t", timestamp = 0, text = "plain"))
        val screen = open()
        waitUntil { screen.rows().size == 5 }

        val buttons = screen.rows().map { it.button(R.id.historyFile) }
        assertEquals(
            listOf(R.string.historyPlayVideo, R.string.historyPlayVideo, R.string.historySaveRecording, R.string.historyFileMissing).map(screen::getString),
            buttons.take(4).map { it.text.toString() })
        // Enabled flags for the first four rows, then the fifth row's visibility.
        assertEquals(listOf(true, true, true, false, View.GONE), buttons.take(4).map { it.isEnabled } + buttons[4].visibility)

        buttons[0].performClick()
        // The loading view shows at once on the click, before the segment is found.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.historyLoading).visibility)
        val video = screen.findViewById<VideoView>(R.id.historyVideo)
        waitUntil { video.visibility == View.VISIBLE }
        // Playing a session plays the segment file inside its directory.
        assertEquals(segment.path, shadowOf(video).videoPath)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.historyLoading).visibility)

        buttons[1].performClick()
        // An empty session can't be played; the toast says so and loading is hidden again.
        waitUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.historyVideoUnavailable) }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.historyLoading).visibility)
    }

    @Test
    fun savesARecordingToTheVideoService() {
        val recording = File(app.filesDir, "rec.mp4").apply { writeBytes(ByteArray(300) { 7 }) }
        store.addRecord(AsrHistoryRecord(id = "r", text = "recorded", folderPath = recording.path, sessionId = "sess-9"))
        VideoServiceServer().use { service ->
            app.getSharedPreferences("asr_settings", 0).edit().putString("video_upload_base_url", service.url()).commit()
            val screen = open()
            waitUntil { screen.rows().size == 1 }
            val save = screen.rows()[0].button(R.id.historyFile)
            save.performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.historyRecordingSaved) }
            // The upload is recorded as session, segment index and size: sess-9, segment 0, 300
            // bytes.
            assertEquals(listOf("sess-9/0 300"), service.uploads)

            // Emptying the file makes the second save fail; the button is usable again and nothing
            // more is uploaded.
            recording.writeBytes(ByteArray(0))
            save.performClick()
            waitUntil { ShadowToast.getTextOfLatestToast().startsWith("Could not save the recording: segment file missing or empty") }
            assertTrue(save.isEnabled)
            assertEquals(1, service.uploads.size)
        }
    }

    @Test
    fun theOpenListShowsARecordTheServiceAdds() = LiveAsrServer().use { server ->
        app.getSharedPreferences("asr_settings", 0).edit().putString("live_asr_url", server.url()).commit()
        store.addRecord(AsrHistoryRecord(id = "a", timestamp = 1, text = "earlier"))
        val screen = open()
        waitUntil { screen.texts() == listOf("earlier") }
        // 16000 bytes of 16-bit little-endian samples is 8000 samples, 500 ms at 16 kHz. Each
        // sample is ±0x2000 = ±8192, a quarter of 32768.
        val pcm = ByteArray(16000) { if (it % 2 == 0) 0 else if (it % 4 == 1) 0x20 else -0x20 }   // 500 ms at level 25%
        val job = TranscriptionJob("svc", AudioCatalog.saveWav(app, "svc", pcm).path, pcm, Provider.Gemini, 500, System.currentTimeMillis(),
            null, pcm.size.toLong(), "", AsrHistoryStore.AiPostStatus.NONE, 0L)
        assertTrue(TranscriptionService.enqueue(app, job))
        // Enqueueing only records a service start; the test builds the service from that intent
        // and runs it.
        Robolectric.buildService(TranscriptionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The open screen shows the new record on top without being reopened.
        waitUntil { screen.texts() == listOf("heard 500 ms at level 25%", "earlier") }
    }
}
