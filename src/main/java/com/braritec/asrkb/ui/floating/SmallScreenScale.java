package com.braritec.asrkb.ui.floating;

import android.content.Context;

import androidx.annotation.NonNull;

import kotlin.ranges.RangesKt;

/**
 * Политика масштабирования для маленьких экранов (smallestWidthDp < 500):
 * размеры уменьшаются примерно до 0.77x.
 */
public final class SmallScreenScale {

    public static final SmallScreenScale instance = new SmallScreenScale();

    private SmallScreenScale() {}

    /**
     * Is the current display a "small" screen (smallestWidthDp < 500)?
     * Returns false if the configuration cannot be read.
     */
    public final boolean isSmallScreen(@NonNull Context ctx) {
        // Any failure reading the configuration counts as a regular screen, so the scale becomes
        // 1.
        try {
            int sw = ctx.getResources().getConfiguration().smallestScreenWidthDp;
            return sw < 500;
        } catch (Throwable t) {
            return false;
        }
    }

    public final float getScale(@NonNull Context ctx) {
        return isSmallScreen(ctx) ? 10f / 13f : 1f; // ≈0.7692f
    }

    /**
     * Вычислить целочисленную размерность с учетом единого масштаба.
     * @param baseDp Базовое значение
     * @param ctx Контекст
     * @param minPx Минимальное значение в px
     */
    public final int scaleDimension(int baseDp, @NonNull Context ctx, int minPx) {
        float scale = getScale(ctx);
        // The cast truncates toward zero. On a small screen 52 becomes 40, and the cap then makes
        // it 36. The minPx floor is applied last, so minPx 40 returns 40 despite the cap.
        int scaled = (int) (baseDp * scale);
        // На маленьких экранах значение ограничивается сверху 36px.
        int adjusted = isSmallScreen(ctx) ? RangesKt.coerceAtMost(scaled, 36) : scaled;
        return RangesKt.coerceAtLeast(adjusted, minPx);
    }

}
