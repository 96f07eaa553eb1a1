// Stand-in for the Material Components library class com.google.android.material.textfield.MaterialAutoCompleteTextView.
package com.google.android.material.textfield;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

/**
 * Extends the platform view, not AppCompat's as the library does.
 */
public class MaterialAutoCompleteTextView extends AutoCompleteTextView {
    public MaterialAutoCompleteTextView(Context context) {
        super(context);
    }

    public MaterialAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows the given strings as the dropdown items. */
    public void setSimpleItems(String[] stringArray) {
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, stringArray));
    }
}
