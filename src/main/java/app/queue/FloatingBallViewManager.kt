package app.queue

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrSettings
import kotlin.jvm.internal.Ref

/**
 * The floating ball: an overlay window (size and opacity from AsrSettings) that records on tap. It
 * is dragged at once with floating_direct_drag, otherwise after a long press; while recording a
 * ring pulses around it, and a failure shakes it and flashes it red.
 */
class FloatingBallViewManager(
    private val context: Context,
    private val wm: WindowManager,
    private val settings: AsrSettings,
    private val onTap: () -> Unit,
) {
    /**
     * The shake started by flashError. hide and the next flashError cancel it first, so two shakes
     * never run at once.
     */
    var currentAnimator: Animator? = null
    /**
     * A restore posted on ballView. flashError and resetState take it off the queue so it cannot
     * undo a newer state.
     */
    var clearRunnable: Runnable? = null
    val ballView = FrameLayout(context)
    private val pulseView = View(context)
    private val icon = ImageView(context)
    /**
     * Kept as a field so setRecording can recolour the ball in place.
     */
    private val ballShape = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(IDLE_COLOR) }
    private var pulse: Animator? = null
    private var lp: WindowManager.LayoutParams? = null

    init {
        // The recording colour at partial alpha, hidden until setRecording(true).
        pulseView.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0x55E53935) }
        pulseView.visibility = View.INVISIBLE
        icon.background = ballShape
        icon.setImageResource(R.drawable.floating_ball_icon)
        icon.outlineProvider = OvalOutlineProvider()
        icon.clipToOutline = true
        ballView.contentDescription = context.getString(R.string.floating_ball_desc)
        // Added first so it is drawn under the icon; both fill the whole ball.
        ballView.addView(pulseView, FrameLayout.LayoutParams(-1, -1))
        ballView.addView(icon, FrameLayout.LayoutParams(-1, -1))
        attachTouch()
    }

    /**
     * lp is the shown flag: it is set only after addView succeeds and cleared in hide.
     */
    val isShowing: Boolean get() = lp != null

    /** The ball's vertical place as a fraction of the screen height (the keyboard toggle follows it). */
    fun yFraction(): Float {
        val h = context.resources.displayMetrics.heightPixels
        // Before show there is no lp, so the middle is assumed; a zero height also gives 0.5.
        // Example: y = 480 on a height of 1920 gives 0.25.
        return if (h > 0) ((lp?.y ?: (h / 2)).toFloat() / h).coerceIn(0f, 1f) else 0.5f
    }

    /** Adds the window; throws when the system refuses it (no overlay permission). */
    fun show() {
        // A second show while shown does nothing.
        if (lp != null) return
        val dm = context.resources.displayMetrics
        // Rounded dp to px: 40 dp at density 2.75 is 110, plus 0.5 is 110.5, so 110 px.
        val size = (settings.floatingSizeDp * dm.density + 0.5f).toInt()
        // An overlay window needs the overlay permission. NOT_FOCUSABLE leaves focus with the app
        // below, and NO_LIMITS lets the ball be dragged partly off screen.
        val params = WindowManager.LayoutParams(
            size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            // Starts at the right edge, halfway down; x never goes below 0 when the ball is wider
            // than the screen.
            x = (dm.widthPixels - size).coerceAtLeast(0)
            y = dm.heightPixels / 2
        }
        ballView.alpha = settings.floatingAlpha
        wm.addView(ballView, params)
        // Set only after addView returns, so a refused window leaves isShowing false and show can
        // be tried again.
        lp = params
    }

    fun hide() {
        if (lp == null) return
        // The shake and the pulse are stopped before removal. removeView failures are swallowed,
        // and lp is cleared either way.
        currentAnimator?.cancel()
        setRecording(false)
        runCatching { wm.removeView(ballView) }
        lp = null
    }

    fun setRecording(on: Boolean) {
        ballView.isActivated = on
        ballShape.setColor(if (on) RECORDING_COLOR else IDLE_COLOR)
        // The old pulse is always cancelled first, so repeated calls never stack animators.
        pulse?.cancel()
        pulse = null
        pulseView.visibility = if (on) View.VISIBLE else View.INVISIBLE
        if (on) {
            // Grows from a tenth to full size every 900 ms and repeats until setRecording(false)
            // cancels it.
            pulse = ObjectAnimator.ofPropertyValuesHolder(
                pulseView, PropertyValuesHolder.ofFloat(View.SCALE_X, 0.1f, 1f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.1f, 1f)
            ).apply {
                duration = 900
                repeatCount = ValueAnimator.INFINITE
                addListener(PulseRepeatListener(pulseView))
                start()
            }
        }
    }

    /** A failure: the ball shakes, shows red, and comes back to normal a second later. */
    fun flashError() {
        // A new failure restarts the shake; an earlier pending restore is dropped so it cannot
        // clear the new red early.
        currentAnimator?.cancel()
        clearRunnable?.let { ballView.removeCallbacks(it) }
        icon.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP)
        // Offsets in px, with the shake shrinking 12, 8, 0 over 400 ms.
        currentAnimator = ObjectAnimator.ofFloat(icon, View.TRANSLATION_X, 0f, 12f, -12f, 8f, -8f, 0f).apply {
            duration = 400
            addListener(ClearFilterEndListener(Ref.BooleanRef(), this@FloatingBallViewManager, icon))
            start()
        }
    }

    /**
     * Drops any pending restore and puts the icon back at rest; alpha is reset only when asked.
     */
    fun resetState(restoreAlpha: Boolean) {
        clearRunnable?.let { ballView.removeCallbacks(it) }
        clearRunnable = null
        icon.translationX = 0f
        if (restoreAlpha) ballView.alpha = settings.floatingAlpha
    }

    private fun attachTouch() {
        // Movement within the slop is finger jitter, still a tap.
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        var downX = 0f
        var downY = 0f
        var startX = 0
        var startY = 0
        var dragging = false
        var armed = false
        // Posted on DOWN; after the long-press timeout, the next move past the slop becomes a
        // drag.
        val arm = Runnable { armed = true }
        ballView.setOnTouchListener { v, ev ->
            val params = lp ?: return@setOnTouchListener false
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw screen coordinates are used because the window itself moves;
                    // view-relative ones would shift under the finger.
                    downX = ev.rawX; downY = ev.rawY; startX = params.x; startY = params.y
                    dragging = false
                    // Direct drag arms at once; otherwise the long-press timeout has to pass
                    // first.
                    armed = settings.isFloatingDirectDrag
                    if (!armed) v.postDelayed(arm, ViewConfiguration.getLongPressTimeout().toLong())
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = ev.rawX - downX
                    val dy = ev.rawY - downY
                    // The first move past the slop decides. If armed, it drags; if not, arming is
                    // cancelled for this gesture, which stays a tap.
                    if (!dragging && dx * dx + dy * dy > slop * slop) {
                        dragging = armed
                        if (!armed) v.removeCallbacks(arm)
                    }
                    if (dragging) {
                        // Example: start x 900 and dx −120.7 give 780 (toInt truncates toward
                        // zero).
                        params.x = startX + dx.toInt(); params.y = startY + dy.toInt()
                        // The window may be removed mid-gesture; a failed update is ignored.
                        runCatching { wm.updateViewLayout(ballView, params) }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // The pending arm must not fire after the finger is up.
                    v.removeCallbacks(arm)
                    // A long press without a move arms the drag and is no tap.
                    if (!dragging && (settings.isFloatingDirectDrag || !armed)) v.performClick()
                }
                // A cancelled gesture gives no tap.
                MotionEvent.ACTION_CANCEL -> v.removeCallbacks(arm)
            }
            // Every event is consumed, so taps reach onTap only through performClick.
            true
        }
        ballView.setOnClickListener { onTap() }
    }

    companion object {
        private const val IDLE_COLOR = 0xFF3949AB.toInt()
        private const val RECORDING_COLOR = 0xFFE53935.toInt()
    }
}
