/*
 * Shows a draggable overlay panel of two round buttons: the upper one switches keyboards and the
 * lower one sends Enter. show builds the views, places the panel from the stored dock side and
 * vertical fraction, and adds it to the WindowManager. Each button gets its own touch handler that
 * tells apart a tap, a drag and a 500 ms long press. A drag ends either in an animated snap to the
 * left or right edge, which saves the new fraction, or in a minimize request to dockListener.
 * container and lp are set together only after a successful add and cleared by hide, and the later
 * calls check them first.
 */
package com.braritec.asrkb.ui.floating

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout

import com.braritec.asrkb.R
import com.braritec.asrkb.ime.AsrKeyboardService
import com.braritec.asrkb.store.AsrSettings
import com.braritec.asrkb.ui.AsrAccessibilityService
import com.braritec.asrkb.ui.ime.ImePickerActivity

import analytics.Analytics

/**
 * 键盘开关悬浮控件：显示“切换输入法”按钮和“发送Enter键”按钮。
 * 可拖拽定位，拖出屏幕边缘或长按时最小化。
 */
class FloatingKbToggle(
  private val context: Context,
  private val wm: WindowManager,
  private val dockListener: ((Int, Int, Int) -> Unit)?,
  private val fractionProvider: (() -> Float)?
) {
  /**
   * Every read and write of these settings is wrapped in runCatching with a default, so a failing
   * store never stops the panel from showing or moving.
   */
  private val store by lazy { AsrSettings(context) }
  /**
   * container and lp are both null while the panel is not attached; show, hide, relayout and remap
   * check them to decide whether to act.
   */
  private var container: LinearLayout? = null
  private var lp: WindowManager.LayoutParams? = null

  // 面板尺寸缓存
  private var panelW: Int = 0
  /**
   * Set in show before any position is computed; computeTargetY, loadStoredFraction and the snap
   * and minimize code all clamp against them.
   */
  private var panelH: Int = 0

  // 贴边动画与拖拽状态
  private var anim: ValueAnimator? = null
  /**
   * The long-press runnable is posted here and removed on move or release, so all of it runs on
   * the main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  fun show() {
    // Calling show again while attached does nothing; use relayoutForScreenChange to rebuild.
    if (container != null) return
    // 按小屏缩放尺寸
    val sizeDp = SmallScreenScale.instance.scaleDimension(44, context, 30)
    val gapDp = SmallScreenScale.instance.scaleDimension(14, context, 8)
    val padDp = SmallScreenScale.instance.scaleDimension(10, context, 6)
    val sizePx = dpToPx(sizeDp)
    val gapPx = dpToPx(gapDp)
    // dpToPx rounds to the nearest pixel, e.g. 44 dp at density 2.625 gives 115.5 + 0.5 = 116 px.
    val padPx = dpToPx(padDp)

    // 上按钮：切换键盘；下按钮：发送回车
    val topButton = createButton(
      paddingPx = padPx,
      iconRes = R.drawable.kbd_ctrl_keyboard_24,
      iconTint = 0xDDFFFFFF.toInt(),
      contentDescRes = R.string.floating_keyboard_toggle_desc
    )
    val bottomButton = createButton(
      paddingPx = padPx,
      iconRes = R.drawable.corner_down_left_24,
      iconTint = 0xFF81C784.toInt(),
      contentDescRes = R.string.floating_keyboard_enter_desc
    )

    val panel = LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      alpha = 0.85f
      addView(topButton, LinearLayout.LayoutParams(sizePx, sizePx))
      addView(bottomButton, LinearLayout.LayoutParams(sizePx, sizePx).apply {
        topMargin = gapPx
      })
    }

    // 面板尺寸用于边界计算
    panelW = sizePx
    // Two square buttons plus the gap, e.g. 88 px buttons and a 28 px gap give a 204 px tall
    // panel.
    panelH = sizePx * 2 + gapPx

    // 初始位置：优先恢复上次停靠侧与位置
    val screenW = getScreenWidth()
    val screenH = context.resources.displayMetrics.heightPixels
    // Side 1 docks left at x = 0; any other value, including the default 2, docks right, e.g.
    // width 1080 and panel 88 give x = 992.
    val side = runCatching { store.kbToggleDockSide }.getOrDefault(2)
    val storedFraction = loadStoredFraction(screenH)
    val yPx = computeTargetY(storedFraction, screenH)

    val params = WindowManager.LayoutParams(
      panelW, panelH,
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
      // 不抢焦点、不拦截面板外触摸，并允许超出屏幕
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
      WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
      WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
      PixelFormat.TRANSLUCENT
    ).apply {
      gravity = Gravity.TOP or Gravity.START
      x = if (side == 1) 0 else (screenW - panelW).coerceAtLeast(0)
      this.y = yPx
    }

    // 刘海屏适配：
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // 默认使用 SHORT_EDGES；Android 11+ 改为 ALWAYS
      val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS else WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
      // Lets the overlay extend into cutout areas so positions near the top are not shifted.
      params.layoutInDisplayCutoutMode = mode
    }

    val slop = ViewConfiguration.get(context).scaledTouchSlop
    // Both buttons get the same params and panel, so dragging either one moves the whole panel.
    attachTouchHandlers(params, slop, panel, topButton) {
      handleToggleClick()
    }
    attachTouchHandlers(params, slop, panel, bottomButton) {
      sendEnterKey()
    }

    try {
      // If addView throws, container stays null, so a later show tries again from scratch.
      wm.addView(panel, params)
      container = panel
      lp = params
      Analytics.logEvent(
        "float",
        "kb_show",
        mapOf(
          "x" to params.x,
          "y" to params.y,
          "w" to params.width,
          "h" to params.height,
          "screenW" to screenW,
          "screenH" to screenH,
          "dockSide" to side,
          "storedFraction" to storedFraction,
          "appliedFraction" to applyFractionOffset(storedFraction),
          "ballFraction" to (fractionProvider?.invoke() ?: -1f),
          "compact" to SmallScreenScale.instance.isSmallScreen(context),
          "btnDp" to sizeDp,
          "gapDp" to gapDp,
          "padDp" to padDp,
          "sw_dp" to context.resources.configuration.smallestScreenWidthDp,
          "density" to getDensity()
        )
      )
    } catch (t: Throwable) {
      Log.e("FloatingKbToggle", "Failed to add floating keyboard toggle", t)
    }
  }

  fun hide() {
    // Does nothing when not shown; the animation is cancelled first so its update listener stops
    // writing to a removed view.
    val panel = container ?: return
    // 取消动画
    anim?.cancel()
    try { wm.removeView(panel) } catch (t: Throwable) { Log.w("FloatingKbToggle", "Failed to remove floating keyboard toggle", t) }
    // The fields are cleared even when removeView fails, so the panel counts as hidden afterwards.
    container = null
    lp = null
  }

  fun relayoutForScreenChange() {
    // Only a visible panel is rebuilt; show then recomputes sizes and position from the new screen
    // metrics.
    if (container == null) return
    hide()
    try { show() } catch (t: Throwable) { Log.w("FloatingKbToggle", "relayoutForScreenChange show() failed", t) }
  }

  /**
   * 按显示比例变化重映射位置：尽量保持相对停靠侧与纵向比例。
   */
  fun remapPosition() {
    // Moves the existing view instead of recreating it, and uses the stored fraction rather than
    // the current y.
    val params = lp ?: return
    val panel = container ?: return
    val screenW = getScreenWidth()
    val screenH = context.resources.displayMetrics.heightPixels
    val dockSide = runCatching { store.kbToggleDockSide }.getOrDefault(2)
    val storedFraction = loadStoredFraction(screenH)
    val oldX = params.x
    val oldY = params.y
    params.x = if (dockSide == 1) 0 else (screenW - panelW).coerceAtLeast(0)
    params.y = computeTargetY(storedFraction, screenH)
    try { wm.updateViewLayout(panel, params) } catch (t: Throwable) { Log.w("FloatingKbToggle", "remapPosition failed", t) }
    Analytics.logEvent(
      "float",
      "kb_remap",
      mapOf(
        "oldX" to oldX,
        "oldY" to oldY,
        "newX" to params.x,
        "newY" to params.y,
        "screenW" to screenW,
        "screenH" to screenH,
        "dockSide" to dockSide,
        "storedFraction" to storedFraction,
        "appliedFraction" to applyFractionOffset(storedFraction),
        "compact" to SmallScreenScale.instance.isSmallScreen(context),
        "panelW" to panelW,
        "panelH" to panelH
      )
    )
  }

  /** 供外部诊断：返回当前布局参数摘要。 */
  fun describeLayoutParams(): String {
    val p = lp ?: return "no_params"
    return "x=${p.x},y=${p.y},w=${p.width},h=${p.height}"
  }

  // ---- 触摸处理与拖拽 ----

  private fun attachTouchHandlers(
    params: WindowManager.LayoutParams,
    slop: Int,
    panel: LinearLayout,
    target: View,
    onTap: () -> Unit
  ) {
    // These locals are captured by the closures below, so each button keeps its own gesture state.
    var downRawX = 0f
    var downRawY = 0f
    var initialX = 0
    var initialY = 0
    var moved = false
    var longPressTriggered = false
    // Fires 500 ms after the press unless removed by a move past the slop or by a release; the
    // moved check guards a late run.
    val longPressRunnable = Runnable {
      // 未移动且仍按下：触发“长按最小化”
      if (!moved) {
        longPressTriggered = true
        minimizeToDock(params)
      }
    }

    target.setOnTouchListener { v, ev ->
      when (ev.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          // Stops a running snap so the drag starts from the panel's present coordinates.
          anim?.cancel()
          downRawX = ev.rawX
          downRawY = ev.rawY
          initialX = params.x
          initialY = params.y
          moved = false
          longPressTriggered = false
          // 启动长按计时：达到阈值则“最小化到停靠”
          mainHandler.postDelayed(longPressRunnable, 500L)
          true
        }
        MotionEvent.ACTION_MOVE -> {
          val dx = ev.rawX - downRawX
          val dy = ev.rawY - downRawY
          // Squared distance is compared with squared slop, e.g. a slop of 16 px needs dx² + dy² >
          // 256.
          if (!moved && dx * dx + dy * dy > slop * slop) {
            moved = true
            // 移动超过阈值，取消长按最小化计时
            mainHandler.removeCallbacks(longPressRunnable)
          }
          if (moved) {
            // The offset from the press point is applied without clamping, so the panel can be
            // dragged off-screen, which snapToEdge reads as a minimize request.
            params.x = initialX + dx.toInt()
            params.y = initialY + dy.toInt()
            try {
              wm.updateViewLayout(panel, params)
            } catch (t: Throwable) {
              Log.w("FloatingKbToggle", "updateViewLayout failed", t)
            }
          }
          true
        }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
          // 无论如何先清理长按任务
          mainHandler.removeCallbacks(longPressRunnable)
          // After a long-press minimize, the release neither snaps nor taps.
          if (longPressTriggered) {
            // 已触发长按最小化，避免重复
            true
          } else if (moved) {
            snapToEdge(params, panel)
            true
          } else {
            // Here moved is always false, so only ACTION_UP taps and ACTION_CANCEL does nothing.
            if (shouldTriggerTap(ev.actionMasked, moved)) {
              // 成功释放未移动：触发点击
              onTap()
            }
            true
          }
        }
        else -> false
      }
    }

    // 点击兜底
    target.setOnClickListener { onTap() }
  }

  private fun snapToEdge(params: WindowManager.LayoutParams, panel: View) {
    val sw = getScreenWidth()
    val screenH = context.resources.displayMetrics.heightPixels
    val centerX = params.x + panelW / 2
    // The side is chosen by the panel centre, e.g. x = 600, panel 88 and width 1080 give centre
    // 644 ≥ 540, so right.
    val dockRight = centerX >= sw / 2
    val dockSide = if (dockRight) 2 else 1
    runCatching { store.kbToggleDockSide = dockSide }
    // When the centre lies outside the screen and a listener exists, the panel is handed over as
    // minimized, with no animation and no fraction saved.
    if ((centerX < 0 || centerX > sw) && dockListener != null) {
      // 超出边缘：执行最小化
      // 停靠边：0 = 顶部，1 = 底部
      val (edge, posDp) = if (params.y + panelH / 2 < screenH / 2) {
        // Top half reports the distance from the top, otherwise the distance from the bottom, e.g.
        // screen 2000, panel 204, y 1500 gives bottom and (2000 − 204 − 1500) / 2 = 148 dp.
        0 to (params.y / getDensity()).toInt().coerceAtLeast(0)
      } else {
        1 to ((screenH - panelH - params.y).coerceAtLeast(0) / getDensity()).toInt()
      }
      runCatching { dockListener(dockSide, edge, posDp) }
        .onFailure { t -> Log.w("FloatingKbToggle", "onUserRequestedMinimize threw", t) }
      return
    }

    val startX = params.x
    val endX = if (dockRight) (sw - panelW).coerceAtLeast(0) else 0
    val startY = params.y
    // The snap keeps the panel's height but clamps it inside the screen.
    val targetY = params.y.coerceIn(0, (screenH - panelH).coerceAtLeast(0))

    anim?.cancel()
    // Animates a 0–1 value over 180 ms and interpolates x and y from it; update errors are ignored
    // so one bad frame does not stop the snap.
    anim = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 180
      interpolator = DecelerateInterpolator()
      addUpdateListener { va ->
        val f = va.animatedValue as Float
        params.x = (startX + f * (endX - startX)).toInt()
        params.y = (startY + f * (targetY - startY)).toInt()
        try {
          wm.updateViewLayout(panel, params)
        } catch (t: Throwable) {
          // ignore transient update errors
        }
      }
      start()
    }
    // 记录比例
    val storedFraction = toStoredFraction(targetY, screenH)
    // The final target is saved at once, not when the animation ends, so the stored fraction
    // matches where the panel will settle.
    runCatching { store.kbToggleYFraction = storedFraction }
    Analytics.logEvent(
      "float",
      "kb_snap",
      mapOf(
        "oldX" to startX,
        "oldY" to startY,
        "targetX" to endX,
        "targetY" to targetY,
        "dockSide" to dockSide,
        "screenW" to sw,
        "screenH" to screenH,
        "newStoredFraction" to storedFraction,
        "ballFraction" to (fractionProvider?.invoke() ?: -1f),
        "compact" to SmallScreenScale.instance.isSmallScreen(context)
      )
    )
  }

  // ---- 行为实现 ----

  private fun handleToggleClick() {
    // 三路切换：
    // - 若本应用输入法为默认键盘：发送广播切换
    // - 否则若无障碍服务已开启：面板显示时隐藏，否则显示无障碍键盘
    // - 都不可用则打开输入法选择界面
    if (isDefaultImeSelected()) {
      // With this app's keyboard as default, the keyboard service handles the toggle and the other
      // routes are skipped.
      sendBroadcastAction(AsrKeyboardService.ACTION_TOGGLE_IME)
      return
    }
    try {
      // Returns only when the service call reports success; otherwise, or after an exception,
      // control falls through to the input method picker.
      if (AsrAccessibilityService.isEnabled()) {
        if (AsrAccessibilityService.isPanelActive()) {
          if (AsrAccessibilityService.hideKeyboardOnly()) return
        } else {
          if (AsrAccessibilityService.showKeyboard()) return
        }
      }
    } catch (t: Throwable) {
      Log.w("FloatingKbToggle", "a11y keyboard toggle failed", t)
    }
    try { ImePickerActivity.launch(context) } catch (t: Throwable) { Log.w("FloatingKbToggle", "ImePickerActivity launch failed", t) }
  }

  private fun sendEnterKey() {
    if (isDefaultImeSelected()) {
      sendBroadcastAction(AsrKeyboardService.ACTION_SEND_ENTER)
      return
    }
    // 无障碍兜底：先尝试由无障碍服务发送 Enter；失败再广播兜底
    val ok = runCatching { AsrAccessibilityService.sendImeEnter() }
      .onFailure { Log.w("FloatingKbToggle", "sendImeEnter failed", it) }.getOrDefault(false)
    // The broadcast is sent when the accessibility call returns false or throws.
    if (!ok) sendBroadcastAction(AsrKeyboardService.ACTION_SEND_ENTER)
  }

  // ---- 工具方法 ----

  private fun createButton(paddingPx: Int, iconRes: Int, iconTint: Int, contentDescRes: Int): ImageView {
    return ImageView(context).apply {
      setImageResource(iconRes)
      // SRC_IN replaces the icon's colours with the tint while keeping its alpha.
      setColorFilter(iconTint, PorterDuff.Mode.SRC_IN)
      val bg = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(0xFF333333.toInt())
      }
      background = bg
      scaleType = ImageView.ScaleType.CENTER_INSIDE
      setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
      contentDescription = context.getString(contentDescRes)
    }
  }

  private fun computeTargetY(fraction: Float, screenH: Int): Int {
    val f = applyFractionOffset(fraction)
    // E.g. fraction 0.4 with no offset on a 2000 px screen gives 800, then clamped to 0…(2000 −
    // panelH).
    val target = (f * screenH).toInt()
    return target.coerceIn(0, (screenH - panelH).coerceAtLeast(0))
  }

  /**
   * 小屏缩放时把键盘比例向悬浮球比例收拢：
   * 公式：result = ball + (fraction - ball) * scale，其中 ball 为悬浮球比例。
   * 缩放系数 >= 1 或无悬浮球比例时不产生偏移。
   */
  private fun applyFractionOffset(fraction: Float): Float {
    val ballFraction = try { fractionProvider?.invoke() } catch (_: Throwable) { null }
    if (ballFraction != null) {
      val scale = SmallScreenScale.instance.getScale(context)
      if (!(scale >= 1f)) {
        // E.g. ball 0.5, fraction 0.2 and scale 0.8 give 0.5 + (−0.3 × 0.8) = 0.26.
        return (ballFraction + (fraction - ballFraction) * scale).coerceIn(0f, 1f)
      }
    }
    return fraction
  }

  /** applyFractionOffset 的逆运算：由实际纵坐标换算出应存储的比例。 */
  private fun toStoredFraction(y: Int, screenH: Int): Float {
    // Without a screen height there is nothing to divide by, so 0.4 is returned.
    if (screenH <= 0) return 0.4f
    var fraction = (y.toFloat() / screenH).coerceIn(0f, 1f)
    val ballFraction = try { fractionProvider?.invoke() } catch (_: Throwable) { null }
    if (ballFraction != null) {
      val scale = SmallScreenScale.instance.getScale(context)
      // Divides by scale, so scales at or below zero are excluded. E.g. y 520 on 2000 px gives
      // 0.26, then 0.5 + (−0.24 / 0.8) = 0.2; clamping makes the inverse inexact near the ends.
      if (!(scale >= 1f) && !(scale <= 0f)) {
        fraction = (ballFraction + (fraction - ballFraction) / scale).coerceIn(0f, 1f)
      }
    }
    return fraction
  }

  private fun getDensity(): Float = context.resources.displayMetrics.density

  private fun dpToPx(dp: Int): Int = (dp * getDensity() + 0.5f).toInt()

  private fun loadStoredFraction(screenH: Int): Float {
    // 若键盘自身未存储比例，则按停靠边与停靠位置换算一次并写入
    val storedKeyboard = runCatching { store.kbToggleYFraction }.getOrDefault(-1f)
    // A negative stored value means unset.
    if (storedKeyboard >= 0f) return storedKeyboard
    val edgeAtBottom = runCatching { store.kbToggleDockEdge }.getOrDefault(0)
    val dockPosDp = runCatching { store.kbToggleDockPositionDp }.getOrDefault(200)
    val posPx = dpToPx(dockPosDp)
    val initialKeyboard = when {
      screenH > 0 && edgeAtBottom == 0 -> (posPx.toFloat() / screenH).coerceIn(0f, 1f)
      // Uses panelH, so it needs show to have set the panel size first. E.g. bottom edge, 200 dp
      // at density 2 = 400 px on 2000 px with panel 204 gives 1396 / 2000 = 0.698, which is then
      // saved.
      screenH > 0 -> ((screenH - panelH - posPx).coerceAtLeast(0).toFloat() / screenH.toFloat()).coerceIn(0f, 1f)
      else -> 0.4f
    }
    runCatching { store.kbToggleYFraction = initialKeyboard }
    return initialKeyboard
  }

  /** 是否已将本应用输入法设为默认键盘 */
  private fun isDefaultImeSelected(): Boolean {
    return try {
      val current = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.DEFAULT_INPUT_METHOD
      )
      // A substring match on the default input method id, so any id containing the package name
      // counts.
      current?.contains(context.packageName) == true
    } catch (_: Throwable) { false }
  }

  /** 发送内部广播动作 */
  private fun sendBroadcastAction(action: String) {
    try {
      // setPackage limits delivery to receivers inside this app.
      val intent = Intent(action).apply { setPackage(context.packageName) }
      context.sendBroadcast(intent)
    } catch (t: Throwable) {
      Log.w("FloatingKbToggle", "Failed to send broadcast: $action", t)
    }
  }

  /**
   * Same side and edge calculation as the off-screen branch of snapToEdge, but run on long press;
   * the side is saved even when no listener is set.
   */
  private fun minimizeToDock(params: WindowManager.LayoutParams) {
    val sw = getScreenWidth()
    val screenH = context.resources.displayMetrics.heightPixels
    val centerX = params.x + panelW / 2
    val dockRight = centerX >= sw / 2
    val dockSide = if (dockRight) 2 else 1
    runCatching { store.kbToggleDockSide = dockSide }

    // 按上下半屏计算停靠边（0 = 顶部，1 = 底部）与距离(dp)
    val (edge, posDp) = if (params.y + panelH / 2 < screenH / 2) {
      0 to (params.y / getDensity()).toInt().coerceAtLeast(0)
    } else {
      1 to ((screenH - panelH - params.y).coerceAtLeast(0) / getDensity()).toInt()
    }
    dockListener?.let { cb ->
      runCatching { cb(dockSide, edge, posDp) }
        .onFailure { t -> Log.w("FloatingKbToggle", "onUserRequestedMinimize threw", t) }
    }
  }

  private fun getScreenWidth(): Int {
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // On Android 11+ the width excludes left and right system bar insets; any failure falls
        // back to the display width.
        val metrics = wm.currentWindowMetrics
        val insets = metrics.windowInsets.getInsetsIgnoringVisibility(
          WindowInsets.Type.systemBars()
        )
        (metrics.bounds.width() - insets.left - insets.right).coerceAtLeast(0)
      } else context.resources.displayMetrics.widthPixels
    } catch (_: Throwable) {
      context.resources.displayMetrics.widthPixels
    }
  }

  companion object {
    /**
     * 抬起事件是否应视为“点击”：仅 ACTION_UP 且未发生拖拽时成立。
     */
    fun shouldTriggerTap(actionMasked: Int, moved: Boolean): Boolean {
      // A true result needs both an ACTION_UP and no drag, e.g. ACTION_CANCEL without movement
      // gives false.
      return actionMasked == MotionEvent.ACTION_UP && !moved
    }
  }
}
