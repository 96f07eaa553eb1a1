/*
 * Suspends while the view model's compat-write flow is collected into a WriteCompatSwitchUpdater,
 * until that flow completes or the coroutine is cancelled.
 */
package com.braritec.asrkb.ui.settings.floating

// 同步兼容写入开关
internal class WriteCompatSwitchCollector(private val activity: FloatingSettingsActivity) {
  internal suspend fun collect() {
    val vm = activity.viewModel
    vm.writeCompatFlow.collect(WriteCompatSwitchUpdater(activity))
  }
}
