package app.ui.core

import asr.Provider

/** The state a settings screen passes to its parts on each change. */
data class ViewState(val provider: Provider)
