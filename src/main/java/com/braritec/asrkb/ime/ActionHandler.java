package com.braritec.asrkb.ime;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** What a key does to the text: commit its label, or delete. */
public final class ActionHandler {

    private final InputHelper inputHelper;

    public ActionHandler(@NonNull InputHelper inputHelper) {
        this.inputHelper = inputHelper;
    }

    /** Commits the text at the cursor, replacing any selection; the cursor ends after it. */
    public void commitText(@NonNull InputConnection ic, @NonNull String text) {
        // 1 places the cursor right after the inserted text.
        ic.commitText(text, 1);
    }

    /**
     * Deletes the selection, or the character before the cursor (both halves of a surrogate pair).
     * With nothing before the cursor the Delete key is sent, for editors (terminals) that keep
     * their text outside the connection.
     */
    public void sendBackspace(@Nullable InputConnection ic) {
        if (ic == null) return;
        // Null means no selection or a connection that cannot tell; isEmpty covers both.
        CharSequence selected = ic.getSelectedText(0);
        if (!TextUtils.isEmpty(selected)) {
            // Committing empty text over the selection deletes it.
            ic.commitText("", 1);
            return;
        }
        // Two chars are read so a surrogate pair goes as one. Example: "a" plus an emoji before
        // the cursor deletes 2 chars.
        CharSequence before = ic.getTextBeforeCursor(2, 0);
        if (TextUtils.isEmpty(before)) {
            inputHelper.sendKey(ic, KeyEvent.KEYCODE_DEL, 0);
            return;
        }
        int n = before.length() == 2
                && Character.isSurrogatePair(before.charAt(0), before.charAt(1)) ? 2 : 1;
        // Only text before the cursor is deleted, never after it.
        ic.deleteSurroundingText(n, 0);
    }
}
