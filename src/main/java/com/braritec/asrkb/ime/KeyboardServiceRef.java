/*
 * Wraps one service reference in a final public field so it can be passed around.
 */
package com.braritec.asrkb.ime;

/** Holder for AsrKeyboardService reference. */
public final class KeyboardServiceRef {
    public final AsrKeyboardService service;

    public KeyboardServiceRef(AsrKeyboardService service) {
        this.service = service;
    }
}
