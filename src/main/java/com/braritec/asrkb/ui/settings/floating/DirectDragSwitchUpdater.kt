/*
 * Copies each emitted Boolean onto the activity's direct-drag switch.
 */
package com.braritec.asrkb.ui.settings.floating

import kotlinx.coroutines.flow.FlowCollector

internal class DirectDragSwitchUpdater(private val activity: FloatingSettingsActivity) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    val sw = activity.switchFloatingDirectDrag
    // The switch is set only when its checked state differs from the value.
    if (sw.isChecked != value) sw.isChecked = value
  }
}
