package com.braritec.asrkb.ui.settings.transcription

import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import asr.FallbackWarmer
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrSettings
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standins.ModesServer
import java.util.concurrent.atomic.AtomicLong

@RunWith(RobolectricTestRunner::class)
class TranscriptionSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AsrSettings(app)

    @Before
    fun noFetchUnlessAsked() {
        // An empty base URL means no catalog fetch unless a test sets one.
        app.getSharedPreferences("asr_settings", 0).edit().clear().putString("modes_base_url", "").commit()
    }

    private fun open() = Robolectric.buildActivity(TranscriptionSettingsActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun items(v: AutoCompleteTextView) = (0 until v.adapter.count).map { v.adapter.getItem(it).toString() }

    /** Opens the dropdown and picks the entry at [pos] as a tap would. */
    private fun pick(v: AutoCompleteTextView, pos: Int) {
        v.showDropDown()
        idle()
        val list = shadowOf(app).latestListPopupWindow.listView!!
        list.performItemClick(list.getChildAt(pos), pos, list.adapter.getItemId(pos))
        idle()
    }

    private fun shown(a: TranscriptionSettingsActivity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE
    private fun text(a: TranscriptionSettingsActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun builtInCatalogOffersTheTwoModesAndStoresThePick() {
        val a = open()
        val modes = a.findViewById<AutoCompleteTextView>(R.id.speedModeDropdown)
        // With no stored catalog, the built-in one applies: two modes, with Fast preselected.
        assertEquals(listOf("Economy", "Fast"), items(modes))
        assertEquals("Fast", modes.text.toString())
        assertEquals("Quicker transcription.", text(a, R.id.speedModeDesc))
        // One level only: no level choice, no examples, no level description.
        assertEquals(listOf(false, false, false, false),
            listOf(R.id.levelLayout, R.id.examplesPager, R.id.modeDescText, R.id.refinedText).map { shown(a, it) })

        // Picking economy stores both the speed mode and the economy flag.
        pick(modes, 0)
        assertEquals("econom", prefs.modeSpeed)
        assertEquals(true, prefs.economyMode)
        assertEquals("Slower, lower-cost transcription.", text(a, R.id.speedModeDesc))
    }

    @Test
    @Config(qualifiers = "ru")
    fun fetchedCatalogInTheScreenLanguageRepopulatesTheScreen() {
        // use closes the server when the block ends, even if an assertion fails.
        ModesServer().use { server ->
            app.getSharedPreferences("asr_settings", 0).edit().putString("modes_base_url", server.baseUrl()).commit()
            // The warmer keeps a process-wide cooldown; another test's warm-up must not hold this one back.
            FallbackWarmer::class.java.getDeclaredField("warmLastMs").apply { isAccessible = true }
                .let { (it.get(null) as AtomicLong).set(0) }
            val a = open()
            val modes = a.findViewById<AutoCompleteTextView>(R.id.speedModeDropdown)
            val end = System.currentTimeMillis() + 10_000
            // Polls for up to 10 s until the fetched catalog's three modes replace the built-in
            // two.
            while (items(modes).size != 3 && System.currentTimeMillis() < end) { Thread.sleep(20); idle() }

            // Exactly one request, with the language taken from the "ru" qualifier.
            assertEquals(listOf("GET /v2/modes?lang=ru"), server.requests)
            assertEquals(listOf("Быстрый", "Эконом", "Премиум"), items(modes))
            // The language of the fetched catalog is stored alongside it.
            assertEquals("ru", prefs.modesLang)
            assertEquals("Быстрый", modes.text.toString())
            assertEquals("Быстрое распознавание (ru)", text(a, R.id.speedModeDesc))
            val levels = a.findViewById<AutoCompleteTextView>(R.id.levelDropdown)
            assertEquals(listOf("Чисто", "Отделка"), items(levels))
            assertEquals("Чисто", levels.text.toString())
            assertEquals("Без слов-паразитов", a.findViewById<TextInputLayout>(R.id.levelLayout).helperText)
            // The fast mode has no examples of its own, so the three built-in ones show.
            assertEquals(3, a.findViewById<ViewPager2>(R.id.examplesPager).adapter!!.itemCount)
            // The indicator reads page / total.
            assertEquals("1 / 3", text(a, R.id.pageIndicator))
            assertEquals("Чисто убирает паузы, Отделка переписывает.", text(a, R.id.modeDescText))
        }
    }

    @Test
    fun pickedModeAndLevelsAreStoredAndTheViewsFollow() {
        prefs.modesRaw = ModesServer.catalog("en")
        val a = open()
        val modes = a.findViewById<AutoCompleteTextView>(R.id.speedModeDropdown)
        val levels = a.findViewById<AutoCompleteTextView>(R.id.levelDropdown)
        val pager = a.findViewById<ViewPager2>(R.id.examplesPager)

        // In this catalog, position 1 is the economy mode.
        pick(modes, 1)
        assertEquals("econom", prefs.modeSpeed)
        assertEquals(listOf("As said", "Clean", "Refined"), items(levels))
        assertEquals("Clean", levels.text.toString())
        // The economy mode brings one example of its own; without levels_about the description
        // lists each level.
        assertEquals(1, pager.adapter!!.itemCount)
        assertEquals("1 / 1", text(a, R.id.pageIndicator))
        // Levels are joined as "name — description" with a blank line between them.
        assertEquals("As said — Word for word\n\nClean — Without filler words\n\nRefined — Rewritten neatly",
            text(a, R.id.modeDescText))

        pick(levels, 2)
        assertEquals("refined", prefs.levelId)
        assertEquals("Refined", levels.text.toString())
        assertEquals("Rewritten neatly", a.findViewById<TextInputLayout>(R.id.levelLayout).helperText)

        // Tapping a level's line on the example page picks that level.
        val page = (pager.getChildAt(0) as RecyclerView).getChildAt(0)
        val lines = page.findViewById<LinearLayout>(R.id.exampleLevels)
        assertEquals("As said: so like tomorrow at nine I mean", (lines.getChildAt(0) as TextView).text.toString())
        lines.getChildAt(0).performClick()
        assertEquals("said", prefs.levelId)
        assertEquals("As said", levels.text.toString())
        // The picks outlive the screen.
        assertEquals("As said", open().findViewById<AutoCompleteTextView>(R.id.levelDropdown).text.toString())

        // Premium has one level, so the refined level is pointed to in the mode that has it.
        pick(modes, 2)
        // Picking premium also stores its profile, p3.
        assertEquals("premium/p3", prefs.modeSpeed + "/" + prefs.modeProfile)
        assertEquals(listOf(false, false, false), listOf(R.id.levelLayout, R.id.examplesPager, R.id.modeDescText).map { shown(a, it) })
        assertEquals("Refined is available in the Fast mode", text(a, R.id.refinedText))
    }
}
