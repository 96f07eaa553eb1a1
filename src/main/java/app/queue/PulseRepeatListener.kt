/*
 * Each time the animator repeats, sets the pulse view's scale to one tenth on both axes.
 */
package app.queue

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

internal class PulseRepeatListener(private val pulseView: View) : AnimatorListenerAdapter() {
    override fun onAnimationRepeat(animation: Animator) {
        pulseView.scaleX = 0.1f
        pulseView.scaleY = 0.1f
    }
}
