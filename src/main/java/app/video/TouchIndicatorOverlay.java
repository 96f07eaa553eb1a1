package app.video;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;

import analytics.Analytics;

import com.braritec.asrkb.store.ClientSettings;

import compat.CutoutHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Process-wide touch overlay. All state is in static fields, so only one overlay exists at a time,
 * and attach, detach and stop all act on it.
 */
public final class TouchIndicatorOverlay {

    public static final TouchIndicatorOverlay INSTANCE = new TouchIndicatorOverlay();

    private static WindowManager windowManager;
    private static OverlayView overlayView;

    // 生命周期标记
    private static volatile boolean overlayAttached;
    private static volatile int tapCount;

    private TouchIndicatorOverlay() {}

    /**
     * Every failure here is swallowed, so logging can never break attach or stop.
     */
    private final void logEvent(Context context, String stage, String info) {
        try {
            ClientSettings.INSTANCE.logError("video", stage, info);
            Context appCtx = context.getApplicationContext();
            ClientSettings.INSTANCE.init(appCtx);
        } catch (Throwable ignore) {}
    }

    // Counts the touch and shows a long-press ripple
    public final void showTapRipple(int x, int y) {
        // This counts even when no overlay is attached, so the total that stop logs includes taps
        // that were never drawn.
        tapCount++;
        if (!overlayAttached) return;
        OverlayView view = overlayView;
        if (view != null) view.addRipple(x, y, true);
    }

    /**
     * Full-screen view that draws circles which grow and fade for recent touches. Each ripple
     * lasts 600 ms.
     */
    private static final class OverlayView extends View {
        private static final class Ripple {
            private final float cx;
            private final float cy;
            private final long startMs;
            private final boolean longPress;

            public Ripple(float cx, float cy, long startMs, boolean longPress) {
                this.cx = cx;
                this.cy = cy;
                this.startMs = startMs;
                this.longPress = longPress;
            }

            public final float getCx() {
                return this.cx;
            }

            public final float getCy() {
                return this.cy;
            }

            public final boolean isLongPress() {
                return this.longPress;
            }

            public final long getStartMs() {
                return this.startMs;
            }

            @Override
            public boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                if (!(other instanceof Ripple)) {
                    return false;
                }
                Ripple ripple = (Ripple) other;
                if (Float.compare(this.cx, ripple.cx) != 0) {
                    return false;
                }
                if (Float.compare(this.cy, ripple.cy) != 0) {
                    return false;
                }
                if (this.startMs != ripple.startMs) {
                    return false;
                }
                return this.longPress == ripple.longPress;
            }

            @Override
            public int hashCode() {
                return ((Float.hashCode(this.cx) * 31 + Float.hashCode(this.cy)) * 31 + Long.hashCode(this.startMs)) * 31
                        + Boolean.hashCode(this.longPress);
            }

            @Override
            public String toString() {
                return "Ripple(cx=" + this.cx + ", cy=" + this.cy + ", startMs=" + this.startMs + ", longPress="
                        + this.longPress + ")";
            }
        }

        /**
         * Access is guarded by this list's own lock, which addRipple and onDraw share.
         */
        private final List ripples = new ArrayList();
        private final Paint fillPaint;
        private final Paint strokePaint;
        private final int[] location;
        private float minRadius = 40f;
        private float maxRadius = 110f;
        private final ValueAnimator animator;

        public final void setMinRadius(float v) {
            this.minRadius = v;
        }

        public final void setMaxRadius(float v) {
            this.maxRadius = v;
        }

        // Bit 4 of mask means isLongPress falls back to false
        public static void addRippleWithDefaults(OverlayView view, float xIn, float yIn, boolean isLongPress, int mask, Object marker) {
            view.addRipple(xIn, yIn, (mask & 4) != 0 ? false : isLongPress);
        }

