package settingssearch

import android.content.Context
import com.braritec.asrkb.R
import com.braritec.asrkb.ui.SettingsActivity
import com.braritec.asrkb.ui.settings.search.SettingsSearchActivity
import com.braritec.asrkb.ui.settings.transcription.TranscriptionSettingsActivity

/** The settings that search can find: every screen of the launcher and the items on them. */
object SearchIndex {
    fun entries(ctx: Context): List<SearchEntry> {
        // Each screen becomes an entry with id 0, which opens it without highlighting anything.
        // The search screen is left out, so search never lists itself.
        val screens = SettingsActivity.SCREENS
            .filter { it.second != SettingsSearchActivity::class.java }
            .map { (title, screen) -> SearchEntry(screen, 0, ctx.getString(title), R.string.app_name, emptyList(), emptyList(), 0) }
        val transcription = TranscriptionSettingsActivity::class.java
        val screen = R.string.transcriptionSettingsTitle
        val level = ctx.getString(R.string.levelLabel)
        // The examples and description entries have the level section in their path. They scroll
        // to their label (anchor) while the item itself is highlighted.
        return screens + listOf(
            SearchEntry(transcription, R.id.speedModeDropdown, ctx.getString(R.string.speedModeLabel), screen,
                emptyList(), listOf("speed", "economy", "fast", "premium"), 0),
            SearchEntry(transcription, R.id.levelLayout, level, screen,
                emptyList(), listOf("polish", "clean", "refined", "punctuation"), 0),
            SearchEntry(transcription, R.id.examplesPager, ctx.getString(R.string.examplesLabel), screen,
                listOf(level), listOf("before", "after", "sample"), R.id.examplesLabel),
            SearchEntry(transcription, R.id.modeDescText, ctx.getString(R.string.modeDescLabel), screen,
                listOf(level), listOf("description", "about"), R.id.modeDescLabel),
        )
    }
}
