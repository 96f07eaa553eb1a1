/*
 * Suspends while the view model's direct-drag flow is collected into a DirectDragSwitchUpdater,
 * until that flow completes or the coroutine is cancelled.
 */
package com.braritec.asrkb.ui.settings.floating

// 同步直接拖动开关状态
internal class DirectDragSwitchCollector(private val activity: FloatingSettingsActivity) {
  internal suspend fun collect() {
    val vm = activity.viewModel
    vm.directDragFlow.collect(DirectDragSwitchUpdater(activity))
  }
}
