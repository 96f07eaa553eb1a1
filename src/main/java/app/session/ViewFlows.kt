/*
 * Lazily yields the view itself first and then, only when it is a ViewGroup, all of its
 * descendants.
 */
package app.session

import android.view.View
import android.view.ViewGroup
import androidx.core.view.descendants

/**
 * View 自身とその子孫を Sequence として辿るユーティリティ。
 */
object ViewFlows {
    @JvmStatic
    fun View.childFlow(): Sequence<View> = sequence {
        yield(this@childFlow)
        if (this@childFlow is ViewGroup) {
            yieldAll(this@childFlow.descendants)
        }
    }
}
