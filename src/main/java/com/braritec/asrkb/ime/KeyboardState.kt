package com.braritec.asrkb.ime

/** Where the voice keyboard is: idle, recording, or committing recognised text to the editor. */
sealed class KeyboardState {
    /**
     * Objects: one instance each, compared with is or ===.
     */
    object Idle : KeyboardState()
    object Recording : KeyboardState()
    /** Recognised text is being written to the editor (KeyboardController binds the connection). */
    object Committing : KeyboardState()
}
