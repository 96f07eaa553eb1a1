/*
 * Suspends while the view model's ASR switch flow is collected into an AsrSwitchUpdater, until
 * that flow completes or the coroutine is cancelled.
 */
package com.braritec.asrkb.ui.settings.floating

// 同步 ASR 开关状态
internal class AsrSwitchCollector(private val activity: FloatingSettingsActivity) {
  internal suspend fun collect() {
    val vm = activity.viewModel
    vm.asrSwitchFlow.collect(AsrSwitchUpdater(activity))
  }
}
