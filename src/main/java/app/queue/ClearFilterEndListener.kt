/*
 * Finishes an overlay animation on the floating ball. It drops the ball's animator reference if it
 * still points at this animation and zeroes the overlay offset. Unless the animation was
 * cancelled, it clears the color filter and resets state one second later.
 */
package app.queue

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.util.Log
import android.widget.ImageView

import kotlin.jvm.internal.Ref

internal class ClearFilterEndListener(
    private val cancelled: Ref.BooleanRef,
    private val ball: FloatingBallViewManager,
    private val overlay: ImageView,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        if (ball.currentAnimator === animation) {
            ball.currentAnimator = null
        }
        // Reset position
        overlay.translationX = 0f
        // Cancel sets this flag before Android delivers the end callback, so a cancelled run skips
        // the delayed clear.
        if (!cancelled.element) {
            val r = Runnable {
                clearFilterAndReset(overlay, ball)
            }
            ball.clearRunnable = r
            try {
                ball.ballView.postDelayed(r, 1000L)
            } catch (t: Throwable) {
                Log.w("FloatingBallViewManager", "Failed to post delayed clear runnable", t)
                // If posting throws, the state is reset at once and the color filter stays in
                // place.
                ball.resetState(restoreAlpha = false)
            }
        }
    }

    override fun onAnimationCancel(animation: Animator) {
        cancelled.element = true
    }

    companion object {
        private fun clearFilterAndReset(overlay: ImageView, ball: FloatingBallViewManager) {
            try { overlay.clearColorFilter() } catch (t: Throwable) {
                Log.w("FloatingBallViewManager", "Failed to clear color filter", t)
            }
            ball.resetState(restoreAlpha = false)
        }
    }
}