        /**
         * Records a ripple that starts now and keeps frames coming until it expires.
         */
        public final void addRipple(float xIn, float yIn, boolean isLongPress) {
            // The on-screen origin is read fresh on every call rather than cached.
            this.getLocationOnScreen(this.location);
            // Coordinates are cut to whole pixels before the offset is applied.
            int xInt = (int) xIn;
            int yInt = (int) yIn;
            Pair pair = PointDeltaCalc.INSTANCE.delta(xInt, yInt, this.location[0], this.location[1]);
            int xOff = ((Number) pair.component1()).intValue();
            int yOff = ((Number) pair.component2()).intValue();
            synchronized (this.ripples) {
                this.ripples.add(new Ripple((float) xOff, (float) yOff, System.currentTimeMillis(), isLongPress));
            }

            // Start only when idle. onDraw cancels the animator once no ripples remain.
            if (!this.animator.isRunning()) this.animator.start();
            this.invalidate();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // Stops the endless animator so it no longer invalidates a view that is off screen.
            this.animator.cancel();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            long now = System.currentTimeMillis();
            synchronized (this.ripples) {
                Iterator iterator = this.ripples.iterator();
                while (iterator.hasNext()) {
                    Ripple r = (Ripple) iterator.next();
                    long age = now - r.getStartMs();
                    // Expired ripples are removed here, during drawing, not by a timer.
                    if (age >= 600L) {
                        iterator.remove();
                    } else {
                        // t runs from 0 to just under 1. With 18 and 46 dp radii at density 2 (36
                        // to 92 px), an age of 300 ms gives t 0.5, a radius of 64 px and alpha
                        // 127.
                        float t = (float) age / 600.0F;
                        float radius = this.minRadius + (this.maxRadius - this.minRadius) * t;
                        int alpha = RangesKt.coerceIn((int) ((1.0F - t) * 255), 0, 255);
                        if (r.isLongPress()) {
                            // Ring + soft fill for long press
                            this.strokePaint.setColor(Color.argb(alpha, 0, 200, 255));
                            canvas.drawCircle(r.getCx(), r.getCy(), radius, this.strokePaint);
                            this.fillPaint.setColor(Color.argb(Math.min(alpha, 96), 0, 200, 255));
                            canvas.drawCircle(r.getCx(), r.getCy(), radius * 0.40F, this.fillPaint);
                        } else {
                            // Solid dot + outline ring for tap
                            this.fillPaint.setColor(Color.argb(Math.min(alpha, 180), 255, 80, 40));
                            canvas.drawCircle(r.getCx(), r.getCy(), radius * 0.50F, this.fillPaint);
                            this.strokePaint.setColor(Color.argb(alpha, 255, 80, 40));
                            canvas.drawCircle(r.getCx(), r.getCy(), radius, this.strokePaint);
                        }
                    }
                }

                // Redraw while any ripple is alive. Once the list is empty, cancel the animator so
                // idle frames stop.
                if (!this.ripples.isEmpty()) {
                    this.invalidate();
                } else {
                    this.animator.cancel();
                }
            }
        }

