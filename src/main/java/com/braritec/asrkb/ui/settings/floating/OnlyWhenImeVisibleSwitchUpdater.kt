/*
 * Copies each emitted Boolean onto the activity's only-when-IME-visible switch.
 */
package com.braritec.asrkb.ui.settings.floating

import kotlinx.coroutines.flow.FlowCollector

internal class OnlyWhenImeVisibleSwitchUpdater(private val activity: FloatingSettingsActivity) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    val sw = activity.switchFloatingOnlyWhenImeVisible
    // The switch is set only when its checked state differs from the value, so a repeated value is
    // skipped.
    if (sw.isChecked != value) sw.isChecked = value
  }
}
