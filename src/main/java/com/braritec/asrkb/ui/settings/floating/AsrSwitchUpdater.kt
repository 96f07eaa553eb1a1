/*
 * Copies each emitted Boolean onto the activity's floating ASR switch.
 */
package com.braritec.asrkb.ui.settings.floating

import kotlinx.coroutines.flow.FlowCollector

internal class AsrSwitchUpdater(private val activity: FloatingSettingsActivity) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    val sw = activity.switchFloatingAsr
    // The switch is set only when its checked state differs from the value.
    if (sw.isChecked != value) sw.isChecked = value
  }
}
