package com.braritec.asrkb.ui.transcribe

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.net.Uri
import android.view.accessibility.AccessibilityNodeInfo
import app.notify.LastResultNotifier
import app.notify.LateResultNotifier
import app.notify.QuotaNotifier
import app.notify.ResultState
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrHistoryStore
import com.braritec.asrkb.store.AsrHistoryStore.AsrHistoryRecord
import com.braritec.asrkb.store.AsrSettings
import com.braritec.asrkb.ui.AsrAccessibilityService
import com.braritec.asrkb.ui.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ResultNotificationsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)

    /**
     * Posting is allowed here; one test later revokes the permission to take the clipboard path.
     */
    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** The expanded block as the shade shows it. */
    private fun block(): View {
        // 7300 is the id the last-result notice is posted under.
        val n = shadowOf(nm).getNotification(7300)
        // Inflates the expanded view into a throwaway parent. Clicks on its buttons fire the same
        // pending intents the shade would.
        return n.bigContentView.apply(app, FrameLayout(app))
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Presses a button of the block; the broadcast reaches the receiver as Android delivers it. */
    private fun press(id: Int) {
        block().findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null when the clipboard is empty.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun lastResultCopySharePagesThroughHistory() {
        val store = AsrHistoryStore(app)
        store.addRecord(AsrHistoryRecord(id = "a", timestamp = 1, text = "first"))
        store.addRecord(AsrHistoryRecord(id = "b", timestamp = 2, text = "  second "))
        // The blank record is left out and texts are trimmed. The pages run newest first: "just
        // said" 1/3, "second" 2/3, "first" 3/3.
        store.addRecord(AsrHistoryRecord(id = "c", timestamp = 3, text = " "))

        LastResultNotifier.INSTANCE.postLastResult(app, "just said", ResultState.VSTAVLEN_SAM)
        val shown = shadowOf(nm).getNotification(7300)
        assertEquals(app.getString(R.string.lastResultTitleReady), shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.ic_notification_ready, shown.smallIcon.resId)
        // On the first page Prev is INVISIBLE rather than GONE, so the layout keeps its space.
        assertEquals(listOf("just said", "1/3", View.INVISIBLE, View.VISIBLE),
            block().let { listOf(it.text(R.id.lastResultText), it.text(R.id.lastResultCounter),
                it.findViewById<View>(R.id.btnPrev).visibility, it.findViewById<View>(R.id.btnNext).visibility) })

        press(R.id.btnCopy)
        assertEquals("just said", clip())
        assertEquals(app.getString(R.string.lastResultCopied), ShadowToast.getTextOfLatestToast())

        press(R.id.btnNext)
        val second = shadowOf(nm).getNotification(7300)
        // Once paged away from the new result, the plain title replaces the ready one.
        assertEquals(app.getString(R.string.lastResultTitle), second.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("second", "2/3"), block().let { listOf(it.text(R.id.lastResultText), it.text(R.id.lastResultCounter)) })

        press(R.id.btnShare)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "second", send.action to send.getStringExtra(Intent.EXTRA_TEXT))
        // Sharing leaves the clipboard as the earlier copy set it.
        assertEquals("just said", clip())

        press(R.id.btnNext)
        assertEquals(listOf("first", "3/3", View.INVISIBLE), block().let {
            listOf(it.text(R.id.lastResultText), it.text(R.id.lastResultCounter), it.findViewById<View>(R.id.btnNext).visibility) })
        press(R.id.btnPrev)
        assertEquals("second", block().text(R.id.lastResultText))

        block().findViewById<View>(R.id.btnOpen).performClick()
        assertEquals("com.braritec.asrkb.ui.history.AsrHistoryActivity", shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun lastResultStaysOffWhenTheSettingIsOff() {
        AsrSettings(app).isLastResultNotifEnabled = false
        LastResultNotifier.INSTANCE.postLastResult(app, "text", ResultState.VSTAVLEN_SAM)
        assertNull(shadowOf(nm).getNotification(7300))
    }

    private fun lateNotice(): Notification {
        // true means the notice was posted.
        assertTrue(LateResultNotifier.INSTANCE.showLateResult(app, "rec-1", "there ", ResultState.POZDNIY))
        return shadowOf(nm).getNotification(lateId)!!
    }

    /**
     * Packs 7400 above the low 12 bits of the record id's hash: 7400 shl 12 = 30,310,400, and the
     * hash adds 0 to 4095.
     */
    private val lateId = (7400 shl 12) + ("rec-1".hashCode() and 0xFFF)

    private fun tap(action: Notification.Action) {
        // Sends the action's PendingIntent as a tap on the button would.
        action.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun lateResultInsertsThroughTheRunningServiceOrCopies() {
        val notice = lateNotice()
        assertEquals(app.getString(R.string.lateResultTitle), notice.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Insert", "Copy"), notice.actions.map { it.title.toString() })

        // No accessibility service running: nothing is typed, the notice goes.
        tap(notice.actions[0])
        // The notice is removed even though nothing was inserted.
        assertNull(shadowOf(nm).getNotification(lateId))

        val service = Robolectric.setupService(AsrAccessibilityService::class.java)
        val field = AccessibilityNodeInfo.obtain().apply {
            isEditable = true
            isFocused = true
            text = "Hello world"
            // The cursor sits after "Hello ", so inserting "there " gives "Hello there world".
            setTextSelection(6, 6)
        }
        // The field is the second child. Insertion finds the focused editable node, not just the
        // first one.
        val root = AccessibilityNodeInfo.obtain().also { shadowOf(it).addChild(AccessibilityNodeInfo.obtain()); shadowOf(it).addChild(field) }
        shadowOf(service).setRootInActiveWindow(root)
        tap(lateNotice().actions[0])
        val setText = shadowOf(field).performedActionsWithArgs.first()
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, setText.first)
        assertEquals("Hello there world", setText.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString())
        assertNull(shadowOf(nm).getNotification(lateId))

        field.isFocused = false
        // Without a focused editable field, insertion reports false.
        assertFalse(AsrAccessibilityService.insertTextAtCursor(app, "x"))

        tap(lateNotice().actions[1])
        assertEquals("there ", clip())
        assertEquals(app.getString(R.string.lateResultCopied), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(nm).getNotification(lateId))
    }

    @Test
    fun lateResultWithoutNotificationsGoesToTheClipboard() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // false means no notice was posted; the text goes to the clipboard with a toast instead.
        assertFalse(LateResultNotifier.INSTANCE.showLateResult(app, "rec-1", "late", ResultState.POZDNIY))
        assertEquals("late", clip())
        assertEquals(app.getString(R.string.lateResultCopiedToast), ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    @Test
    fun quotaNoticeSendsAnonToSettingsAndOtherTiersToTheSite() {
        // Both quota notices use id 7600, so the second replaces the first.
        QuotaNotifier.INSTANCE.show(app, "anon", "Daily limit used")
        val anon = shadowOf(nm).getNotification(7600)
        assertEquals("Daily limit used", anon.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(app.getString(R.string.quotaAnonAction), anon.actions.single().title.toString())
        tap(anon.actions.single())
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        QuotaNotifier.INSTANCE.show(app, "premium", "Monthly limit used")
        val paid = shadowOf(nm).getNotification(7600)
        assertEquals(app.getString(R.string.quotaPaidAction), paid.actions.single().title.toString())
        tap(paid.actions.single())
        val site = shadowOf(app).nextStartedActivity
        // Tiers other than "anon" open the service's site in a browser.
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://service.example"), site.action to site.data)
    }
}
