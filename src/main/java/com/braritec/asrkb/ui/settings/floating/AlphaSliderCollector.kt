/*
 * Suspends while the view model's alpha flow is collected into a fresh AlphaSliderUpdater,
 * returning only when that flow completes or the coroutine is cancelled.
 */
package com.braritec.asrkb.ui.settings.floating

// 同步透明度滑块
internal class AlphaSliderCollector(private val activity: FloatingSettingsActivity) {
  internal suspend fun collect() {
    val vm = activity.viewModel
    vm.alphaFlow.collect(AlphaSliderUpdater(activity))
  }
}
