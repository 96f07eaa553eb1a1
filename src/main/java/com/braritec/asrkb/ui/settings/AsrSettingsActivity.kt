package com.braritec.asrkb.ui.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.ui.asrsettings.BackNavBinder
import app.ui.asrsettings.GeminiSettingsBinder
import app.ui.asrsettings.VendorGroupsBinder
import app.ui.asrsettings.VendorSummaryBinder
import app.ui.core.SettingsBinding
import app.ui.core.ViewState
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrSettings
import preset.ui.PresetBinder
import preset.ui.PresetViewModel

/** The speech-recognition settings: the asrsettings parts and the speech-preset editor. */
class AsrSettingsActivity : AppCompatActivity() {
    /**
     * Both binding and state updates follow this order.
     */
    private val parts = listOf(BackNavBinder(), GeminiSettingsBinder(), VendorGroupsBinder(), VendorSummaryBinder())
    private lateinit var binding: SettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = layoutInflater.inflate(R.layout.activity_asr_settings, null)
        setContentView(root)
        val prefs = AsrSettings(this)
        // A new provider is stored first, then every part is redrawn from the stored value.
        binding = SettingsBinding(root, this, prefs) { provider ->
            prefs.provider = provider
            showState()
        }
        parts.forEach { it.onBind(binding) }
        // The first state goes out only after every part is bound.
        showState()
        PresetBinder.bind(this, PresetViewModel(prefs), prefs)
    }

    private fun showState() {
        val state = ViewState(binding.prefs.provider)
        parts.forEach { it.onStateChanged(binding, state) }
    }
}
