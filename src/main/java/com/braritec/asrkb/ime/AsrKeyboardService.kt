package com.braritec.asrkb.ime

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import com.braritec.asrkb.R
import com.braritec.asrkb.store.AsrSettings
import com.braritec.asrkb.transcribe.TranscriptionDiagnostics
import com.braritec.asrkb.ui.floating.ImeHintSender
import haptics.KeyHapticHelper
import java.util.Locale

/**
 * The app's input method. Its input view is the voice keyboard (header with the status text,
 * candidate bar, voice panel, footer); the header's "ABC" opens the typing keyboard
 * (KeyboardLayoutController), whose "#1?" key held opens the Dev panel (CheatPanel), and a long
 * press on its space bar comes back here. The controllers get the editor's current
 * InputConnection and EditorInfo through providers, so they always use the one the framework
 * started last.
 */
class AsrKeyboardService : InputMethodService() {

    /**
     * Set in onCreate, before running is published.
     */
    private lateinit var settings: AsrSettings
    private val inputHelper = InputHelper()
    private val actionHandler = ActionHandler(inputHelper)
    private val backspaceGestureHandler = BackspaceGestureHandler(actionHandler)
    private val insetsHelper = WindowInsetsHelper()

    private var views: KeyboardViews? = null
    private var layoutController: KeyboardLayoutController? = null
    private var cheatPanel: CheatPanel? = null
    private var keyboardController: KeyboardController? = null

    /**
     * Reads settings at call time, so it can be built before onCreate.
     */
    private val performKeyHaptic: (View) -> Unit = { KeyHapticHelper.performKeyHaptic(this, settings, it) }
    /**
     * Read at each call, so controllers always get the current connection, not the one at
     * creation.
     */
    private val inputConnectionProvider: () -> InputConnection? = { currentInputConnection }
    private val editorInfoProvider: () -> EditorInfo? = { currentInputEditorInfo }
    /**
     * Decides which way the floating toggle flips.
     */
    private var inputShown = false

