/*
 * Copies each emitted integer size onto the activity's floating size slider as a Float.
 */
package com.braritec.asrkb.ui.settings.floating

import kotlinx.coroutines.flow.FlowCollector

internal class SizeSliderUpdater(private val activity: FloatingSettingsActivity) : FlowCollector<Int> {
  override suspend fun emit(value: Int) {
    val slider = activity.sliderFloatingSize
    // The slider holds a Float, so the Int is converted before the comparison; for example, 48
    // becomes 48.0f.
    val f = value.toFloat()
    if (slider.value != f) slider.value = f
  }
}
