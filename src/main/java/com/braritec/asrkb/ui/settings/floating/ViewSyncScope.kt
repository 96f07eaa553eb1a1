/*
 * Starts seven sibling coroutines in the given scope, one for each settings control. Each
 * coroutine collects its view model flow into the matching widget. invoke returns as soon as all
 * seven are launched.
 */
package com.braritec.asrkb.ui.settings.floating

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 同步 ViewModel 状态到 UI 的协程
internal class ViewSyncScope(private val activity: FloatingSettingsActivity) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Each launch runs on its own, so a flow that never completes does not block the others. All
    // of them stop when the scope is cancelled.
    scope.launch { AsrSwitchCollector(activity).collect() }
    scope.launch { OnlyWhenImeVisibleSwitchCollector(activity).collect() }
    scope.launch { DirectDragSwitchCollector(activity).collect() }
    scope.launch { AlphaSliderCollector(activity).collect() }
    scope.launch { SizeSliderCollector(activity).collect() }
    scope.launch { WriteCompatSwitchCollector(activity).collect() }
    scope.launch { WritePasteSwitchCollector(activity).collect() }
  }
}
