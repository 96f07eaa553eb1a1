package com.braritec.asrkb.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import com.braritec.asrkb.R
import com.braritec.asrkb.ui.history.AsrHistoryActivity

/** The launcher: lists the app's screens and opens each one. */
class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val list = findViewById<LinearLayout>(R.id.settingsScreens)
        for ((title, screen) in SCREENS) {
            list.addView(Button(this).apply {
                setText(title)
                setOnClickListener { startActivity(Intent(this@SettingsActivity, screen)) }
            })
        }
    }

    companion object {
        val SCREENS: List<Pair<Int, Class<out Activity>>> = listOf(
            R.string.pairTitle to com.braritec.asrkb.ui.account.DimmiPairActivity::class.java,
            R.string.transcriptionSettingsTitle to com.braritec.asrkb.ui.settings.transcription.TranscriptionSettingsActivity::class.java,
            R.string.SETTINGS_SEARCH_TITLE to com.braritec.asrkb.ui.settings.search.SettingsSearchActivity::class.java,
            R.string.historyTitle to AsrHistoryActivity::class.java,
            R.string.asr_settings_title to com.braritec.asrkb.ui.settings.AsrSettingsActivity::class.java,
            R.string.floatingSettingsTitle to com.braritec.asrkb.ui.settings.floating.FloatingSettingsActivity::class.java,
        )
    }
}
