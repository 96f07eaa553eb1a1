// Stand-in for the Material Components library class com.google.android.material.color.MaterialColors.
package com.google.android.material.color;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

public class MaterialColors {
    private MaterialColors() {
    }

    /** Resolves the theme color attribute; returns defaultValue when the theme does not resolve it. */
    public static int getColor(Context context, int colorAttributeResId, int defaultValue) {
        TypedValue typedValue = new TypedValue();
        if (!context.getTheme().resolveAttribute(colorAttributeResId, typedValue, true)) {
            return defaultValue;
        }
        if (typedValue.resourceId != 0) {
            return context.getColor(typedValue.resourceId);
        }
        return typedValue.data;
    }

    /** Stand-in of MaterialColors.getColor(View, attr): throws when the view's theme lacks the attribute. */
    public static int getColor(View view, int colorAttributeResId) {
        TypedValue typedValue = new TypedValue();
        if (!view.getContext().getTheme().resolveAttribute(colorAttributeResId, typedValue, true)) {
            throw new IllegalArgumentException("theme attribute not set: " + colorAttributeResId);
        }
        return getColor(view.getContext(), colorAttributeResId, 0);
    }

    public static int getColor(View view, int colorAttributeResId, int defaultValue) {
        return getColor(view.getContext(), colorAttributeResId, defaultValue);
    }
}
