/*
 * Keeps views clear of system bars and the soft keyboard. It adds window insets to padding
 * captured once when the listener is installed, so repeated inset dispatches never stack.
 * applyWindowInsets pads the left and right sides, and optionally the top and bottom, and sets the
 * status-bar icon appearance from night mode. preservePaddingOnInsets adjusts only the bottom.
 * Both listeners pass the insets on unchanged.
 */
package app.picker;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.view.View;
import android.view.Window;

import kotlin.jvm.internal.Intrinsics;

import androidx.core.graphics.Insets;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public final class WindowInsetsPadding {
    public static final WindowInsetsPadding INSTANCE = new WindowInsetsPadding();

    private WindowInsetsPadding() {
    }

    /**
     * Keeps the view's current left, top and right padding and sets the bottom to the captured
     * bottom plus the larger of the bar and keyboard insets. For example, captured 16 with a bar
     * inset of 48 and a keyboard inset of 300 gives 316; with the keyboard hidden it gives 64.
     */
    private static final WindowInsetsCompat applyBottomPadding(final PaddingRect paddingRect, final View v, final WindowInsetsCompat windowInsets) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(windowInsets, "windowInsets");
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");
        Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
        Intrinsics.checkNotNullExpressionValue(imeInsets, "getInsets(...)");
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), paddingRect.getBottom() + Math.max(insets.bottom, imeInsets.bottom));
        return windowInsets;
    }

    /**
     * Default-argument bridge: bit 2 of mask forces applyTop to true and bit 4 forces applyBottom
     * to true; obj is ignored.
     */
    public static void applyWindowInsetsDefault(WindowInsetsPadding instance, final View view, boolean applyTop, boolean applyBottom, final int mask, final Object obj) {
        // For example, mask 6 forces both flags true whatever values were passed.
        if ((mask & 2) != 0) {
            applyTop = true;
        }
        if ((mask & 4) != 0) {
            applyBottom = true;
        }
        instance.applyWindowInsets(view, applyTop, applyBottom);
    }

    /**
     * Recomputed from the captured rect on each dispatch. Status-bar icons are set
     * light-background when not in night mode. This happens only if an Activity with a window is
     * found through the context chain; otherwise it is skipped.
     */
    private static final WindowInsetsCompat applyInsetPadding(final boolean applyTop, final PaddingRect paddingRect, final boolean applyBottom, final View v, final WindowInsetsCompat windowInsets) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(windowInsets, "windowInsets");
        Context context = v.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
        Activity activity = INSTANCE.findActivity(context);
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                WindowInsetsControllerCompat forWindow = WindowCompat.getInsetsController(window, v);
                forWindow.setAppearanceLightStatusBars(!INSTANCE.isNightMode(context));
            }
        }
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");
        Insets imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
        Intrinsics.checkNotNullExpressionValue(imeInsets, "getInsets(...)");
        int max = Math.max(insets.bottom, imeInsets.bottom);
        // Left and right always add the system-bar insets, while top and bottom add theirs only
        // when flagged. For example, rect 8,8,8,8 with top 24, bottom 48, keyboard 0, applyTop
        // false and applyBottom true gives 8,8,8,56.
        v.setPadding(
                paddingRect.getLeft() + insets.left,
                applyTop
                        ? (paddingRect.getTop() + insets.top)
                        : paddingRect.getTop(),
                paddingRect.getRight() + insets.right,
                applyBottom
                        ? (paddingRect.getBottom() + max)
                        : paddingRect.getBottom()
        );
        return windowInsets;
    }

    /**
     * Unwraps getBaseContext until it finds an Activity. It returns null once a context that is
     * not a ContextWrapper is reached.
     */
    private final Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
            Intrinsics.checkNotNullExpressionValue(context, "getBaseContext(...)");
        }
        return null;
    }

    private final boolean isNightMode(final Context context) {
        // Only UI_MODE_NIGHT_YES counts as night; NO and UNDEFINED both give false.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Captures padding now but does not request a dispatch, so the change waits for the next inset
     * pass.
     */
    public final void preservePaddingOnInsets(final View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        final PaddingRect rect = new PaddingRect(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
        ViewCompat.setOnApplyWindowInsetsListener(view, (final View v, final WindowInsetsCompat windowInsets) -> applyBottomPadding(rect, v, windowInsets));
    }

    public final void applyWindowInsets(final View rootView, final boolean applyTop, final boolean applyBottom) {
        Intrinsics.checkNotNullParameter(rootView, "rootView");
        // Any padding that other code sets later is overwritten from this snapshot on the next
        // dispatch.
        final PaddingRect rect = new PaddingRect(rootView.getPaddingLeft(), rootView.getPaddingTop(), rootView.getPaddingRight(), rootView.getPaddingBottom());
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (final View v, final WindowInsetsCompat windowInsets) -> applyInsetPadding(applyTop, rect, applyBottom, v, windowInsets));
        // Asks for a fresh dispatch so the listener runs even if insets were already delivered.
        ViewCompat.requestApplyInsets(rootView);
    }

    /**
     * Immutable snapshot of the base padding, with value-based equality.
     */
    private static final class PaddingRect {
        private final int bottom;
        private final int left;
        private final int right;
        private final int top;

        public PaddingRect(final int left, final int top, final int right, final int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        public final int getBottom() {
            return this.bottom;
        }

        public final int getLeft() {
            return this.left;
        }

        public final int getRight() {
            return this.right;
        }

        public final int getTop() {
            return this.top;
        }

        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof PaddingRect)) {
                return false;
            }
            final PaddingRect rect = (PaddingRect) obj;
            return this.left == rect.left
                    && this.top == rect.top
                    && this.right == rect.right
                    && this.bottom == rect.bottom;
        }

        public int hashCode() {
            // Combines the four sides with multiplier 31 in left, top, right, bottom order,
            // matching equals.
            return ((((Integer.hashCode(this.left) * 31)
                    + Integer.hashCode(this.top)) * 31)
                    + Integer.hashCode(this.right)) * 31
                    + Integer.hashCode(this.bottom);
        }

        public String toString() {
            return "Rect(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ")";
        }
    }
}
