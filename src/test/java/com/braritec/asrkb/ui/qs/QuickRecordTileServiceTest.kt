package com.braritec.asrkb.ui.qs

import android.app.Activity
import android.content.Intent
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QuickRecordTileServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aTapStartsTheCaptureFlowAndTheTileIsActiveWhileListening() {
        // The tap time lives in shared static state; clearing it keeps an earlier tap from
        // blocking this click.
        ScreenRecordService.sessionState.resetTapTime()
        val service = Robolectric.buildService(QuickRecordTileService::class.java).create().get()
        service.onStartListening()
        // A listening tile starts inactive, with its label set.
        assertEquals(app.getString(R.string.quick_record_tile_label) to Tile.STATE_INACTIVE, service.qsTile.label to service.qsTile.state)

        service.onClick()
        assertEquals(ScreenCapturePermissionActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Tile updates are posted to the main thread, so each change is checked only after idling.
        QuickRecordTileController.INSTANCE.setListening(app, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Tile.STATE_ACTIVE, service.qsTile.state)
        QuickRecordTileController.INSTANCE.requestStop(null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Tile.STATE_INACTIVE, service.qsTile.state)
    }

    @Test
    fun theTileIsInactiveAgainWhenCaptureFailsToStart() {
        ScreenRecordService.sessionState.resetTapTime()
        val tile = Robolectric.buildService(QuickRecordTileService::class.java).create().get()
        tile.onStartListening()
        tile.onClick()
        val screen = Robolectric.buildActivity(ScreenCapturePermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // A grant that holds no media projection: the capture can't start.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        // The grant starts the record service, which fails because the grant holds no projection.
        Robolectric.buildService(ScreenRecordService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.toast_screen_record_failed_to_start_capture), ShadowToast.getTextOfLatestToast())
        // After the failed start the tile is inactive again, not left active.
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }
}
