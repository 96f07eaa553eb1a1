package com.braritec.asrkb.ime;

import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The keyboard's way into the editor's InputConnection: key events with a meta state, a two-key
 * chord, the editor action, Enter, and the reset after a delete. Every call with no connection
 * does nothing. (KeyboardController binds it to the connection of a commit.)
 */
public final class InputHelper {

    /** Gap between the two halves of a chord (Ctrl+X, then Ctrl+K), so the editor sees two keys. */
    static final long CHORD_GAP_MS = 60L;

    @Nullable
    private InputConnection boundConnection;

    /** Remembers the connection a commit goes to. */
    public void bind(@NonNull InputConnection ic) {
        // Replaces any earlier connection.
        boundConnection = ic;
    }

    @Nullable
    public InputConnection getBoundConnection() {
        return boundConnection;
    }

    /** Sends one key press (down and up) with the given KeyEvent meta state. */
    public void sendKey(@Nullable InputConnection ic, int keyCode, int metaState) {
        if (ic == null) return;
        // Down and up share one downTime, so the editor sees a single press.
        long now = SystemClock.uptimeMillis();
        // Marks the event as coming from a soft keyboard and keeps the view in touch mode.
        int flags = KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE;
        ic.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, metaState,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, flags));
        ic.sendKeyEvent(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0,
                metaState, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, flags));
    }

    /** Sends the first key now and the second one through the handler a moment later. */
    public void sendChord(@Nullable InputConnection ic, int firstKeyCode, int firstMetaState,
                          int secondKeyCode, int secondMetaState, @NonNull Handler handler) {
        if (ic == null) return;
        sendKey(ic, firstKeyCode, firstMetaState);
        // The second key goes to the connection captured here, CHORD_GAP_MS later.
        handler.postDelayed(() -> sendKey(ic, secondKeyCode, secondMetaState), CHORD_GAP_MS);
    }

    /** Runs the editor's own action (Go, Search, Send, Done...); Done when the editor names none. */
    public void performEditorAction(@Nullable InputConnection ic, @Nullable EditorInfo ei) {
        if (ic == null) return;
        int action = actionOf(ei);
        // A field with no action still gets Done.
        ic.performEditorAction(action != EditorInfo.IME_ACTION_NONE ? action : EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Enter runs the editor action of a field that has one (a single-line field asking for Go,
     * Search, Send, Next or Done); otherwise it is the Enter key, a new line in a multi-line field.
     */
    public void performEnter(@Nullable InputConnection ic, @Nullable EditorInfo ei) {
        if (ic == null) return;
        int action = actionOf(ei);
        // The field asks that Enter stay a newline even though it names an action.
        boolean noEnterAction = ei != null && (ei.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0;
        if (action != EditorInfo.IME_ACTION_NONE && !noEnterAction) {
            ic.performEditorAction(action);
        } else {
            // Also taken when there is no EditorInfo.
            sendKey(ic, KeyEvent.KEYCODE_ENTER, 0);
        }
    }

    /** After a delete: no composing text stays open and no meta key stays latched in the editor. */
    public void resetAfterDelete(@Nullable InputConnection ic) {
        if (ic == null) return;
        // Composing text is finished before the meta states are cleared.
        ic.finishComposingText();
        ic.clearMetaKeyStates(KeyEvent.META_SHIFT_MASK | KeyEvent.META_ALT_MASK | KeyEvent.META_SYM_ON);
    }

    /** The editor's action, IME_ACTION_NONE for none or unspecified. */
    private static int actionOf(@Nullable EditorInfo ei) {
        if (ei == null) return EditorInfo.IME_ACTION_NONE;
        // Strips the flag bits. Example: IME_ACTION_SEND with IME_FLAG_NO_ENTER_ACTION gives
        // IME_ACTION_SEND.
        int action = ei.imeOptions & EditorInfo.IME_MASK_ACTION;
        // Unspecified and none are treated alike by both callers.
        return action == EditorInfo.IME_ACTION_UNSPECIFIED ? EditorInfo.IME_ACTION_NONE : action;
    }
}
