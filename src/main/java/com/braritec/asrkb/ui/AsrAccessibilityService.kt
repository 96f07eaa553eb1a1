package com.braritec.asrkb.ui

import android.accessibilityservice.AccessibilityService
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import app.queue.AsrSessionManager
import app.video.TouchIndicatorOverlay
import com.braritec.asrkb.ui.screenrecord.ScreenRecordService

/** The app's accessibility service: while the user has it on, it can type into the focused field of any app. */
class AsrAccessibilityService : AccessibilityService() {

    override fun onCreate() {
        super.onCreate()
        // The companion's helpers reach the service only through this field; while it is null they
        // return false or report nothing.
        running = this
    }

    override fun onDestroy() {
        // Cleared only while it still points at this instance, so a newer instance that has
        // already set itself is kept.
        if (running === this) running = null
        super.onDestroy()
    }

    /** While a screen recording runs, a click or long click shows on it at its view's centre. */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        val type = event?.eventType ?: return
        if (!ScreenRecordService.sessionState.isRecording) return
        if (type != AccessibilityEvent.TYPE_VIEW_CLICKED && type != AccessibilityEvent.TYPE_VIEW_LONG_CLICKED) return
        // With no source node there is no position to mark, so the event is dropped; otherwise the
        // rect holds the view's screen bounds.
        val bounds = Rect().also { event.source?.getBoundsInScreen(it) ?: return }
        if (type == AccessibilityEvent.TYPE_VIEW_CLICKED) TouchIndicatorOverlay.INSTANCE.onTap(bounds.centerX(), bounds.centerY())
        else TouchIndicatorOverlay.INSTANCE.showTapRipple(bounds.centerX(), bounds.centerY())
    }

    override fun onInterrupt() {}

    companion object {
        @Volatile
        private var running: AsrAccessibilityService? = null

        /** The user has the service on (it is running). */
        fun isEnabled(): Boolean = running != null

        /** The soft keyboard may show (the service has not hidden it). */
        fun isPanelActive(): Boolean =
            running?.softKeyboardController?.showMode != AccessibilityService.SHOW_MODE_HIDDEN

        /** Hides the soft keyboard while keeping the field focused. */
        fun hideKeyboardOnly(): Boolean =
            running?.softKeyboardController?.setShowMode(AccessibilityService.SHOW_MODE_HIDDEN) ?: false

        /**
         * Returns the keyboard to the system's own show and hide rules. False when the service is
         * not running.
         */
        fun showKeyboard(): Boolean =
            running?.softKeyboardController?.setShowMode(AccessibilityService.SHOW_MODE_AUTO) ?: false

        /** Runs the focused field's Enter action (its IME action, or a new line). */
        fun sendImeEnter(): Boolean {
            val field = running?.rootInActiveWindow?.let(::focusedEditable) ?: return false
            return field.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id)
        }

        /**
         * Puts [text] in place of the selection (or at the cursor) of the focused editable field,
         * separated from the text before it as the keyboard does.
         * False when the service is not running or no editable field has focus.
         */
        fun insertTextAtCursor(context: Context, text: String): Boolean {
            val field = running?.rootInActiveWindow?.let(::focusedEditable) ?: return false
            // A field showing its hint reports the hint as its text, so it counts as empty and the
            // hint never ends up in the result.
            val current = if (field.isShowingHintText) "" else field.text?.toString().orEmpty()
            val a = field.textSelectionStart
            val b = field.textSelectionEnd
            val len = current.length
            // No selection reported: the text goes at the end.
            val (start, end) = if (a < 0 || b < 0) len to len else minOf(a, b).coerceIn(0, len) to maxOf(a, b).coerceIn(0, len)
            // The separator depends only on the text before the selection.
            val toInsert = AsrSessionManager.separated(current.substring(0, start), text)
            val args = Bundle().apply {
                putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, current.replaceRange(start, end, toInsert))
            }
            // The cursor goes after the inserted text: start 4 with a 6-character insert puts it
            // at 10. A refused selection still returns true.
            if (!field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) return false
            val cursor = Bundle().apply {
                putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, start + toInsert.length)
                putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, start + toInsert.length)
            }
            field.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, cursor)
            return true
        }

        /** Pastes [text] into the focused editable field through the clipboard, separated like [insertTextAtCursor]. */
        fun pasteAtCursor(context: Context, text: String): Boolean {
            val field = running?.rootInActiveWindow?.let(::focusedEditable) ?: return false
            val current = if (field.isShowingHintText) "" else field.text?.toString().orEmpty()
            // The smaller selection end is where the paste starts, clamped to the text; a negative
            // one means the end of the text.
            val at = minOf(field.textSelectionStart, field.textSelectionEnd).let { if (it < 0) current.length else minOf(it, current.length) }
            val clip = AsrSessionManager.separated(current.substring(0, at), text)
            // This replaces whatever the user had on the clipboard.
            context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("asr", clip))
            return field.performAction(AccessibilityNodeInfo.ACTION_PASTE)
        }

        /**
         * Searches depth first in child order and returns the first node that is both focused and
         * editable, which may be the root itself.
         */
        private fun focusedEditable(node: AccessibilityNodeInfo): AccessibilityNodeInfo? {
            if (node.isFocused && node.isEditable) return node
            for (i in 0 until node.childCount) {
                focusedEditable(node.getChild(i) ?: continue)?.let { return it }
            }
            return null
        }
    }
}
