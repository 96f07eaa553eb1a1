package com.braritec.asrkb.ui.settings.floating

import com.braritec.asrkb.store.AsrSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The floating button's settings as flows for [FloatingSettingsActivity], following [AsrSettings]; each change is saved there. */
class FloatingSettingsViewModel(prefs: AsrSettings) {
  /** The stored value, again after each change of the settings (here or elsewhere) while collected. */
  private class Setting<T>(prefs: AsrSettings, load: () -> T, private val save: (T) -> Unit) {
    /**
     * The value is read from prefs each time changes() emits, so the flow carries what is stored
     * then, whichever setting changed.
     */
    val flow = prefs.changes().map { load() }

    fun set(value: T) {
      // Only saves. The new value reaches the flow through prefs.changes().
      save(value)
    }
  }

  /**
   * Each getter and setter must name the same preference, or the control shows one setting and
   * saves another.
   */
  private val asrSwitch = Setting(prefs, { prefs.isFloatingAsrEnabled }) { prefs.isFloatingAsrEnabled = it }
  private val onlyWhenImeVisible = Setting(prefs, { prefs.isFloatingOnlyWhenImeVisible }) { prefs.isFloatingOnlyWhenImeVisible = it }
  private val directDrag = Setting(prefs, { prefs.isFloatingDirectDrag }) { prefs.isFloatingDirectDrag = it }
  private val alpha = Setting(prefs, { prefs.floatingAlpha }) { prefs.floatingAlpha = it }
  private val size = Setting(prefs, { prefs.floatingSizeDp }) { prefs.floatingSizeDp = it }
  private val writeCompat = Setting(prefs, { prefs.isFloatingWriteCompat }) { prefs.isFloatingWriteCompat = it }
  private val writePaste = Setting(prefs, { prefs.isFloatingWritePaste }) { prefs.isFloatingWritePaste = it }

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