    /** The floating toggle's buttons (FloatingKbToggle): show or hide this keyboard, press Enter in the field. */
    private val floatingActions = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // Hides if shown, otherwise shows.
                ACTION_TOGGLE_IME -> if (inputShown) requestHideSelf(0) else requestShowSelf(0)
                // performEnter does nothing when no editor is bound.
                ACTION_SEND_ENTER -> inputHelper.performEnter(currentInputConnection, currentInputEditorInfo)
            }
        }
    }

    override fun onCreate() {
        // Set before super.onCreate(), which builds the IME window with the service's theme.
        setTheme(R.style.ImeTheme)
        super.onCreate()
        settings = AsrSettings(this)
        // Published after settings is set, so isVerboseLogging never reads it uninitialised.
        running = this
        // The app's start: failed transcriptions left from an earlier run go back into the retry flow.
        TranscriptionDiagnostics.scheduleStartup(this)
        // Only this app's broadcasts reach it; unregistered in onDestroy.
        registerReceiver(floatingActions, IntentFilter(ACTION_TOGGLE_IME).apply { addAction(ACTION_SEND_ENTER) }, RECEIVER_NOT_EXPORTED)
    }

    override fun onWindowShown() {
        super.onWindowShown()
        inputShown = true
        ImeHintSender.instance.sendImeHint(this, true)
    }

    override fun onWindowHidden() {
        super.onWindowHidden()
        inputShown = false
        ImeHintSender.instance.sendImeHint(this, false)
    }

    override fun onCreateInputView(): View {
        // No parent: the input-method framework attaches the returned view.
        val root = layoutInflater.inflate(R.layout.ime_input_view, null)
        val v = KeyboardViews.Companion.createViews(root)
        views = v
        layoutController = KeyboardLayoutController(
            v, inputHelper, actionHandler, backspaceGestureHandler, performKeyHaptic,
            inputConnectionProvider, editorInfoProvider,
            onRequestShowMainKeyboard = { showMainKeyboard() },
            onRequestShowDevPanel = { showDevPanel() },
            initialMode = startLayout(),
            onLayoutSelected = { mode -> KeyboardLayoutController.saveMode(settings, mode) }
        ).also { it.bindViews() }
        // The panel's hide key goes back to the typing keyboard.
        cheatPanel = CheatPanel(v, inputHelper, performKeyHaptic, inputConnectionProvider, editorInfoProvider) {
            hideDevPanel()
        }.also { it.bindViews() }
        keyboardController = KeyboardController(
            this, settings, v, inputHelper, actionHandler, inputConnectionProvider, performKeyHaptic
        )
        // Both the header icon and its label open the typing keyboard.
        v.actionIconView?.setOnClickListener { showTypingKeyboard() }
        v.actionLabelView?.setOnClickListener { showTypingKeyboard() }
        // The bottom inset becomes bottom padding; the other paddings are kept.
        insetsHelper.installInsetsListener(root) { bottom: Int ->
            root.setPadding(root.paddingLeft, root.paddingTop, root.paddingRight, bottom)
        }
        insetsHelper.applyBackground(root)
        return root
    }

    override fun onStartInputView(editorInfo: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(editorInfo, restarting)
        // Each new or restarted editor hands the layout its current connection and EditorInfo.
        layoutController?.onStartInput(currentInputConnection, editorInfo)
        keyboardController?.onStart()
        // Refreshed on every start, since the microphone permission can change while hidden.
        updateStatusText()
        // The dialog's window can be null; the bar style is then skipped.
        val window = window?.window
        if (window != null) insetsHelper.applyNavigationBarStyle(window, views?.rootView, this)
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        keyboardController?.onStop()
        super.onFinishInputView(finishingInput)
    }

    override fun onDestroy() {
        // Pairs with the registerReceiver in onCreate.
        unregisterReceiver(floatingActions)
        keyboardController?.onRelease()
        // Identity check, so an old instance cannot clear a newer running one.
        if (running === this) running = null
        super.onDestroy()
    }

    /** The status line: a missing microphone permission, or a keyboard that is not ready. */
    private fun updateStatusText() {
        val label = views?.labelView ?: return
        val hasPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        val res = ImeValueHelper.INSTANCE.resolveStatusRes(hasPermission, layoutController != null)
        // No status resource means an empty label.
        label.text = if (res != null) getString(res) else ""
    }

    /** RU or EN: the saved choice, else the system subtype's language. */
    private fun startLayout(): KeyboardLayoutController.LayoutMode {
        // Any failure reading the subtype counts as no subtype language.
        val subtypeLanguage = try {
            val subtype = (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).currentInputMethodSubtype
            // Old subtypes may have only the legacy locale string; "en_US" becomes "en-US" for
            // forLanguageTag.
            val tag = subtype?.languageTag.orEmpty().ifEmpty { subtype?.locale.orEmpty().replace('_', '-') }
            // An unparsable or empty tag gives an empty language, passed on as null.
            Locale.forLanguageTag(tag).language.ifEmpty { null }
        } catch (t: Throwable) {
            null
        }
        return KeyboardLayoutController.resolveFromLocale(settings.language, subtypeLanguage)
    }

    private fun showTypingKeyboard() {
        val v = views ?: return
        // The Dev panel is hidden first. The voice panel and bottom bar go, while the top and
        // candidate bars stay.
        cheatPanel?.hidePanel()
        layoutController?.showKeyboardPanel()
        v.getVoicePanel()?.visibility = View.GONE
        v.getBottomBar()?.visibility = View.GONE
    }

    /** Long press on the space bar: back to the voice keyboard, with the bars the panels hid. */
    private fun showMainKeyboard() {
        val v = views ?: return
        layoutController?.hideKeyboardPanel()
        cheatPanel?.hidePanel()
        // All four come back, since the typing keyboard and Dev panel hid some of them.
        listOf(v.getTopBar(), v.getCandidateBar(), v.getVoicePanel(), v.getBottomBar())
            .forEach { it?.visibility = View.VISIBLE }
    }

    /** The Dev panel takes the typing keyboard's place; measured before the keyboard goes. */
    private fun showDevPanel() {
        // Shown before the keyboard is hidden; the order keeps the panel's measurement.
        cheatPanel?.showPanel()
        layoutController?.hideKeyboardPanel()
    }

    /** The Dev panel's hide key goes back to the typing keyboard. */
    private fun hideDevPanel() {
        showTypingKeyboard()
    }

    companion object {
        const val ACTION_TOGGLE_IME = "com.braritec.asrkb.action.TOGGLE_IME"
        const val ACTION_SEND_ENTER = "com.braritec.asrkb.action.SEND_ENTER"

        /**
         * Volatile: read by static calls that may come from other threads.
         */
        @Volatile
        private var running: AsrKeyboardService? = null

        /** The editor connection of the running keyboard; null when no keyboard or editor is bound. */
        @JvmStatic
        fun activeConnection(): InputConnection? = running?.currentInputConnection

        /** Whether detailed insert logging is on (AsrSettings.verboseLogging). */
        @JvmStatic
        fun isVerboseLogging(): Boolean = running?.settings?.verboseLogging ?: false
    }
}
