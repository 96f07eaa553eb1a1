package com.braritec.asrkb.ime;

import android.content.Context;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.functions.Function1;

import androidx.core.view.WindowInsetsControllerCompat;

import app.ui.theme.ThemeColorResolver;
import app.ui.theme.ThemeColorTokens;

/**
 * Helper for IME window insets and navigation bar styling.
 */
public final class WindowInsetsHelper {

    /**
     * Install a window insets listener that notifies the callback with the bottom inset.
     */
    public void installInsetsListener(@NonNull View rootView,
                                      @NonNull Function1 onSystemBarsBottomInsetChanged) {
        // The root view is captured so insets are measured against its resources, not those of the
        // view being dispatched to.
        ViewCompat.setOnApplyWindowInsetsListener(
                rootView,
                (v, windowInsets) -> applyInsets(rootView, onSystemBarsBottomInsetChanged, v, windowInsets));
    }

    /**
     * Apply background color from theme colors to root view.
     */
    public void applyBackground(@NonNull View root) {
        Context ctx = root.getContext();
        root.setBackgroundColor(getBarColor(ctx));
    }

    /**
     * Calculate bar color from theme colors.
     *
     * @param ctx Context for theme color resolution
     * @return Calculated bar color
     */
    public int getBarColor(@NonNull Context ctx) {
        int base = ThemeColorResolver.INSTANCE.getPrimaryColor(ctx);
        int onPrimary = ThemeColorResolver.INSTANCE.getColor(ctx, ThemeColorTokens.INSTANCE.getOnPrimaryTokenValue());
        int shadow = ThemeColorResolver.INSTANCE.getColor(ctx, ThemeColorTokens.INSTANCE.getShadowTokenValue());
        // With a base of 0xFF000000 and an onPrimary token of 0xFFFFFFFF, each channel becomes 255
        // × 0.08 = 20.4, truncated to 20.
        int mix = ColorUtils.blendARGB(base, onPrimary, 0.08f);
        // The shadow token is blended after the onPrimary tint and with half its weight.
        return ColorUtils.blendARGB(mix, shadow, 0.04f);
    }

    /** Apply navigation bar color and icon appearance to make bottom area consistent. */
    public void applyNavigationBarStyle(@NonNull Window window, @Nullable View anchorView,
                                        @NonNull Context ctx) {
        int bar = getBarColor(ctx);
        window.setNavigationBarColor(bar);
        // Luminance above 0.5 counts as a light bar; 0.5 itself counts as dark.
        boolean light = ColorUtils.calculateLuminance(bar) > 0.5d;
        // Falls back to the decor view when no anchor is given.
        View view = anchorView != null ? anchorView : window.getDecorView();
        new WindowInsetsControllerCompat(window, view).setAppearanceLightNavigationBars(light);
    }

    private static WindowInsetsCompat applyInsets(@NonNull View rootView,
                                                  @NonNull Function1 onSystemBarsBottomInsetChanged,
                                                  @NonNull View v,
                                                  @NonNull WindowInsetsCompat windowInsets) {
        // The bottom inset is computed before the try block, so the callback still receives it
        // when bar coloring throws.
        int bottom = WindowInsetsMetrics.INSTANCE.getBottomInset(windowInsets, rootView.getResources());
        try {
            Context ctx = rootView.getContext();
            WindowInsetsMetrics.INSTANCE.applyBarColors(windowInsets, v, ctx);
        } catch (Throwable ignored) {}
        onSystemBarsBottomInsetChanged.invoke(bottom);
        // The insets are returned unconsumed, so child views still receive them.
        return windowInsets;
    }
}
