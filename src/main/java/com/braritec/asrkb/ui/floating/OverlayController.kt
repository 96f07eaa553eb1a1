package com.braritec.asrkb.ui.floating

/** The floating overlay's windows as the service manages them. */
object OverlayController {
    /** How a failed attempt to show the overlay ended: [isDisabled] when the overlay permission is off. */
    class OverlayState(val isDisabled: Boolean)
}
