/*
 * Collects the theme attribute identifiers, plus one color resource identifier, that
 * ThemeColorResolver matches and resolves, and hands each out through a getter on INSTANCE. Most
 * fields copy ViewAttrIds or android.R.attr values, and many alias one another, so several getters
 * return equal values: getOnSurfaceTokenValue, getOutlineTokenValue, getSelectedToken and
 * getTextPrimaryTokenValue all yield viewAttrLower12. Getter names and returned fields do not
 * always line up, so read a getter's body before relying on it: getScrimTokenValue returns
 * dividerToken.
 */
package app.ui.theme;

import app.resources.ids.ViewAttrIds;
import com.braritec.asrkb.R;

/**
 * Centralizes theme color attribute identifiers.
 */
public final class ThemeColorTokens {
    /**
     * The getters are instance methods over static fields, so callers reach them through this
     * instance, and the private constructor keeps it the only one.
     */
    public static final ThemeColorTokens INSTANCE = new ThemeColorTokens();

    private static final int textPrimaryToken = ViewAttrIds.viewAttrLower20;
    private static final int textSecondaryToken = ViewAttrIds.viewAttrLower11;
    private static final int surfaceToken = ViewAttrIds.viewAttrLower12;
    private static final int surfaceVariantToken = ViewAttrIds.viewAttrLower21;
    /**
     * Java rejects a simple-name reference to a static field declared further down, so each alias
     * must stay below the field it copies; outlineToken, onSurfaceToken and selectedToken all end
     * up as viewAttrLower12.
     */
    private static final int outlineToken = surfaceToken;
    /**
     * backgroundToken, onBackgroundToken and iconToken all end up as viewAttrLower21, the value
     * getHintTokenValue returns through surfaceVariantToken.
     */
    private static final int backgroundToken = surfaceVariantToken;
    private static final int onSurfaceToken = outlineToken;
    private static final int onBackgroundToken = backgroundToken;
    private static final int colorPrimaryAttr = android.R.attr.colorPrimary;
    private static final int primaryContainerToken = ViewAttrIds.viewAttrLower16;
    private static final int secondaryToken = ViewAttrIds.viewAttrLower9;
    private static final int tertiaryToken = ViewAttrIds.viewAttrLower18;
    private static final int onPrimaryToken = ViewAttrIds.viewAttrLower19;
    private static final int onSecondaryToken = ViewAttrIds.viewAttrLower10;
    private static final int dividerToken = ViewAttrIds.viewAttrLower22;
    private static final int errorContainerToken = ViewAttrIds.viewAttrLower23;
    private static final int disabledToken = ViewAttrIds.viewAttrLower13;
    /**
     * colorErrorAttr and colorErrorAttrAlias both hold android.R.attr.colorError, so
     * getErrorTokenValue and getErrorAltTokenValue are equal.
     */
    private static final int colorErrorAttr = android.R.attr.colorError;
    private static final int scrimToken = ViewAttrIds.viewAttrLower5;
    private static final int hintToken = ViewAttrIds.viewAttrLower7;
    private static final int onPrimaryVariantToken = onPrimaryToken;
    private static final int onSecondaryVariantToken = onSecondaryToken;
    private static final int colorControlHighlightAttr = android.R.attr.colorControlHighlight;
    /**
     * This is a color resource identifier rather than an attribute, and getShadowTokenValue is the
     * getter that returns it.
     */
    private static final int rippleToken = R.color.rippleColor;
    private static final int shadowToken = ViewAttrIds.viewAttrLower14;
    private static final int overlayToken = ViewAttrIds.viewAttrLower15;
    /**
     * Equal to textPrimaryToken, so getOnErrorTokenValue and getDefaultTextTokenValue return the
     * same value.
     */
    private static final int onErrorToken = textPrimaryToken;
    /**
     * Equal to tertiaryToken, so getErrorColorToken matches getTertiaryTokenValue.
     */
    private static final int errorOnContainerToken = tertiaryToken;
    private static final int colorErrorAttrAlias = android.R.attr.colorError;
    private static final int iconToken = onBackgroundToken;
    private static final int selectedToken = onSurfaceToken;

    private ThemeColorTokens() {
    }

    public int getColorPrimaryValue() {
        return colorPrimaryAttr;
    }

    public int getOnPrimaryTokenValue() {
        return onPrimaryToken;
    }

    public int getPrimaryContainerTokenValue() {
        return primaryContainerToken;
    }

    public int getSecondaryTokenValue() {
        return secondaryToken;
    }

    public int getTertiaryTokenValue() {
        return tertiaryToken;
    }

    public int getErrorTokenValue() {
        return colorErrorAttr;
    }

    public int getErrorContainerTokenValue() {
        return errorContainerToken;
    }

    public int getScrimTokenValue() {
        return dividerToken;
    }

    public int getTextSecondaryTokenValue() {
        return textSecondaryToken;
    }

    public int getHintTokenValue() {
        return surfaceVariantToken;
    }

    public int getOnErrorTokenValue() {
        return onErrorToken;
    }

    public int getRippleAltTokenValue() {
        return onPrimaryVariantToken;
    }

    /**
     * Returns onSurfaceToken (viewAttrLower12), not textPrimaryToken; textPrimaryToken comes from
     * getDefaultTextTokenValue.
     */
    public int getTextPrimaryTokenValue() {
        return onSurfaceToken;
    }

    public int getSelectedToken() {
        return selectedToken;
    }

    public int getOutlineTokenValue() {
        return outlineToken;
    }

    public int getBackgroundTokenValue() {
        return backgroundToken;
    }

    public int getDefaultTextTokenValue() {
        return textPrimaryToken;
    }

    public int getSelectedIconToken() {
        return iconToken;
    }

    public int getOnSecondaryTokenValue() {
        return onSecondaryToken;
    }

    public int getShadowTokenValue() {
        return rippleToken;
    }

    public int getOverlayTokenValue() {
        return overlayToken;
    }

    public int getOnSurfaceTokenValue() {
        return surfaceToken;
    }

    /**
     * Returns disabledToken, viewAttrLower13.
     */
    public int getDividerTokenValue() {
        return disabledToken;
    }

    /**
     * Returns shadowToken, viewAttrLower14, while getShadowTokenValue returns rippleToken.
     */
    public int getRippleTokenValue() {
        return shadowToken;
    }

    public int getErrorColorToken() {
        return errorOnContainerToken;
    }

    public int getOnBackgroundTokenValue() {
        return onBackgroundToken;
    }

    public int getErrorAltTokenValue() {
        return colorErrorAttrAlias;
    }
}
