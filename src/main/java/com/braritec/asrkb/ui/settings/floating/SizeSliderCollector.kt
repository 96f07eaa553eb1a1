/*
 * Suspends while the view model's size flow is collected into a SizeSliderUpdater, until that flow
 * completes or the coroutine is cancelled.
 */
package com.braritec.asrkb.ui.settings.floating

// 同步大小滑块
internal class SizeSliderCollector(private val activity: FloatingSettingsActivity) {
  internal suspend fun collect() {
    val vm = activity.viewModel
    vm.sizeFlow.collect(SizeSliderUpdater(activity))
  }
}
