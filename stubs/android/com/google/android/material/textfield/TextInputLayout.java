// Stand-in for the Material Components library class com.google.android.material.textfield.TextInputLayout.
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputLayout extends LinearLayout {
    private CharSequence helperText;
    private CharSequence error;
    private TextView helperView;

    public TextInputLayout(Context context) {
        super(context);
    }

    public TextInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextInputLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows the helper text in a line under the field, as the library does. */
    public void setHelperText(CharSequence helperText) {
        this.helperText = helperText;
        if (helperView == null) {
            helperView = new TextView(getContext());
            addView(helperView);
        }
        helperView.setText(helperText);
    }

    public CharSequence getHelperText() {
        return helperText;
    }

    public void setError(CharSequence error) {
        // Only stored here; unlike the library, no error text is shown under the field.
        this.error = error;
    }

    public CharSequence getError() {
        return error;
    }
}
