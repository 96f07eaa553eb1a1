/*
 * Adapts TextWatcher to one callback that receives the full current text after each edit.
 */
package com.braritec.asrkb.ui.settings.backup;

import android.text.Editable;
import android.text.TextWatcher;

import kotlin.jvm.functions.Function1;

public final class BackupTextWatcher implements TextWatcher {

    private final Function1 onChanged;

    public BackupTextWatcher(Function1 onChanged) {
        this.onChanged = onChanged;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // A null Editable is passed on as an empty string, so the callback gets a String rather
        // than null.
        String value = s != null ? s.toString() : "";
        onChanged.invoke(value);
    }
}
