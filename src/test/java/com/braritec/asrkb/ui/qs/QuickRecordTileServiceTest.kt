package com.braritec.asrkb.ui.qs

import android.os.Looper
import android.service.quicksettings.Tile
import com.braritec.asrkb.R
import com.braritec.asrkb.ui.screenrecord.ScreenCapturePermissionActivity
import com.braritec.asrkb.ui.screenrecord.ScreenRecordService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuickRecordTileServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aTapStartsTheCaptureFlowAndTheTileIsActiveWhileListening() {
        ScreenRecordService.sessionState.resetTapTime()
        val service = Robolectric.buildService(QuickRecordTileService::class.java).create().get()
        service.onStartListening()
        assertEquals(app.getString(R.string.quick_record_tile_label) to Tile.STATE_INACTIVE, service.qsTile.label to service.qsTile.state)

        service.onClick()
        assertEquals(ScreenCapturePermissionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        QuickRecordTileController.INSTANCE.setListening(app, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Tile.STATE_ACTIVE, service.qsTile.state)
        QuickRecordTileController.INSTANCE.requestStop(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Tile.STATE_INACTIVE, service.qsTile.state)
    }
}
