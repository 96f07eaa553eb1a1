package com.braritec.asrkb.ui.settings.search

import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrSettings
import com.braritec.asrkb.ui.settings.transcription.TranscriptionSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import settingssearch.SearchIndex
import settingssearch.SearchNavigator
import standins.ModesServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsSearchActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun cachedCatalogNoFetch() {
        // An empty base URL keeps the screen from fetching, so the cached catalog below supplies
        // the entries.
        app.getSharedPreferences("asr_settings", 0).edit().clear().putString("modes_base_url", "").commit()
        AsrSettings(app).modesRaw = ModesServer.catalog("en")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private class Screen(val a: SettingsSearchActivity) {
        val field: EditText = a.findViewById(R.id.ET_SEARCH)
        val list: RecyclerView = a.findViewById(R.id.RV_RESULTS)
        val empty: TextView = a.findViewById(R.id.TV_EMPTY)
        fun row(i: Int): View = list.getChildAt(i)
        fun titles() = (0 until list.childCount).map { row(it).findViewById<TextView>(R.id.TV_TITLE).text.toString() }
        fun screenOf(i: Int) = row(i).findViewById<TextView>(R.id.TV_SCREEN).text.toString()
    }

    /** Types [q] and checks the rows the list comes to show (its diff runs off the main thread). */
    private fun Screen.type(q: String, vararg expected: String) {
        field.setText(q)
        // Polls for up to 5 s. Each round runs main-thread work and lays the list out by hand,
        // since no window does it, so childCount shows the current rows.
        val end = System.currentTimeMillis() + 5_000
        while (titles() != expected.toList() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle(); list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        }
        assertEquals(expected.toList(), titles())
    }

    private fun open() = Screen(Robolectric.buildActivity(SettingsSearchActivity::class.java).setup().get())

    @Test
    fun queryFiltersAndAResultOpensItsScreenWithTheItemHighlighted() {
        val s = open()
        // An empty query lists every index entry in index order.
        s.type("", *SearchIndex.entries(app).map { it.title }.toTypedArray())
        val imm = app.getSystemService(InputMethodManager::class.java)
        // The search field takes the keyboard when the screen opens.
        assertTrue(shadowOf(imm).isSoftInputVisible)

        // Title matches rank before matches in the path or tags.
        s.type(" LEVEL ", "Polish level", "About the levels", "Examples")
        assertEquals("Transcription → Polish level", s.screenOf(2))
        s.type("refined", "Polish level")

        s.row(0).performClick()
        assertEquals(false, shadowOf(imm).isSoftInputVisible)
        assertTrue(s.a.isFinishing)
        val started = shadowOf(s.a).nextStartedActivity
        assertEquals(TranscriptionSettingsActivity::class.java.name, started.component!!.className)
        // The extra carries the id of the view to highlight on the target screen.
        assertEquals(R.id.levelLayout, started.getIntExtra(SearchNavigator.EXTRA_ID, 0))

        val target = Robolectric.buildActivity(TranscriptionSettingsActivity::class.java, started).setup().get()
        val item = target.findViewById<View>(R.id.levelLayout)
        assertEquals(target.getColor(R.color.searchHighlight), (item.background as ColorDrawable).color)
        // After HIGHLIGHT_MS the highlight is removed entirely, not just recolored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SearchNavigator.HIGHLIGHT_MS))
        assertEquals(null, item.background)
    }

    @Test
    fun noMatchShowsTheEmptyTextAndClearingShowsEverything() {
        val s = open()
        s.type("zzz")
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(s.empty.visibility, s.list.visibility))
        s.type("", *SearchIndex.entries(app).map { it.title }.toTypedArray())
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(s.empty.visibility, s.list.visibility))
    }
}