        public OverlayView(Context context) {
            super(context);
            Intrinsics.checkNotNullParameter(context, "context");

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            this.fillPaint = paint;
            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(3.0F);
            this.strokePaint = strokePaint;
            // Endless 10 s animation that serves only as a per-frame tick. Its value is ignored.
            this.animator = ValueAnimator.ofFloat(0, 1f);
            this.animator.setDuration(10000L);
            this.animator.setRepeatCount(ValueAnimator.INFINITE);
            this.animator.addUpdateListener((ValueAnimator.AnimatorUpdateListener) (new ValueAnimator.AnimatorUpdateListener() {
                public final void onAnimationUpdate(ValueAnimator it) {
                    Intrinsics.checkNotNullParameter(it, "it");
                    invalidate();
                }
            }));
            this.location = new int[2];
        }
    }

    /**
     * Counts the tap and draws a tap-style ripple. Without an attached overlay it only logs.
     */
    public final void onTap(int x, int y) {
        tapCount++;
        if (!overlayAttached) {
            Log.w("TouchIndicatorOverlay", "onTap(" + x + ", " + y + ") but overlay not attached (taps so far: " + tapCount + ")");
            return;
        }

        OverlayView view = overlayView;
        // Mask 4 forces the tap style, whatever flag is passed.
        if (view != null) OverlayView.addRippleWithDefaults(view, (float) x, (float) y, false, 4, null);

        Log.i("TouchIndicatorOverlay", "onTap(" + x + ", " + y + ") rendered (#" + tapCount + ")");
    }

    /**
     * Adds the overlay window once. A second call while attached only logs. Any failure is logged
     * and reported, and the overlay stays unattached.
     */
    public final void attach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (overlayAttached) {
            this.logEvent(context, "overlay_start", "already_attached");
            return;
        }

        try {
            // The view is built on the application context, so it does not hold on to the caller's
            // context.
            Context appContext = context.getApplicationContext();
            Object service = appContext.getSystemService(Context.WINDOW_SERVICE);
            WindowManager wm;
            if (service instanceof WindowManager) wm = (WindowManager) service; else {
                wm = null;
            }

            // Without a window manager nothing is added and the static state stays unset.
            if (wm == null) {
                this.logEvent(context, "overlay_start", "window_manager_null");
                return;
            }

            Intrinsics.checkNotNull(appContext);
            OverlayView view = new OverlayView(appContext);
            // Radii are given in dp and scaled to pixels. At density 3 they become 54 and 138 px.
            float density = appContext.getResources().getDisplayMetrics().density;
            view.setMinRadius(18.0F * density);
            view.setMaxRadius(46.0F * density);

            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    16778008,
                    PixelFormat.TRANSLUCENT
            );
            params.gravity = Gravity.TOP | Gravity.START;
            params.x = 0;
            params.y = 0;
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 28) {
                CutoutHelper.setCutoutMode(params, sdk >= 30 ? 3 : 1);
            }
            // State is set only after addView succeeds. If addView throws, overlayAttached stays
            // false and attach can be called again.
            wm.addView(view, params);
            windowManager = wm;
            overlayView = view;
            overlayAttached = true;
            Log.i("TouchIndicatorOverlay", "Touch overlay attached");
            this.logEvent(context, "overlay_start", "attached_ok");

            try {
                DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
                // After 250 ms, shows a tap ripple and a long-press ripple at the screen center. A
                // failure to schedule this is ignored.
                view.postDelayed((Runnable) (new Runnable() {
                    public final void run() {
                        centerRipple(dm, view);
                    }
                }), 250L);
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            Log.e("TouchIndicatorOverlay", "Failed to attach touch overlay", t);
            // The message is cut to 180 characters, and a null message is sent as empty.
            Analytics.INSTANCE.logEvent(
                "video",
                "overlay_start_failed",
                MapsKt.mapOf(
                    TuplesKt.to("ex", t.getClass().getSimpleName()),
                    TuplesKt.to("msg", StringsKt.take(t.getMessage() == null ? "" : t.getMessage(), 180))
                )
            );
            String msg = t.getMessage();
            if (msg == null) {
                msg = "";
            }

            this.logEvent(context, "overlay_start", "exception: " + msg);
        }

    }

    /**
     * Uses the display size captured at attach time, so a later size change is not reflected.
     */
    private static final void centerRipple(DisplayMetrics dm, OverlayView view) {
        float cx = (float) dm.widthPixels / 2.0F;
        float cy = (float) dm.heightPixels / 2.0F;
        OverlayView.addRippleWithDefaults(view, cx, cy, false, 4, (Object) null);
        view.addRipple(cx, cy, true);
    }

    /**
     * Does nothing when not attached. State is cleared even if removeView throws, so a later
     * attach starts fresh. tapCount is kept here; stop resets it.
     */
    public final void detach() {
        if (!overlayAttached) return;
        try {
            OverlayView view = overlayView;
            if (view != null) {
                ViewManager manager = windowManager;
                if (manager != null) {
                    manager.removeView(view);
                }
            }
        } catch (Throwable t) {
            Log.w("TouchIndicatorOverlay", "Failed to remove overlay", t);
        }

        overlayView = null;
        windowManager = null;
        overlayAttached = false;
        Log.i("TouchIndicatorOverlay", "Touch overlay detached (taps during session: " + tapCount + ")");
    }

    public final void stop(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Read before detach so the logged count covers the whole session. The reset happens only
        // after logging.
        int count = tapCount;
        this.detach();
        this.logEvent(context, "overlay_stop", "taps=" + count);
        tapCount = 0;
    }
}
