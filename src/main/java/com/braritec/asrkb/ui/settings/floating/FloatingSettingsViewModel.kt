package com.braritec.asrkb.ui.settings.floating

import com.braritec.asrkb.store.AsrSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/** The floating button's settings as flows for [FloatingSettingsActivity]; each change is saved in [AsrSettings]. */
class FloatingSettingsViewModel(prefs: AsrSettings) {
  private class Setting<T>(initial: T, private val save: (T) -> Unit) {
    val flow = MutableStateFlow(initial)

    fun set(value: T) {
      save(value)
      flow.value = value
    }
  }

  private val asrSwitch = Setting(prefs.isFloatingAsrEnabled) { prefs.isFloatingAsrEnabled = it }
  private val onlyWhenImeVisible = Setting(prefs.isFloatingOnlyWhenImeVisible) { prefs.isFloatingOnlyWhenImeVisible = it }
  private val directDrag = Setting(prefs.isFloatingDirectDrag) { prefs.isFloatingDirectDrag = it }
  private val alpha = Setting(prefs.floatingAlpha) { prefs.floatingAlpha = it }
  private val size = Setting(prefs.floatingSizeDp) { prefs.floatingSizeDp = it }
  private val writeCompat = Setting(prefs.isFloatingWriteCompat) { prefs.isFloatingWriteCompat = it }
  private val writePaste = Setting(prefs.isFloatingWritePaste) { prefs.isFloatingWritePaste = it }

  val asrSwitchFlow: Flow<Boolean> = asrSwitch.flow
  val onlyWhenImeVisibleFlow: Flow<Boolean> = onlyWhenImeVisible.flow
  val directDragFlow: Flow<Boolean> = directDrag.flow
  val alphaFlow: Flow<Float> = alpha.flow
  val sizeFlow: Flow<Int> = size.flow
  val writeCompatFlow: Flow<Boolean> = writeCompat.flow
  val writePasteFlow: Flow<Boolean> = writePaste.flow

  fun setAsrSwitch(on: Boolean) = asrSwitch.set(on)
  fun setOnlyWhenImeVisible(on: Boolean) = onlyWhenImeVisible.set(on)
  fun setDirectDrag(on: Boolean) = directDrag.set(on)
  fun setAlpha(value: Float) = alpha.set(value)
  fun setSize(dp: Int) = size.set(dp)
  fun setWriteCompat(on: Boolean) = writeCompat.set(on)
  fun setWritePaste(on: Boolean) = writePaste.set(on)
}
