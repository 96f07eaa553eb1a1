package com.braritec.asrkb.ui.qs

import android.os.Handler
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.braritec.asrkb.R
import com.braritec.asrkb.ui.screenrecord.ScreenCapturePermissionActivity

/**
 * The "Quick record" tile: a tap starts screen recording (consent first) or stops it; the tile
 * shows active while QuickRecordTileController says a recording is listening.
 */
class QuickRecordTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        // The instance the shade is showing. requestTileUpdate redraws only this one.
        listening = this
        refresh()
    }

    override fun onStopListening() {
        // Cleared only while it is still this instance, so a newer listener is not dropped.
        if (listening === this) listening = null
        super.onStopListening()
    }

    override fun onClick() {
        super.onClick()
        // The activity stops a recording that is running, else asks for consent and starts one.
        ScreenCapturePermissionActivity.start(this)
    }

    private fun refresh() {
        // No tile to draw: nothing to do.
        val tile = qsTile ?: return
        tile.label = getString(R.string.quick_record_tile_label)
        tile.state = if (QuickRecordTileController.INSTANCE.listening) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }

    companion object {
        @Volatile private var listening: QuickRecordTileService? = null

        /** Redraws the tile if the shade shows it now. */
        fun requestTileUpdate() {
            val service = listening ?: return
            // Posted to the main looper, so a caller on any thread can ask for a redraw.
            Handler(Looper.getMainLooper()).post { service.refresh() }
        }
    }
}
