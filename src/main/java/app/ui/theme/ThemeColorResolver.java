/*
 * Turns a theme color attribute into an ARGB int through MaterialColors, pairing each lookup with
 * a hard-coded fallback chosen by matching the attribute against the ThemeColorTokens getters. The
 * getColor overloads, and every named getter built on them, first compute that fallback with
 * mapTokenToColor and then pass it to the Context or View form of resolveColor. The class keeps no
 * state of its own, and callers share INSTANCE.
 */
package app.ui.theme;

import android.content.Context;
import android.view.View;
import com.google.android.material.color.MaterialColors;

/**
 * Resolves theme color constants from tokens and falls back to solid colors.
 */
public final class ThemeColorResolver {
    public static final ThemeColorResolver INSTANCE = new ThemeColorResolver();

    private ThemeColorResolver() {
    }

    /**
     * Tests the token against the getters in a fixed order and returns the color of the first
     * branch that matches, so when two getters yield the same identifier, only the earlier branch
     * can return for it. Example: android.R.attr.colorError equals getErrorTokenValue in the first
     * test, so it yields 0xFFB3261E.
     */
    private int mapTokenToColor(int token) {
        ThemeColorTokens tokens = ThemeColorTokens.INSTANCE;
        if (token == tokens.getErrorTokenValue() || token == tokens.getErrorAltTokenValue()) {
            return 0xFFB3261E;
        }
        if (token == tokens.getColorPrimaryValue()) {
            return 0xFF6750A4;
        }
        if (token == tokens.getTertiaryTokenValue() || token == tokens.getErrorColorToken()) {
            return 0xFF625B71;
        }
        if (token == tokens.getScrimTokenValue()) {
            return 0xFF7D5260;
        }
        if (token == tokens.getPrimaryContainerTokenValue()) {
            return 0xFFEADDFF;
        }
        if (token == tokens.getSecondaryTokenValue()) {
            return 0xFF21005D;
        }
        if (token == tokens.getOnSecondaryTokenValue()) {
            return 0xFF1D192B;
        }
        if (token == tokens.getErrorContainerTokenValue()) {
            return 0xFFFFD8E4;
        }
        if (token == tokens.getDividerTokenValue()) {
            return 0xFF31111D;
        }
        if (token == tokens.getDefaultTextTokenValue() || token == tokens.getOnBackgroundTokenValue() || token == tokens.getOnErrorTokenValue()) {
            return 0xFFFFFBFE;
        }
        if (token == tokens.getTextSecondaryTokenValue()) {
            return 0xFF1C1B1F;
        }
        else if (token == tokens.getOnSurfaceTokenValue() || token == tokens.getOutlineTokenValue() || token == tokens.getSelectedToken() || token == tokens.getTextPrimaryTokenValue()) {
            return 0xFF49454F;
        }
        else if (token == tokens.getHintTokenValue() || token == tokens.getSelectedIconToken() || token == tokens.getBackgroundTokenValue()) {
            return 0xFFE7E0EC;
        }
        else if (token == tokens.getRippleAltTokenValue() || token == tokens.getOnPrimaryTokenValue()) {
            return 0xFFE8DEF8;
        }
        else if (token == tokens.getRippleTokenValue()) {
            return 0xFF79747E;
        }
        else if (token == tokens.getOverlayTokenValue()) {
            return 0xFFCAC4D0;
        }
        // Every other token, the shadow token included, falls back to black.
        tokens.getShadowTokenValue();
        return 0xFF000000;
    }

    /**
     * Resolves android.R.attr.colorError, whose fallback from the first branch of mapTokenToColor
     * is 0xFFB3261E.
     */
    public int getDefaultColor(Context context) {
        return getColor(context, ThemeColorTokens.INSTANCE.getErrorTokenValue());
    }

    /**
     * Same attribute and fallback as the Context overload, but resolved against the given View.
     */
    public int getDefaultColor(View view) {
        return getColor(view, ThemeColorTokens.INSTANCE.getErrorTokenValue());
    }

    /**
     * Works out the fallback before the lookup; an attribute that no branch matches gets opaque
     * black as its fallback.
     */
    public int getColor(Context context, int colorRes) {
        int fallbackColor = mapTokenToColor(colorRes);
        return resolveColor(context, colorRes, fallbackColor);
    }

    /**
     * Passes the supplied default through unchanged. The behavior when the attribute is missing is
     * whatever MaterialColors.getColor does.
     */
    public int resolveColor(Context context, int colorRes, int defaultColor) {
        return MaterialColors.getColor(context, colorRes, defaultColor);
    }

    public int getColor(View view, int colorRes) {
        int fallbackColor = mapTokenToColor(colorRes);
        return resolveColor(view, colorRes, fallbackColor);
    }

    public int resolveColor(View view, int colorRes, int defaultColor) {
        return MaterialColors.getColor(view, colorRes, defaultColor);
    }

    /**
     * Resolves textPrimaryToken through getDefaultTextTokenValue; its fallback is 0xFFFFFBFE
     * unless an earlier mapTokenToColor branch holds the same value.
     */
    public int getPrimaryColor(Context context) {
        return getColor(context, ThemeColorTokens.INSTANCE.getDefaultTextTokenValue());
    }

    public int getContainerColor(Context context) {
        return getColor(context, ThemeColorTokens.INSTANCE.getTextSecondaryTokenValue());
    }

    /**
     * Resolves surfaceToken through getOnSurfaceTokenValue; under the same first-match rule, its
     * fallback is 0xFF49454F from the branch that lists it.
     */
    public int getSecondaryColor(Context context) {
        return getColor(context, ThemeColorTokens.INSTANCE.getOnSurfaceTokenValue());
    }

    public int getTertiaryColor(Context context) {
        return getColor(context, ThemeColorTokens.INSTANCE.getTertiaryTokenValue());
    }
}
