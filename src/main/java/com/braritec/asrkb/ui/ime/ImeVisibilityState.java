/*
 * Tracks whether the keyboard is shown, whether focus was lost while it was shown, and whether it
 * has been closed. It turns show requests, focus changes, dismiss, cancel and forced close into
 * one VisibilityAction for the caller to carry out. Once closed, every method that returns an
 * action gives NICHEGO, so ZAKRYT comes back at most once per instance. tryShow only answers
 * POKAZAT, and visible stays false until the caller calls markVisible.
 */
package com.braritec.asrkb.ui.ime;

/**
 * Последовательность состояний видимости клавиатуры: решает, показать её, закрыть или ничего не делать.
 */
public final class ImeVisibilityState {

    public enum VisibilityAction { NICHEGO, POKAZAT, ZAKRYT }

    private boolean visible;
    private boolean hiddenByUser;
    private boolean closed;

    public ImeVisibilityState(boolean initiallyVisible) {
        this.visible = initiallyVisible;
    }

    public boolean getVisible() {
        return visible;
    }

    public VisibilityAction tryShow() {
        if (closed || visible) return VisibilityAction.NICHEGO;
        return VisibilityAction.POKAZAT;
    }

    public void markVisible() {
        visible = true;
    }

    public VisibilityAction onFocusChanged(boolean hasFocus) {
        if (closed) return VisibilityAction.NICHEGO;
        if (hasFocus && !visible) return VisibilityAction.POKAZAT;
        if (!hasFocus && visible) {
            // Losing focus while shown is recorded here. A later focus gain while still visible
            // then closes instead of doing nothing, and onDismiss and onCancel stop closing.
            hiddenByUser = true;
            return VisibilityAction.NICHEGO;
        }
        if (hasFocus && hiddenByUser) return closeOnce();
        return VisibilityAction.NICHEGO;
    }

    public VisibilityAction onDismiss() {
        if (!visible || hiddenByUser) return VisibilityAction.NICHEGO;
        return closeOnce();
    }

    public VisibilityAction forceClose() {
        return closeOnce();
    }

    public VisibilityAction onCancel() {
        if (!visible || hiddenByUser) return VisibilityAction.NICHEGO;
        return closeOnce();
    }

    private VisibilityAction closeOnce() {
        if (closed) return VisibilityAction.NICHEGO;
        closed = true;
        return VisibilityAction.ZAKRYT;
    }
}
