/*
 * Suspends while the view model's only-when-IME-visible flow is collected into its updater, until
 * that flow completes or the coroutine is cancelled.
 */
package com.braritec.asrkb.ui.settings.floating

// 同步"仅键盘可见时"开关
internal class OnlyWhenImeVisibleSwitchCollector(private val activity: FloatingSettingsActivity) {
  internal suspend fun collect() {
    val vm = activity.viewModel
    vm.onlyWhenImeVisibleFlow.collect(OnlyWhenImeVisibleSwitchUpdater(activity))
  }
}
