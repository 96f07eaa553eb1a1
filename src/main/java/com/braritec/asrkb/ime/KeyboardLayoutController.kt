/*
 * Drives a soft-keyboard panel inside an input method. It fills one fixed set of key views with a
 * Russian, English, two symbol or numpad layout, and turns taps, long presses and swipes into text
 * committed through ActionHandler. bindViews must run first: it looks up the views, attaches
 * listeners and draws the starting layout, and after that every mode change goes through
 * setLayoutMode and refreshLayout. The handlers share layoutMode, shiftState, autoCapPending and
 * keyLabels; keyLabels holds the text each key commits, and shift rewrites those labels in place.
 * Long presses are timed on a main-thread Handler, and a row-one long press can open a candidate
 * popup that the same touch gesture highlights and commits on release.
 */
package com.braritec.asrkb.ime

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import com.braritec.asrkb.R.color as ColorIds
import com.braritec.asrkb.R.drawable as DrawableResIds
import app.ui.theme.ThemeColorResolver
import app.ui.theme.ThemeColorTokens
import com.braritec.asrkb.R.string as ThemeResIds
import com.braritec.asrkb.R.id as ViewIds
import com.braritec.asrkb.store.AsrSettings
import java.util.Locale

/**
 * Renders and manages the in-IME keyboard layouts (RU/EN/symbols) and handles all key interactions.
 */
