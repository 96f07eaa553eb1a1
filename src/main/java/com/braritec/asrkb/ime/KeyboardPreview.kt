package com.braritec.asrkb.ime

/** Text the keyboard shows before it is committed (a partial recognition result). */
data class KeyboardPreview(val text: String)
