/*
 * Copies each emitted alpha value onto the activity's floating alpha slider.
 */
package com.braritec.asrkb.ui.settings.floating

import kotlinx.coroutines.flow.FlowCollector

internal class AlphaSliderUpdater(private val activity: FloatingSettingsActivity) : FlowCollector<Float> {
  override suspend fun emit(value: Float) {
    val slider = activity.sliderFloatingAlpha
    // The assignment is skipped when the slider already shows the value, so an equal emission
    // changes nothing.
    if (slider.value != value) slider.value = value
  }
}
