package app.video

import android.app.Application
import com.braritec.asrkb.store.AsrHistoryStore
import com.braritec.asrkb.store.AsrHistoryStore.AsrHistoryRecord
import com.braritec.asrkb.store.AsrHistoryStore.TranscriptionStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoSessionCleanupTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun keepsTheNewestTenAndFailedSessions() {
        val dirs = (1..13).map { i ->
            VideoSessionManager.INSTANCE.sessionDir(app, "s$i").apply {
                resolve("seg_1.mp4").writeBytes(ByteArray(10))
                // Modification times grow with i, so s13 is the newest session.
                setLastModified(1_000_000L * i)
            }
        }
        val store = AsrHistoryStore(app)
        store.addRecord(AsrHistoryRecord(id = "failed", status = TranscriptionStatus.FAILED, folderPath = dirs[0].path))
        store.addRecord(AsrHistoryRecord(id = "done", folderPath = dirs[1].path))

        VideoSessionManager.INSTANCE.cleanupOldSessions(app)

        // The ten newest (s4 to s13) stay, and s1 stays because its record failed. s2 has a
        // finished record, and it goes along with s3.
        assertEquals(listOf("s1") + (4..13).map { "s$it" }, dirs.filter { it.exists() }.map { it.name })
    }
}