internal class KeyboardLayoutController(
    private val views: KeyboardViews,
    private val inputHelper: InputHelper,
    private val actionHandler: ActionHandler,
    private val backspaceGestureHandler: BackspaceGestureHandler,
    private val performKeyHaptic: (View) -> Unit,
    private val inputConnectionProvider: () -> InputConnection?,
    private val editorInfoProvider: () -> EditorInfo?,
    private val onRequestShowMainKeyboard: () -> Unit,
    private val onRequestShowDevPanel: () -> Unit,
    initialMode: LayoutMode,
    private val onLayoutSelected: (LayoutMode) -> Unit
) {

    /**
     * RU and EN are the letter modes that support shift and are remembered in lastLetterMode.
     * SYM1, SYM2 and NUMPAD are temporary pages that the mode key leaves back to that letter mode,
     * and saveMode never persists them.
     */
    enum class LayoutMode { RU, EN, SYM1, SYM2, NUMPAD }

    /**
     * Cached keyboard root. hideKeyboardPanel and showKeyboardPanel fall back to asking views for
     * it when bindViews has not stored one.
     */
    private var rootView: View? = null
    private var rowTop: LinearLayout? = null
    private var rowMiddle: LinearLayout? = null
    private var rowBottom: LinearLayout? = null
    private var shiftButton: TextView? = null
    private var deleteButton: ImageButton? = null
    private var modeLabel: TextView? = null
    private var modeIcon: ImageButton? = null
    private var spaceButton: TextView? = null
    private var enterButton: ImageButton? = null
    /**
     * Row key views in screen order, 11, 11 and 9 long once bindViews has run. Each layout shows a
     * prefix of each list and hides the rest, so list indices line up with the label arrays.
     */
    private var row1Keys: List<TextView> = emptyList()
    private var row2Keys: List<TextView> = emptyList()
    private var row3Keys: List<TextView> = emptyList()

    /**
     * Side spacers of the middle row. They get weight 0.5 each only when that row has fewer keys
     * than row one, which indents it by half a key on each side.
     */
    private var spacerLeft: View? = null
    private var spacerRight: View? = null
    private var equalsButton: TextView? = null

    /**
     * Label arrays are read by index against the row key lists. Keys beyond an array's length stay
     * hidden, and an empty string makes a visible key that commits nothing.
     */
    private val ruRow1 = arrayOf("й", "ц", "у", "к", "е", "н", "г", "ш", "щ", "з", "х")
    private val ruRow2 = arrayOf("ф", "ы", "в", "а", "п", "р", "о", "л", "д", "ж", "э")
    private val ruRow3 = arrayOf("я", "ч", "с", "м", "и", "т", "ь", "б", "ю")
    /**
     * Top-right hints for RU row one. The last entry is empty, so the eleventh key gets no digit
     * hint; this matches longPressDigits having only ten entries.
     */
    private val ruDigits = arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "")
    private val enRow1 = arrayOf("q", "w", "e", "r", "t", "y", "u", "i", "o", "p")
    private val enRow2 = arrayOf("a", "s", "d", "f", "g", "h", "j", "k", "l")
    private val enRow3 = arrayOf("z", "x", "c", "v", "b", "n", "m")
    private val enDigits = arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")
    private val symbolsRow1 = arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")
    /**
     * Shown in the middle row on SYM1, where the "§" entry gets a vertical padding shift from
     * rowPaddingOffsets.
     */
    private val symbolsRow1Extra = arrayOf("&", "§", "#", "№", "₽", "%", "_", "-", "+", "/")
    private val symbolsRow2 = arrayOf("@", "~", "*", "\"", "'", ":", ";", "!", "?")
    private val symbols2Digits = arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")
    private val symbols2Row1 = arrayOf("~", "`", "|", "^", "√", "π", "÷", "×", "{", "}")
    private val symbols2Row2 = arrayOf("©", "®", "™", "¥", "€", "£", "∞", "∆", "°")

    // Numpad layout rows
    private val numpadRow1 = arrayOf("+", "1", "2", "3", "-")
    private val numpadRow2 = arrayOf("*", "4", "5", "6", "/")
    /**
     * The leading empty label becomes a blank square key at the left of the digit row.
     * handleKeyClick ignores that key because its label is empty.
     */
    private val numpadRow3 = arrayOf("", "7", "8", "9")

    // Digits for long-press on row1 (indices 0..9)
    private val longPressDigits = arrayOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")
    // RU-only special long-press mapping (row1 column index -> symbol)
    private val ruLongPressMap: Map<Int, String> = mapOf(4 to "ё")
    // RU-only special long-press mapping on row3 (ъ on "ь" key)
    private val ruBottomLongPressMap: Map<Int, String> = mapOf(6 to "ъ")
    // Long-press candidate popup state
    private var candidatePopup: PopupWindow? = null
    /**
     * candidateViews, candidates and highlightedCandidate describe the open popup and are reset
     * together by dismissCandidates. highlightedCandidate is -1 while no cell is selected, and in
     * that case release commits nothing.
     */
    private var candidateViews: List<TextView> = emptyList()
    private var candidates: List<String> = emptyList()
    private var highlightedCandidate: Int = -1
    /**
     * Fallback hint color until bindViews replaces it with the themed color. HintDrawable copies
     * the value when it is created, so later changes do not recolor hints that already exist.
     */
    private var hintColorValue: Int = 0x994CAF50.toInt()

    // Shift functionality: 0 = off, 1 = shifted for the next letter, 2 = caps lock
    private var shiftState = 0
    /**
     * Only RU and EN have letter case, shift, auto-capitalization and the row-one digit long
     * press; checks against this list gate all of those paths.
     */
    private val shiftableModes = listOf(LayoutMode.RU, LayoutMode.EN)
    /**
     * Vertical nudge in dp per label, applied by applyRowPaddingOffsets. A negative value moves
     * padding from the top to the bottom so the glyph sits higher.
     */
    private val rowPaddingOffsets = mapOf("§" to -2f)

    /**
     * lastLetterMode changes only through setLayoutMode with RU or EN. It is the target when
     * leaving symbol or numpad pages.
     */
    private var layoutMode: LayoutMode = initialMode
    private var lastLetterMode: LayoutMode = initialMode
    /**
     * Guards showKeyboardPanel and hideKeyboardPanel so repeated calls do nothing. It is the only
     * record of whether the panel is showing.
     */
    private var panelVisible: Boolean = false
    /**
     * Main-looper handler shared by all long-press listeners. Each listener removes only the
     * runnable it posted itself.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Current label of each visible key; shift changes the case of letter labels.
    private val keyLabels = mutableMapOf<View, String>()

    /**
     * Set by typePeriod in letter modes and consumed by the next space, which turns on one-shot
     * shift. The key, comma, hard-sign and candidate commit paths clear it, and setLayoutMode
     * resets it.
     */
    private var autoCapPending = false

    /**
     * Returns without effect when the keyboard root is not available yet, leaving every view field
     * null and every row list empty. The row lists must be filled before bindKeyListeners runs.
     * refreshLayout comes last so the first layout is drawn with its listeners already attached.
     */
    fun bindViews() {
        val root = views.getKeyboardRoot() ?: return
        rootView = root
        hintColorValue = ContextCompat.getColor(root.context, ColorIds.keyHintColor)

        rowTop = root.findViewById(ViewIds.rowTop)
        rowMiddle = root.findViewById(ViewIds.rowMiddle)
        rowBottom = root.findViewById(ViewIds.rowBottom)

        shiftButton = root.findViewById(ViewIds.shiftKey)
        deleteButton = root.findViewById(ViewIds.deleteKey)
        modeLabel = root.findViewById(ViewIds.modeKey)
        modeIcon = root.findViewById(ViewIds.modeIconKey)
        spaceButton = root.findViewById(ViewIds.spaceKey)
        enterButton = root.findViewById(ViewIds.enterKey)

        equalsButton = root.findViewById(ViewIds.equalsKey)

        // Function keys share one background. The enter key's icon is tinted with the theme's
        // primary color instead.
        val keyBg = DrawableResIds.functionKeyBackground
        modeLabel?.setBackgroundResource(keyBg)
        modeIcon?.setBackgroundResource(keyBg)
        deleteButton?.setBackgroundResource(keyBg)
        val context = root.context
        val primaryColor = ThemeColorResolver.INSTANCE.getColor(context, android.R.attr.colorPrimary)
        enterButton?.imageTintList = ColorStateList.valueOf(primaryColor)

        row1Keys = listOf(
            root.findViewById(ViewIds.row1Key1),
            root.findViewById(ViewIds.row1Key2),
            root.findViewById(ViewIds.row1Key3),
            root.findViewById(ViewIds.row1Key4),
            root.findViewById(ViewIds.row1Key5),
            root.findViewById(ViewIds.row1Key6),
            root.findViewById(ViewIds.row1Key7),
            root.findViewById(ViewIds.row1Key8),
            root.findViewById(ViewIds.row1Key9),
            root.findViewById(ViewIds.row1Key10),
            root.findViewById(ViewIds.row1Key11)
        )
        spacerLeft = root.findViewById(ViewIds.spacerLeft)
        spacerRight = root.findViewById(ViewIds.spacerRight)
        row2Keys = listOf(
            root.findViewById(ViewIds.row2Key1),
            root.findViewById(ViewIds.row2Key2),
            root.findViewById(ViewIds.row2Key3),
            root.findViewById(ViewIds.row2Key4),
            root.findViewById(ViewIds.row2Key5),
            root.findViewById(ViewIds.row2Key6),
            root.findViewById(ViewIds.row2Key7),
            root.findViewById(ViewIds.row2Key8),
            root.findViewById(ViewIds.row2Key9),
            root.findViewById(ViewIds.row2Key10),
            root.findViewById(ViewIds.row2Key11)
        )
        row3Keys = listOf(
            root.findViewById(ViewIds.row3Key1),
            root.findViewById(ViewIds.row3Key2),
            root.findViewById(ViewIds.row3Key3),
            root.findViewById(ViewIds.row3Key4),
            root.findViewById(ViewIds.row3Key5),
            root.findViewById(ViewIds.row3Key6),
            root.findViewById(ViewIds.row3Key7),
            root.findViewById(ViewIds.row3Key8),
            root.findViewById(ViewIds.row3Key9)
        )

        // Delete has both a click and a touch listener. The value backspaceGestureHandler returns
        // for each touch event decides whether the view's own click handling still runs.
        deleteButton?.setOnClickListener { view -> handleDeleteClick(view) }
        deleteButton?.setOnTouchListener { v, event -> handleDeleteTouch(v, event) }
        enterButton?.setOnClickListener { view -> handleEnterClick(view) }
        // shiftButton is shift in letter modes and the page switch in symbol modes. modeLabel
        // toggles symbols on tap and asks for the developer panel on long press in every mode,
        // because that long-press listener is built without allowedMode.
        shiftButton?.setOnClickListener { view -> handleSymbolToggle(view) }
        modeLabel?.setOnClickListener { view -> handleSymbolBack(view) }
        modeLabel?.setOnTouchListener(createLongPressTouchListener { handleDevPanelClick() })
        modeIcon?.setOnClickListener { view -> handleNumpadToggle(view) }
        spaceButton?.setOnClickListener { view -> handleSpaceClick(view) }
        // The space key's touch listener adds a long press and a horizontal swipe on top of the
        // plain click.
        spaceButton?.setOnTouchListener(createSpaceTouchListener())

        root.findViewById<TextView>(ViewIds.commaKey)?.setOnClickListener { view -> typeComma(view) }
        root.findViewById<TextView>(ViewIds.periodKey)?.setOnClickListener { view -> typePeriod(view) }
        equalsButton?.setOnClickListener { view -> typeEquals(view) }

        bindKeyListeners()
        refreshLayout()
    }

    /**
     * Turns on one-shot shift when the editor reports a nonzero caps mode at the cursor, for
     * example at the start of a sentence-capitalized field. Only letter modes are affected. An
     * active shift or caps lock is left as it is, so a new field does not drop caps lock. A null
     * argument skips the check.
     */
    fun onStartInput(inputConnection: InputConnection?, editorInfo: EditorInfo?) {
        if (inputConnection == null || editorInfo == null) return
        if (layoutMode == LayoutMode.RU || layoutMode == LayoutMode.EN) {
            if (shiftState > 0) return
            val capsMode = inputConnection.getCursorCapsMode(editorInfo.inputType)
            if (capsMode != 0) {
                shiftState = 1
                updateShiftIndicator()
                updateLetterCase()
            }
        }
    }

    /**
     * Hides the panel and puts its height back to WRAP_CONTENT, so the fixed height set by
     * showKeyboardPanel does not carry into the next show. The candidate and top bars that
     * showKeyboardPanel hid are not made visible here.
     */
    fun hideKeyboardPanel() {
        if (!panelVisible) return
        val keyboardView = rootView ?: views.getKeyboardRoot()
        keyboardView?.let { view ->
            view.visibility = View.GONE
            val params = view.layoutParams
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            view.layoutParams = params
        }
        panelVisible = false
    }

    fun isPanelVisible(): Boolean = panelVisible

    /**
     * Every mode change resets shift and pending auto-capitalization, so caps lock does not carry
     * from RU to EN or into a symbol page. Only RU and EN update lastLetterMode. This method does
     * not call onLayoutSelected; selectLayout wraps it when the choice must be reported.
     */
    fun setLayoutMode(mode: LayoutMode) {
        if (mode == LayoutMode.RU || mode == LayoutMode.EN) {
            lastLetterMode = mode
        }
        layoutMode = mode
        shiftState = 0
        autoCapPending = false
        refreshLayout()
    }

    /**
     * The input view's inner height is read before the candidate and top bars are hidden, so the
     * panel is pinned to the height the input view had. For example, a 600 px view with 20 px
     * padding above and below gives 560. Before layout the height is 0, fixedHeight is null and
     * the panel keeps its current height.
     */
    fun showKeyboardPanel() {
        if (panelVisible) return
        val inputView = views.getInputView()
        val height = inputView.height - inputView.paddingTop - inputView.paddingBottom
        val fixedHeight: Int? = if (height > 0) height else null
        views.getCandidateBar()?.visibility = View.GONE
        views.getTopBar()?.visibility = View.GONE
        val keyboardView = rootView ?: views.getKeyboardRoot()
        keyboardView?.let { view ->
            if (fixedHeight != null && fixedHeight > 0) {
                val params = view.layoutParams
                params.height = fixedHeight
                view.layoutParams = params
            }
            view.visibility = View.VISIBLE
        }
        panelVisible = true
        refreshLayout()
    }

    /**
     * Recases only visible keys whose stored label starts with a letter, so digits, symbols and
     * empty keys stay as they are. The new case is written back into keyLabels as well as the view
     * text; that is why handleKeyClick commits "Ф" rather than "ф" while shift is on. Locale.ROOT
     * case mapping covers Cyrillic as well as Latin letters.
     */
    private fun updateLetterCase() {
        if (layoutMode !in shiftableModes) return
        val shifted = shiftState > 0
        val rows = row1Keys + row2Keys + row3Keys
        for (key in rows) {
            if (key.visibility != View.VISIBLE) continue
            val lower = keyLabels[key] ?: continue
            if (lower.isEmpty() || !lower[0].isLetter()) continue
            val label = if (shifted) lower.uppercase(Locale.ROOT) else lower.lowercase(Locale.ROOT)
            keyLabels[key] = label
            key.text = label
        }
    }

    /**
     * In symbol and numpad modes the icon overlay and tooltip are removed, so the text label set
     * by setSymbolLayout shows instead. In letter modes the text is cleared, and the icon,
     * background and tooltip all follow shiftState. Any value other than 1 or 2 counts as off.
     */
    private fun updateShiftIndicator() {
        val shiftKeyView = shiftButton ?: return
        if (layoutMode !in shiftableModes) {
            shiftKeyView.foreground = null
            shiftKeyView.setBackgroundResource(DrawableResIds.functionKeyBackground)
            ViewCompat.setTooltipText(shiftKeyView, null)
            return
        }
        shiftKeyView.text = ""
        val iconRes = when (shiftState) {
            1 -> DrawableResIds.shiftOnIcon
            2 -> DrawableResIds.shiftCapsLockIcon
            else -> DrawableResIds.shiftOffIcon
        }
        val bgRes = when (shiftState) {
            1 -> DrawableResIds.shiftOnBackground
            2 -> DrawableResIds.shiftCapsLockBackground
            else -> DrawableResIds.functionKeyBackground
        }
        shiftKeyView.setBackgroundResource(bgRes)
        val tooltipRes = when (shiftState) {
            1 -> ThemeResIds.shiftOnDescription
            2 -> ThemeResIds.capsLockDescription
            else -> ThemeResIds.shiftOffDescription
        }
        ViewCompat.setTooltipText(shiftKeyView, shiftKeyView.context.getString(tooltipRes))
        // The icon is mutated so that alpha or color-filter changes made through the wrapper stay
        // on this copy. It is drawn as the key's foreground at its own size, centered.
        val drawable = ContextCompat.getDrawable(shiftKeyView.context, iconRes)?.mutate()
        if (drawable == null) return
        shiftKeyView.foreground = CenteredIconDrawable(drawable)
    }

    /**
     * Fills the three rows with 10, 10 and 9 keys and removes the middle-row indent. The shift key
     * shows modeLabelText, because in these modes it switches between SYM1 and SYM2.
     * applyRowPaddingOffsets must follow populateKeys, since populateKeys resets each key's
     * padding first.
     */
    private fun setSymbolLayout(row1: Array<String>, row2: Array<String>, row3: Array<String>, modeLabelText: String) {
        populateKeys(row1Keys, row1, 10, textSizeSp = 19f)
        setSpacerWeight(spacerLeft, 0f)
        setSpacerWeight(spacerRight, 0f)
        populateKeys(row2Keys, row2, 10, textSizeSp = 17f)
        applyRowPaddingOffsets(row2Keys, row2)
        populateKeys(row3Keys, row3, 9, textSizeSp = 17f)
        shiftButton?.visibility = View.VISIBLE
        shiftButton?.text = modeLabelText
        deleteButton?.visibility = View.VISIBLE
        val deleteParams = deleteButton?.layoutParams as? LinearLayout.LayoutParams
        deleteParams?.weight = 1.5f
        deleteButton?.layoutParams = deleteParams
        equalsButton?.visibility = View.GONE
        spaceButton?.text = ""
        val spaceParams = spaceButton?.layoutParams as? LinearLayout.LayoutParams
        spaceParams?.weight = 4f
        spaceButton?.contentDescription = spaceButton?.context?.getString(ThemeResIds.spaceKeyDescription)
        spaceButton?.layoutParams = spaceParams
    }

    /**
     * Each row-one key gets a digit long-press listener with its own column index, and only the
     * seventh row-three key gets the RU hard-sign listener. Both listeners return false on touch
     * down, so a short tap still reaches the click listener.
     */
    private fun bindKeyListeners() {
        val allKeys = row1Keys + row2Keys + row3Keys
        allKeys.forEach { key ->
            key.setOnClickListener { v -> handleKeyClick(v) }
        }

        // Digit long-press candidates for row1 (digits 0..9)
        row1Keys.forEachIndexed { index, tv ->
            tv.setOnTouchListener(createDigitTouchListener(index, tv))
        }
        // RU-only symbol long-press (hard sign on "ь")
        row3Keys.forEachIndexed { index, tv ->
            if (index == 6) { // "ь"
                // Index 6 holds "ь" in RU. In EN it holds "m", but the listener ignores touches
                // outside RU.
                tv.setOnTouchListener(createLongPressTouchListener(LayoutMode.RU) { typeHardSign() })
            }
        }
    }

    /**
     * Commits the label stored in keyLabels, falling back to the view text, and ignores empty
     * labels such as the blank numpad key. After a commit, one-shot shift (state 1) drops back to
     * off and the letters are recased, while caps lock (state 2) stays on. Haptic feedback fires
     * even when there is no input connection.
     */
    private fun handleKeyClick(v: View) {
        performKeyHaptic(v)
        val ic = inputConnectionProvider() ?: return
        val raw = keyLabels[v] ?: (v as TextView).text?.toString() ?: return
        if (raw.isEmpty()) return
        actionHandler.commitText(ic, raw)
        autoCapPending = false
        if (shiftState == 1 && layoutMode in shiftableModes) {
            shiftState = 0
            updateShiftIndicator()
            updateLetterCase()
        }
    }

    /**
     * Called from the long-press listener on "ь". It commits "Ъ" while shift or caps lock is on,
     * but unlike handleKeyClick it leaves shiftState unchanged.
     */
    private fun typeHardSign() {
        val ic = inputConnectionProvider() ?: return
        val label = if (shiftState > 0) "ъ".uppercase(Locale.ROOT) else "ъ"
        actionHandler.commitText(ic, label)
        autoCapPending = false
    }

    /**
     * The backspace is sent first and inputHelper is told about the delete afterwards. Each gets a
     * freshly fetched connection, which may be null.
     */
    private fun handleDeleteClick(v: View) {
        performKeyHaptic(v)
        actionHandler.sendBackspace(inputConnectionProvider())
        inputHelper.resetAfterDelete(inputConnectionProvider())
    }

    /**
     * When backspaceGestureHandler returns true, the view's own touch handling, and with it the
     * click listener, is skipped for that event.
     */
    private fun handleDeleteTouch(v: View, event: android.view.MotionEvent): Boolean =
        backspaceGestureHandler.onTouch(v, event, inputConnectionProvider())

    private fun typeComma(v: View) {
        performKeyHaptic(v)
        val ic = inputConnectionProvider() ?: return
        actionHandler.commitText(ic, ",")
        autoCapPending = false
    }

    /**
     * Arms auto-capitalization only in letter modes, so on symbol pages a period followed by a
     * space does not turn shift on. Example: in RU, typing "." and then space sets shiftState to
     * 1, and the next letter comes out uppercase.
     */
    private fun typePeriod(v: View) {
        performKeyHaptic(v)
        val ic = inputConnectionProvider() ?: return
        actionHandler.commitText(ic, ".")
        autoCapPending = layoutMode in shiftableModes
    }
    private fun typeEquals(v: View) {
        performKeyHaptic(v)
        val ic = inputConnectionProvider() ?: return
        actionHandler.commitText(ic, "=")
    }

    /**
     * What enter does is left to inputHelper, which receives both the connection and the editor
     * info.
     */
    private fun handleEnterClick(v: View) {
        performKeyHaptic(v)
        inputHelper.performEnter(inputConnectionProvider(), editorInfoProvider())
    }

    /**
     * One key with three meanings: shift in RU and EN, a page switch between SYM1 and SYM2, and
     * nothing in NUMPAD, where setNumpadLayout hides the key.
     */
    private fun handleSymbolToggle(v: View) {
        performKeyHaptic(v)
        when (layoutMode) {
            LayoutMode.RU, LayoutMode.EN -> toggleShift()
            LayoutMode.SYM1 -> setLayoutMode(LayoutMode.SYM2)
            LayoutMode.SYM2 -> setLayoutMode(LayoutMode.SYM1)
            LayoutMode.NUMPAD -> { /* no-op in numpad */ }
        }
    }

    /**
     * From a letter mode this always opens SYM1. From any symbol or numpad page it returns to the
     * last letter layout.
     */
    private fun handleSymbolBack(v: View) {
        performKeyHaptic(v)
        when (layoutMode) {
            LayoutMode.RU, LayoutMode.EN -> setLayoutMode(LayoutMode.SYM1)
            LayoutMode.SYM1, LayoutMode.SYM2, LayoutMode.NUMPAD -> setLayoutMode(lastLetterMode)
        }
    }

    private fun handleDevPanelClick() {
        onRequestShowDevPanel()
    }

    /**
     * Language switches go through selectLayout so onLayoutSelected hears about them. Moving
     * between the symbol and numpad pages uses setLayoutMode and is not reported. NUMPAD leads
     * back to SYM1, not to the letter layout.
     */
    private fun handleNumpadToggle(v: View) {
        performKeyHaptic(v)
        when (layoutMode) {
            LayoutMode.RU -> selectLayout(LayoutMode.EN)
            LayoutMode.EN -> selectLayout(LayoutMode.RU)
            LayoutMode.SYM1, LayoutMode.SYM2 -> setLayoutMode(LayoutMode.NUMPAD)
            LayoutMode.NUMPAD -> setLayoutMode(LayoutMode.SYM1)
        }
    }

    /**
     * In NUMPAD the wide space key acts as the zero key. Otherwise it commits a space and, if a
     * period was just typed in a letter mode, switches on one-shot shift. autoCapPending is
     * cleared in both cases.
     */
    private fun handleSpaceClick(v: View) {
        performKeyHaptic(v)
        val ic = inputConnectionProvider() ?: return
        if (layoutMode == LayoutMode.NUMPAD) {
            actionHandler.commitText(ic, "0")
            return
        }
        actionHandler.commitText(ic, " ")
        if (autoCapPending && layoutMode in shiftableModes) {
            shiftState = 1
            updateShiftIndicator()
            updateLetterCase()
        }
        autoCapPending = false
    }

    /**
     * Runs on finger release after a digit long press. The popup is always dismissed. Text is
     * committed only when the gesture was not cancelled, a popup exists and a cell is highlighted,
     * and it is dropped if there is no input connection. Committing "Ё" under one-shot shift turns
     * shift off, just as a normal key press does.
     */
    private fun commitCandidate() {
        val popup = candidatePopup
        if (candidateCancelled || popup == null || highlightedCandidate !in candidates.indices) {
            dismissCandidates()
            return
        }
        val ic = inputConnectionProvider()
        if (ic != null) {
            actionHandler.commitText(ic, candidates[highlightedCandidate])
            autoCapPending = false
            if (shiftState == 1 && layoutMode in shiftableModes) {
                shiftState = 0
                updateShiftIndicator()
                updateLetterCase()
            }
        }
        dismissCandidates()
    }

    /**
     * Set by showCandidates and read by updateCandidateHighlight: the highlight color, the pixel
     * size of one cell and its corner radius. candidateCancelled becomes true when the finger
     * slides below the key, and only showCandidates sets it back to false.
     */
    private var accentColor = 0
    private var candidateCellSize = 0
    private var candidateCornerRadius = 0f
    private var candidateCancelled = false

    /**
     * Each call builds a listener with its own executed flag and pending runnable, so keys never
     * share long-press state. When allowedMode is set and differs from the current mode, the
     * listener steps aside by returning false. If the long press fired, release returns true so no
     * click follows, and it clears the pressed state by hand because the view never sees that
     * release.
     */
    private fun createLongPressTouchListener(
        allowedMode: LayoutMode? = null,
        action: () -> Unit
    ): View.OnTouchListener {
        var executed = false
        var pendingRunnable: Runnable? = null
        return View.OnTouchListener { v, event ->
            if (allowedMode != null && layoutMode != allowedMode) return@OnTouchListener false
            when (event.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    executed = false
                    val run = Runnable {
                        executed = true
                        performKeyHaptic(v)
                        action()
                    }
                    pendingRunnable = run
                    // Uses the system long-press timeout, so the delay matches other views.
                    mainHandler.postDelayed(run, ViewConfiguration.getLongPressTimeout().toLong())
                    false
                }
                android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> {
                    pendingRunnable?.let { mainHandler.removeCallbacks(it) }
                    if (executed) {
                        executed = false
                        v.isPressed = false
                        true
                    } else false
                }
                android.view.MotionEvent.ACTION_MOVE -> {
                    val touchSlop = ViewConfiguration.get(v.context).scaledTouchSlop
                    // Leaving the key by more than the touch slop on any side cancels the pending
                    // long press. The event still goes on to the view.
                    if (event.x < -touchSlop || event.y < -touchSlop || event.x > v.width + touchSlop || event.y > v.height + touchSlop) {
                        pendingRunnable?.let { mainHandler.removeCallbacks(it) }
                    }
                    false
                }
                else -> false
            }
        }
    }

    /**
     * Long press on space shows the main keyboard; a horizontal swipe switches between RU and EN.
     */
    private fun createSpaceTouchListener(): View.OnTouchListener {
        // Gesture state kept per listener: the x at touch down, and whether a long press or a
        // swipe has already happened in this gesture.
        var initialX = 0f
        var executed = false
        var swiped = false
        var pendingRunnable: Runnable? = null
        return View.OnTouchListener { v, event ->
            if (layoutMode == LayoutMode.NUMPAD) return@OnTouchListener false
            val touchSlop = ViewConfiguration.get(v.context).scaledTouchSlop
            when (event.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    initialX = event.x
                    executed = false
                    swiped = false
                    val run = Runnable {
                        executed = true
                        performKeyHaptic(v)
                        onRequestShowMainKeyboard()
                    }
                    pendingRunnable = run
                    mainHandler.postDelayed(run, ViewConfiguration.getLongPressTimeout().toLong())
                    false
                }
                android.view.MotionEvent.ACTION_MOVE -> {
                    val dx = event.x - initialX
                    // A swipe counts once per gesture, only before the long press fires, and only
                    // after more than three touch slops of horizontal travel; with a 24 px slop
                    // that means over 72 px.
                    if (!swiped && !executed && kotlin.math.abs(dx) > touchSlop * 3) {
                        pendingRunnable?.let { mainHandler.removeCallbacks(it) }
                        swiped = true
                        performKeyHaptic(v)
                        // The swipe is consumed in any layout but switches language only in RU/EN
                        // and also reports the choice through onLayoutSelected.
                        if (layoutMode in shiftableModes) {
                            val target = if (layoutMode == LayoutMode.RU) LayoutMode.EN else LayoutMode.RU
                            selectLayout(target)
                        }
                    }
                    // Once a swipe or long press has happened, returning true consumes the
                    // remaining moves.
                    swiped || executed
                }
                android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> {
                    pendingRunnable?.let { mainHandler.removeCallbacks(it) }
                    // Consuming the release after a swipe or long press keeps handleSpaceClick
                    // from also typing a space.
                    if (executed || swiped) {
                        executed = false
                        swiped = false
                        v.isPressed = false
                        true
                    } else false
                }
                else -> false
            }
        }
    }

    /**
     * Active only in RU and EN; in symbol and numpad modes the row-one keys behave as plain keys.
     * After the long press fires, moves drive the highlight while a popup is open. Release always
     * goes through commitCandidate, which only dismisses when no popup was shown.
     */
    private fun createDigitTouchListener(colIndex: Int, tv: TextView): View.OnTouchListener {
        var executed = false
        var pendingRunnable: Runnable? = null
        return View.OnTouchListener { v, event ->
            if (layoutMode !in shiftableModes) return@OnTouchListener false
            when (event.actionMasked) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    executed = false
                    val run = Runnable {
                        executed = true
                        performKeyHaptic(v)
                        commitLongPress(tv, colIndex)
                    }
                    pendingRunnable = run
                    mainHandler.postDelayed(run, ViewConfiguration.getLongPressTimeout().toLong())
                    false
                }
                android.view.MotionEvent.ACTION_MOVE -> {
                    // tv and v are the same key here, so the popup is centered over the very key
                    // whose coordinates the move events report.
                    if (executed && candidatePopup != null) { updateCandidateHighlight(v, event); true }
                    else {
                        if (!executed) {
                            val touchSlop = ViewConfiguration.get(v.context).scaledTouchSlop
                            if (event.x < -touchSlop || event.y < -touchSlop || event.x > v.width + touchSlop || event.y > v.height + touchSlop) {
                                pendingRunnable?.let { mainHandler.removeCallbacks(it) }
                            }
                        }
                        false
                    }
                }
                android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> {
                    pendingRunnable?.let { mainHandler.removeCallbacks(it) }
                    if (executed) {
                        commitCandidate()
                        executed = false
                        v.isPressed = false
                        true
                    } else false
                }
                else -> false
            }
        }
    }
    /**
     * Cycles off, one-shot, caps lock, off on each tap. From off, two taps lock caps and a third
     * releases it.
     */
    private fun toggleShift() {
        shiftState = when (shiftState) {
            0 -> 1
            1 -> 2
            else -> 0
        }
        updateShiftIndicator()
        updateLetterCase()
    }

    /**
     * Builds the choices for one row-one column: the digit for columns 0 to 9, plus "ё" (or "Ё"
     * under shift) for column 4 in RU. Column 4 in RU gives ["5", "ё"] and opens the popup; column
     * 4 in EN gives ["5"] and commits "5" at once. Column 10, the eleventh RU key, has neither, so
     * the list stays empty and nothing is committed.
     */
    private fun commitLongPress(tv: TextView, colIndex: Int) {
        // Build candidate list: digit base + RU special symbol (if any)
        val options = mutableListOf<String>()
        val base = longPressDigits.getOrNull(colIndex)
        if (base != null) options.add(base)
        if (layoutMode == LayoutMode.RU) {
            ruLongPressMap[colIndex]?.let { ch ->
                val display = if (shiftState > 0) ch.uppercase(Locale.ROOT) else ch
                options.add(display)
            }
        }

        if (options.size == 1) {
            // Single option: commit directly without showing popup
            val ic = inputConnectionProvider() ?: return
            actionHandler.commitText(ic, options[0])
            autoCapPending = false
            return
        }

        // Multiple options: show candidate popup
        if (options.size > 1) showCandidates(tv, options)
    }

    /**
     * Clears every piece of popup state together, including the anchor, so
     * updateCandidateHighlight returns early until a new popup is shown. With no popup open it
     * only resets the fields.
     */
    private fun dismissCandidates() {
        candidatePopup?.dismiss()
        candidatePopup = null
        candidateViews = emptyList()
        candidates = emptyList()
        candidateAnchor = null
        highlightedCandidate = -1
    }

    /**
     * Keys with an offset move padding between top and bottom by that many pixels, so total
     * vertical padding stays the same; all other keys are reset to 4 dp on every side. At density
     * 3, "§" gives delta (-6 + 0.5).toInt() = -5, so the top drops by 5 px and the bottom grows by
     * 5 px. Because populateKeys resets padding just before, repeated layouts do not stack the
     * offset.
     */
    private fun applyRowPaddingOffsets(row: List<TextView>, labels: Array<String>) {
        val baseView = row.firstOrNull() ?: return
        val density = baseView.resources?.displayMetrics?.density ?: return
        row.forEachIndexed { index, tv ->
            val label = labels.getOrNull(index) ?: return@forEachIndexed
            val offsetDp = rowPaddingOffsets[label]
            if (offsetDp != null) {
                val delta = (offsetDp * density + 0.5f).toInt()
                val newTop = tv.paddingTop + delta
                val newBottom = tv.paddingBottom - delta
                tv.setPadding(tv.paddingLeft, newTop, tv.paddingRight, newBottom)
            } else {
                val defaultPad = (4 * density + 0.5f).toInt()
                tv.setPadding(defaultPad, defaultPad, defaultPad, defaultPad)
            }
        }
    }

    /**
     * The key the popup is shown over. Its width maps touch x to a popup cell.
     */
    private var candidateAnchor: View? = null

    /**
     * Restores the bottom-row weights used by letter and symbol layouts, undoing the even weights
     * that setNumpadLayout assigns.
     */
    private fun applyRowWeights() {
        modeLabel?.setWeight(1.2f)
        modeIcon?.setWeight(1f)
        rootView?.findViewById<View>(ViewIds.commaKey)?.setWeight(0.8f)
        rootView?.findViewById<View>(ViewIds.periodKey)?.setWeight(0.8f)
        equalsButton?.setWeight(1f)
        enterButton?.setWeight(1.5f)
    }

    /**
     * Only views with LinearLayout params are changed. Reassigning layoutParams is what makes the
     * new weight take effect on the next layout pass.
     */
    private fun View?.setWeight(weight: Float) {
        val params = this?.layoutParams as? LinearLayout.LayoutParams ?: return
        params.weight = weight
        this.layoutParams = params
    }

    /**
     * An existing HintDrawable foreground is reused with only its texts swapped, so switching
     * layouts creates no new drawables. Two empty hints remove the hint foreground. A new drawable
     * uses text 9 px per unit of density, with right, top and bottom insets of 7, 5 and 4
     * density-scaled pixels.
     */
    private fun setKeyHints(keyView: TextView, topRight: String, bottomRight: String = "") {
        val existing = keyView.foreground as? HintDrawable
        if (topRight.isEmpty() && bottomRight.isEmpty()) {
            if (existing != null) keyView.foreground = null
            return
        }
        if (existing != null) {
            existing.topRightHint = topRight
            existing.bottomRightHint = bottomRight
            existing.invalidateSelf()
        } else {
            val density = keyView.resources.displayMetrics.density
            val textSizePx = 9f * density
            val padRight = 7f * density
            val padTop = 5f * density
            val padBottom = 4f * density
            keyView.foreground = HintDrawable(topRight, bottomRight, textSizePx, hintColorValue, padRight, padTop, padBottom)
        }
    }

    /**
     * A zero weight also hides the spacer, so it takes no space at all.
     */
    private fun setSpacerWeight(spacer: View?, weight: Float) {
        val params = spacer?.layoutParams as? LinearLayout.LayoutParams ?: return
        params.weight = weight
        spacer.visibility = if (weight > 0f) View.VISIBLE else View.GONE
        spacer.layoutParams = params
    }

    /**
     * Rebuilds one row. Entries for this row are dropped from keyLabels first. Keys below both
     * length and labels.size are shown with their label, text size (20 when none is given), key
     * background, 4 dp padding, optional top-right hint and weight 1; the rest are hidden,
     * unlabelled, stripped of hints and given weight 0. EN row two, length 9 on an 11-key row,
     * shows keys 0 to 8 and hides 9 and 10.
     */
    private fun populateKeys(
        row: List<TextView>,
        labels: Array<String>,
        length: Int,
        hints: Array<String>? = null,
        textSizeSp: Float = 0f
    ) {
        keyLabels.keys.removeAll { it in row }
        val baseView = row.firstOrNull()
        val density = baseView?.resources?.displayMetrics?.density ?: 2.5f
        val paddingDp = 4f
        val paddingPx = (paddingDp * density + 0.5f).toInt()

        for (index in row.indices) {
            val keyView = row[index]
            if (index < length && index < labels.size) {
                val text = labels[index]
                keyView.visibility = View.VISIBLE
                keyLabels[keyView] = text
                keyView.text = text
                if (textSizeSp > 0f) {
                    keyView.textSize = textSizeSp
                } else {
                    keyView.textSize = 20f
                }
                keyView.setBackgroundResource(DrawableResIds.keyBackground)
                keyView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)

                // A missing or short hints array yields an empty hint, which clears any hint left
                // over from the previous layout.
                val hint = hints?.getOrElse(index) { "" } ?: ""
                setKeyHints(keyView, hint)

                val params = keyView.layoutParams as LinearLayout.LayoutParams
                params.weight = 1f
                keyView.layoutParams = params
            } else {
                keyView.text = ""
                keyView.visibility = View.GONE
                keyLabels.remove(keyView)
                setKeyHints(keyView, "")
                val params = keyView.layoutParams as LinearLayout.LayoutParams
                params.weight = 0f
                keyView.layoutParams = params
            }
        }
    }

    /**
     * Letter modes show a symbols label and the language icon, while symbol and numpad pages show
     * "ABC" and the numpad icon. NUMPAD skips applyRowWeights and the space text size because
     * setNumpadLayout has already set both.
     */
    private fun updateModeLabel() {
        when (layoutMode) {
            LayoutMode.RU, LayoutMode.EN -> {
                modeLabel?.text = "#1?"
                modeIcon?.setImageResource(DrawableResIds.languageSwitchIcon)
                spaceButton?.textSize = 13f
                applyRowWeights()
            }
            LayoutMode.SYM1, LayoutMode.SYM2 -> {
                modeLabel?.text = "ABC"
                modeIcon?.setImageResource(DrawableResIds.numpadIcon)
                spaceButton?.textSize = 13f
                applyRowWeights()
            }
            LayoutMode.NUMPAD -> {
                modeLabel?.text = "ABC"
                modeIcon?.setImageResource(DrawableResIds.numpadIcon)
            }
        }
    }

    /**
     * Applies the mode first, so onLayoutSelected runs with the new layout already drawn.
     */
    private fun selectLayout(mode: LayoutMode) {
        setLayoutMode(mode)
        onLayoutSelected(mode)
    }

    /**
     * Shows row1Count, row2Count and row3Count keys, with the digit array as top-right hints on
     * row one. EN has 10 and 9 keys, so each spacer gets 0.5 and nine keys plus one spacer unit
     * match the ten units above. RU has 11 and 11, so it gets no spacers. The space key shows the
     * language name between angle brackets.
     */
    private fun setLetterLayout(
        row1: Array<String>,
        row2: Array<String>,
        row3: Array<String>,
        digits: Array<String>,
        row1Count: Int,
        row2Count: Int,
        row3Count: Int,
        spaceLabel: String
    ) {
        populateKeys(row1Keys, row1, row1Count, digits)
        val needSpacers = row2Count < row1Count
        val spacerWeight = if (needSpacers) 0.5f else 0f
        setSpacerWeight(spacerLeft, spacerWeight)
        setSpacerWeight(spacerRight, spacerWeight)
        populateKeys(row2Keys, row2, row2Count)
        populateKeys(row3Keys, row3, row3Count)
        shiftButton?.visibility = View.VISIBLE
        shiftButton?.text = ""
        deleteButton?.visibility = View.VISIBLE
        val deleteParams = deleteButton?.layoutParams as? LinearLayout.LayoutParams
        deleteParams?.weight = 1.5f
        deleteButton?.layoutParams = deleteParams
        equalsButton?.visibility = View.GONE
        spaceButton?.text = "< $spaceLabel >"
        spaceButton?.contentDescription = spaceButton?.context?.getString(ThemeResIds.spaceKeyDescription)
        val spaceParams = spaceButton?.layoutParams as? LinearLayout.LayoutParams
        spaceParams?.weight = 4f
        spaceButton?.layoutParams = spaceParams
    }

    /**
     * RU needs extra steps after the rows are filled. Column 4 of row one gets both its digit and
     * "ё" as hints, and column 6 of row three gets "ъ" at the bottom right; both overwrite what
     * populateKeys just set.
     */
    private fun refreshLayout() {
        when (layoutMode) {
            LayoutMode.RU -> {
                setLetterLayout(ruRow1, ruRow2, ruRow3, ruDigits, 11, 11, 9, "Русский")
                ruLongPressMap.forEach { (col, ch) ->
                    if (col < row1Keys.size) {
                        val digit = ruDigits.getOrNull(col) ?: ""
                        setKeyHints(row1Keys[col], digit, ch)
                    }
                }
                ruBottomLongPressMap.forEach { (col, ch) ->
                    if (col < row3Keys.size) {
                        setKeyHints(row3Keys[col], "", ch)
                    }
                }
            }
            LayoutMode.EN -> setLetterLayout(enRow1, enRow2, enRow3, enDigits, 10, 9, 7, "English")
            // The fourth argument becomes the shift key's text on that page.
            LayoutMode.SYM1 -> setSymbolLayout(symbolsRow1, symbolsRow1Extra, symbolsRow2, "=\\<")
            LayoutMode.SYM2 -> setSymbolLayout(symbols2Digits, symbols2Row1, symbols2Row2, "#1?")
            LayoutMode.NUMPAD -> setNumpadLayout()
        }
        // Shift indicator, letter case and mode label are updated after the rows so they match
        // the new layoutMode and a shift that is still on.
        updateShiftIndicator()
        updateLetterCase()
        updateModeLabel()
    }

    /**
     * Rows get 5, 5 and 4 keys, and then updateKeyBackgrounds widens the digit keys; that must
     * come after populateKeys, which resets every weight to 1. The shift key is hidden, the equals
     * key is shown, and the space key becomes a weight-2 "0" key while the other bottom keys get
     * weight 1.
     */
    private fun setNumpadLayout() {
        populateKeys(row1Keys, numpadRow1, 5, textSizeSp = 19f)
        setSpacerWeight(spacerLeft, 0f)
        setSpacerWeight(spacerRight, 0f)
        populateKeys(row2Keys, numpadRow2, 5, textSizeSp = 19f)
        populateKeys(row3Keys, numpadRow3, 4, textSizeSp = 19f)
        updateKeyBackgrounds(row1Keys, 5, true)
        updateKeyBackgrounds(row2Keys, 5, true)
        updateKeyBackgrounds(row3Keys, 4, false)
        deleteButton?.visibility = View.VISIBLE
        shiftButton?.visibility = View.GONE
        val deleteParams = deleteButton?.layoutParams as? LinearLayout.LayoutParams
        deleteParams?.weight = 1.0f
        deleteButton?.layoutParams = deleteParams
        equalsButton?.visibility = View.VISIBLE
        spaceButton?.text = "0"
        spaceButton?.textSize = 19f
        spaceButton?.contentDescription = null
        modeLabel?.setWeight(1f)
        modeIcon?.setWeight(1f)
        rootView?.findViewById<View>(ViewIds.commaKey)?.setWeight(1f)
        val spaceParams = spaceButton?.layoutParams as? LinearLayout.LayoutParams
        spaceParams?.weight = 2f
        spaceButton?.layoutParams = spaceParams
        rootView?.findViewById<View>(ViewIds.periodKey)?.setWeight(1f)
        equalsButton?.setWeight(1f)
        enterButton?.setWeight(1f)
    }

    /**
     * The first key, and the last one when hasRightSquare is true, get weight 1 and the
     * function-key background; the rest get weight 2. Row one "+ 1 2 3 -" therefore splits 1, 2,
     * 2, 2, 1 of eight units, and row three (blank, 7, 8, 9) splits 1, 2, 2, 2.
     */
    private fun updateKeyBackgrounds(row: List<TextView>, length: Int, hasRightSquare: Boolean) {
        for (index in 0 until minOf(row.size, length)) {
            val key = row[index]
            if (key.visibility != View.VISIBLE) continue
            val params = (key.layoutParams ?: continue) as? LinearLayout.LayoutParams ?: continue
            val isSquare = index == 0 || (hasRightSquare && index == length - 1)
            params.weight = if (isSquare) 1f else 2f
            key.layoutParams = params
            key.setBackgroundResource(if (isSquare) DrawableResIds.functionKeyBackground else DrawableResIds.keyBackground)
        }
    }

    companion object {
        /**
         * Codes that map to the RU layout, matched after lowercasing.
         */
        private val cyrillicLanguageCodes = setOf("ru", "uk", "be", "kk")

        /**
         * Null or any code outside the set gives EN. "RU" gives RU because the code is lowercased
         * first.
         */
        fun resolveFromCode(code: String?): LayoutMode {
            val normalized = code?.lowercase(Locale.ROOT)
            return if (normalized in cyrillicLanguageCodes) LayoutMode.RU else LayoutMode.EN
        }

        /**
         * An ASR language of exactly "ru" or "en" after trimming and lowercasing wins, so " EN "
         * gives EN. Anything else, including null or "uk", falls back to the system subtype
         * language through resolveFromCode.
         */
        fun resolveFromLocale(asrLanguage: String?, systemSubtypeLanguage: String?): LayoutMode {
            val normalizedAsr = asrLanguage?.trim()?.lowercase(Locale.ROOT)
            when (normalizedAsr) {
                "ru" -> return LayoutMode.RU
                "en" -> return LayoutMode.EN
            }
            return resolveFromCode(systemSubtypeLanguage)
        }

        /**
         * Only letter modes are written; symbol and numpad pages leave the stored language
         * unchanged.
         */
        fun saveMode(prefs: AsrSettings, mode: LayoutMode) {
            when (mode) {
                LayoutMode.RU -> prefs.language = "ru"
                LayoutMode.EN -> prefs.language = "en"
                LayoutMode.SYM1, LayoutMode.SYM2, LayoutMode.NUMPAD -> { /* don't persist */ }
            }
        }
    }

    /**
     * Maps the finger's x on the key to a popup cell, using the same padding, gap and cell sizes
     * as showCandidates. At density 2 (padding 12, gap 8, cell 84) with two candidates and a 100
     * px key, the total is 24 + 2 × 92 = 208 and start is -54, so x = 50 gives rel 92 and index 1,
     * and x = 0 gives rel 42 and index 0. Because toInt truncates toward zero, the index reaches
     * -1 only when rel is at most minus one full step.
     */
    private fun updateCandidateHighlight(popupHost: View, event: android.view.MotionEvent) {
        if (candidateCancelled) return
        val anchor = candidateAnchor ?: return
        if (candidateViews.isEmpty()) return
        val density = popupHost.resources.displayMetrics.density
        val padding = (6 * density).toInt()
        val gap = (4 * density).toInt()
        val touchSlop = ViewConfiguration.get(popupHost.context).scaledTouchSlop
        val slideRange = touchSlop * 2
        // Sliding more than two touch slops below the key cancels the choice for the rest of the
        // gesture. The highlight is cleared, and release then only dismisses the popup.
        if (event.y > popupHost.height + slideRange) {
            candidateCancelled = true
            candidateViews.forEach { it.background = null }
            highlightedCandidate = -1
            return
        }
        val totalWidth = padding * 2 + candidates.size * (candidateCellSize + gap)
        val start = (anchor.width - totalWidth) / 2f
        val rel = event.x - start - padding
        val index = (rel / (candidateCellSize + gap)).toInt()
            .coerceIn(-1, candidates.size - 1)
        // Nothing is redrawn while the finger stays in the same cell. Otherwise the old cell loses
        // its background and the new one gets a rounded accent fill.
        if (index == highlightedCandidate) return
        if (highlightedCandidate in candidateViews.indices) candidateViews[highlightedCandidate].background = null
        if (index in candidateViews.indices) {
            val cell = candidateViews[index]
            val bg = GradientDrawable().apply { setColor(accentColor); cornerRadius = candidateCornerRadius }
            cell.background = bg
        }
        highlightedCandidate = index
    }

    /**
     * Closes any earlier popup, then builds a row of square cells, 42 dp each with 2 dp margins on
     * both sides, inside a rounded surface-colored bar. The popup is created non-focusable and
     * only displays; selection is driven by the key's own touch events.
     */
    private fun showCandidates(anchor: View, items: List<String>) {
        dismissCandidates()
        val ctx = anchor.context
        val density = ctx.resources.displayMetrics.density
        val padding = (6 * density).toInt()
        val cell = (42 * density).toInt()
        val corner = (8 * density)
        val surface = ThemeColorResolver.INSTANCE.getColor(ctx, android.R.attr.colorBackground)
        val onSurface = ThemeColorResolver.INSTANCE.getColor(ctx, ThemeColorTokens.INSTANCE.getOutlineTokenValue())
        accentColor = ThemeColorResolver.INSTANCE.getColor(ctx, ThemeColorTokens.INSTANCE.getPrimaryContainerTokenValue())

        val bar = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply { setColor(surface); cornerRadius = 10 * density }
        }

        val cellViews = mutableListOf<TextView>()
        items.forEach { label ->
            val b = TextView(ctx).apply {
                text = label
                textSize = 20f
                setTextColor(onSurface)
                gravity = android.view.Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(cell, cell).apply { marginStart = (2 * density).toInt(); marginEnd = (2 * density).toInt() }
            }
            bar.addView(b)
            cellViews.add(b)
        }

        val popup = PopupWindow(bar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false).apply { elevation = (12 * density) }

        // Centers the bar over the key and lifts it above: showAsDropDown places it below the key,
        // so the offset subtracts the key height, the bar height (cell plus twice the padding) and
        // a 4 dp gap. At density 2 with a 100 px key, that is -(100 + 84 + 24 + 8) = -216.
        val totalWidth = padding * 2 + items.size * (cell + (4 * density).toInt())
        val xoff = (anchor.width - totalWidth) / 2
        val yoff = -(anchor.height + cell + padding * 2 + (4 * density).toInt())
        popup.showAsDropDown(anchor, xoff, yoff)

        // All state is stored after showing, and candidateCancelled is reset here, so each popup
        // starts uncancelled with nothing highlighted.
        candidatePopup = popup
        candidateViews = cellViews
        candidates = items
        candidateAnchor = anchor
        highlightedCandidate = -1
        candidateCellSize = cell
        candidateCornerRadius = corner
        candidateCancelled = false
    }

    /**
     * Draws up to two small right-aligned texts as a key's foreground, one near the top and one
     * near the bottom. The text fields are mutable so setKeyHints can reuse an instance and call
     * invalidateSelf.
     */
    private class HintDrawable(
        var topRightHint: String,
        var bottomRightHint: String,
        private val textSizePx: Float,
        private val color: Int,
        private val rightPadding: Float,
        private val topPadding: Float,
        private val bottomPadding: Float
    ) : Drawable() {

        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.textSize = textSizePx
            this.color = color
            this.typeface = Typeface.DEFAULT
        }

        override fun draw(canvas: Canvas) {
            val bounds = bounds

            if (topRightHint.isNotEmpty()) {
                val topTextWidth = paint.measureText(topRightHint)
                val topTextX = bounds.right - rightPadding - topTextWidth
                // ascent is negative, so subtracting it places the top of the text topPadding
                // below the upper edge.
                val topTextY = bounds.top + topPadding - paint.fontMetrics.ascent
                canvas.drawText(topRightHint, topTextX, topTextY, paint)
            }

            if (bottomRightHint.isNotEmpty()) {
                val bottomTextWidth = paint.measureText(bottomRightHint)
                val bottomTextX = bounds.right - rightPadding - bottomTextWidth
                // Subtracting descent keeps the lowest parts of the glyphs bottomPadding above the
                // lower edge.
                val bottomTextY = bounds.bottom - bottomPadding - paint.fontMetrics.descent
                canvas.drawText(bottomRightHint, bottomTextX, bottomTextY, paint)
            }
        }

        /**
         * Alpha and color filter go to the shared paint, so they apply to both hints.
         */
        override fun setAlpha(alpha: Int) {
            paint.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
        }

        /**
         * Reported as translucent because only the hint text is drawn and the key shows through.
         */
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    /**
     * Draws the wrapped icon at its intrinsic size, centered in whatever bounds the view gives,
     * instead of stretching it. Bounds of 200 × 120 with a 48 × 48 icon give icon bounds from 76,
     * 36 to 124, 84. An odd size loses one pixel because each half is rounded down.
     */
    private class CenteredIconDrawable(private val icon: Drawable) : Drawable() {
        override fun draw(canvas: Canvas) {
            val b = bounds
            val cx = b.centerX()
            val cy = b.centerY()
            val w = icon.intrinsicWidth / 2
            val h = icon.intrinsicHeight / 2
            // Bounds are set on every draw, so the icon follows any size change of the shift key.
            icon.setBounds(cx - w, cy - h, cx + w, cy + h)
            icon.draw(canvas)
        }

        override fun setAlpha(alpha: Int) {
            icon.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            icon.colorFilter = colorFilter
        }

        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        override fun getIntrinsicWidth(): Int = icon.intrinsicWidth

        override fun getIntrinsicHeight(): Int = icon.intrinsicHeight
    }
}
