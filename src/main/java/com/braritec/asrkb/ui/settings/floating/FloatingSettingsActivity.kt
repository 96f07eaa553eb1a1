package com.braritec.asrkb.ui.settings.floating

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrSettings
import com.braritec.asrkb.ui.BaseActivity
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The floating button's settings. Each control writes its setting; [ViewSyncScope] brings every
 * value back to its control while the screen is started.
 */
class FloatingSettingsActivity : BaseActivity() {
    lateinit var viewModel: FloatingSettingsViewModel
        private set
    lateinit var switchFloatingAsr: MaterialSwitch
        private set
    lateinit var switchFloatingOnlyWhenImeVisible: MaterialSwitch
        private set
    lateinit var switchFloatingDirectDrag: MaterialSwitch
        private set
    lateinit var sliderFloatingAlpha: Slider
        private set
    lateinit var sliderFloatingSize: Slider
        private set
    lateinit var switchFloatingWriteCompat: MaterialSwitch
        private set
    lateinit var switchFloatingWritePaste: MaterialSwitch
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_floating_settings)
        viewModel = FloatingSettingsViewModel(AsrSettings(this))
        switchFloatingAsr = findViewById(R.id.switchFloatingAsr)
        switchFloatingOnlyWhenImeVisible = findViewById(R.id.switchFloatingOnlyWhenImeVisible)
        switchFloatingDirectDrag = findViewById(R.id.switchFloatingDirectDrag)
        sliderFloatingAlpha = findViewById(R.id.sliderFloatingAlpha)
        sliderFloatingSize = findViewById(R.id.sliderFloatingSize)
        switchFloatingWriteCompat = findViewById(R.id.switchFloatingWriteCompat)
        switchFloatingWritePaste = findViewById(R.id.switchFloatingWritePaste)
        sliderFloatingAlpha.setValueFrom(0.2f)
        sliderFloatingAlpha.setValueTo(1f)
        sliderFloatingAlpha.setStepSize(0.05f)
        sliderFloatingSize.setValueFrom(32f)
        sliderFloatingSize.setValueTo(96f)
        sliderFloatingSize.setStepSize(4f)

        switchFloatingAsr.setOnCheckedChangeListener { _, on -> viewModel.setAsrSwitch(on) }
        switchFloatingOnlyWhenImeVisible.setOnCheckedChangeListener { _, on -> viewModel.setOnlyWhenImeVisible(on) }
        switchFloatingDirectDrag.setOnCheckedChangeListener { _, on -> viewModel.setDirectDrag(on) }
        switchFloatingWriteCompat.setOnCheckedChangeListener { _, on -> viewModel.setWriteCompat(on) }
        switchFloatingWritePaste.setOnCheckedChangeListener { _, on -> viewModel.setWritePaste(on) }
        sliderFloatingAlpha.addOnChangeListener { _, value, fromUser -> if (fromUser) viewModel.setAlpha(value) }
        sliderFloatingSize.addOnChangeListener { _, value, fromUser -> if (fromUser) viewModel.setSize(value.roundToInt()) }

        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED, ViewSyncScope(this@FloatingSettingsActivity)) }
    }
}
