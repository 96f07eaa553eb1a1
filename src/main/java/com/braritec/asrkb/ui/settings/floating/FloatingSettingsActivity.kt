package com.braritec.asrkb.ui.settings.floating

import android.Manifest
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrSettings
import com.braritec.asrkb.ui.BaseActivity
import com.braritec.asrkb.ui.floating.FloatingAsrService
import com.braritec.asrkb.ui.permission.PermissionRequester
import com.braritec.asrkb.ui.permission.PermissionRequester.PermissionAction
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
    val settings = AsrSettings(this)
    viewModel = FloatingSettingsViewModel(settings)
    switchFloatingAsr = findViewById(R.id.switchFloatingAsr)
    switchFloatingOnlyWhenImeVisible = findViewById(R.id.switchFloatingOnlyWhenImeVisible)
    switchFloatingDirectDrag = findViewById(R.id.switchFloatingDirectDrag)
    sliderFloatingAlpha = findViewById(R.id.sliderFloatingAlpha)
    sliderFloatingSize = findViewById(R.id.sliderFloatingSize)
    switchFloatingWriteCompat = findViewById(R.id.switchFloatingWriteCompat)
    switchFloatingWritePaste = findViewById(R.id.switchFloatingWritePaste)
    // A value the sync sets must lie in the range and on a step, or Slider rejects it. Alpha runs
    // 0.2 to 1 in 0.05 steps (17 values).
    sliderFloatingAlpha.setValueFrom(0.2f)
    sliderFloatingAlpha.setValueTo(1f)
    sliderFloatingAlpha.setStepSize(0.05f)
    // Size runs 32 to 96 dp in steps of 4 (17 values).
    sliderFloatingSize.setValueFrom(32f)
    sliderFloatingSize.setValueTo(96f)
    sliderFloatingSize.setStepSize(4f)

    // Only a change by the user acts: showing the stored value (on open, restore or a change made
    // elsewhere) leaves the ball alone.
    switchFloatingAsr.setOnCheckedChangeListener { _, on ->
      if (on == settings.isFloatingAsrEnabled) return@setOnCheckedChangeListener
      viewModel.setAsrSwitch(on)
      applyFloatingAsr(on)
    }
    // These save on any change, including one the sync makes; the value saved is then the one
    // already stored.
    switchFloatingOnlyWhenImeVisible.setOnCheckedChangeListener { _, on -> viewModel.setOnlyWhenImeVisible(on) }
    switchFloatingDirectDrag.setOnCheckedChangeListener { _, on -> viewModel.setDirectDrag(on) }
    switchFloatingWriteCompat.setOnCheckedChangeListener { _, on -> viewModel.setWriteCompat(on) }
    switchFloatingWritePaste.setOnCheckedChangeListener { _, on -> viewModel.setWritePaste(on) }
    // fromUser keeps values set by the sync from being written back.
    sliderFloatingAlpha.addOnChangeListener { _, value, fromUser -> if (fromUser) viewModel.setAlpha(value) }
    // Steps of 4 give whole numbers; rounding drops float error, for example 47.99996 to 48.
    sliderFloatingSize.addOnChangeListener { _, value, fromUser -> if (fromUser) viewModel.setSize(value.roundToInt()) }

    // ViewSyncScope runs each time the screen starts and is cancelled when it stops.
    lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED, ViewSyncScope(this@FloatingSettingsActivity)) }
  }

  /** The ball records, so turning it on asks for the microphone (or sends to the app's settings) and starts it. */
  private fun applyFloatingAsr(on: Boolean) {
    // Turning off needs no permission: the service is just stopped.
    if (!on) {
      FloatingAsrService.stop(this)
      return
    }
    val requester = PermissionRequester.INSTANCE
    when (requester.checkPermission(this, Manifest.permission.RECORD_AUDIO)) {
      PermissionAction.ZAPROSIT -> {
        requester.markRequested(this, Manifest.permission.RECORD_AUDIO)
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO)
      }
      PermissionAction.V_NASTROYKI -> requester.openSettings(this, false)
      else -> Unit
    }
    // Started whatever the check says, including while the permission dialog is still open.
    FloatingAsrService.start(this)
  }

  private companion object {
    const val REQUEST_RECORD_AUDIO = 11
  }
}
