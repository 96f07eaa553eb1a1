/*
 * Drives a keyboard panel that sends key combinations through the current input connection and
 * hosts an expandable help list. The host supplies providers for the InputConnection and
 * EditorInfo, a haptic callback and a hide callback. bindViews must run after the panel view
 * exists, because it wires every click and builds the help rows. showPanel hides the top and
 * bottom bars and stretches the panel to the container's inner height, and hidePanel returns the
 * panel to wrap-content. The Shift, Ctrl and Alt buttons set latch flags; getMetaState merges
 * those flags into the next key that sendKeyAndReset sends, and then the latches clear, while
 * fixed-combination buttons bypass the latches.
 */
package com.braritec.asrkb.ime;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.collections.CollectionsKt;

import com.google.android.material.color.MaterialColors;

import androidx.core.content.ContextCompat;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import com.braritec.asrkb.R;

import androidx.core.view.ViewCompat;

/**
 * Holds the panel's visibility and expansion flags plus the three modifier latches, and the click
 * listeners created in bindViews read and change them.
 */
public final class CheatPanel {
    /**
     * The companion has no members, so this static field only holds an empty instance.
     */
    public static final Companion Companion = new Companion();

    // Section headers have no detail; the other entries expand to show their detail text.
    private static final List<CheatItem> cheatItems = CollectionsKt.listOf(new CheatItem[]{
        new CheatItem("ОБОЗНАЧЕНИЯ НА КНОПКАХ", null),
        new CheatItem("Что значат символы на кнопках",
            "На кнопках используются сокращения:\n\n\"S+Tab\" = Shift + Tab\n  S — это Shift\n\n\"^C\" = Ctrl + C\n  ^ — это Ctrl (знак \"крышка\")\n\n\"^X^K\" = сначала Ctrl+X, потом Ctrl+K\n  Две комбинации подряд (chord)\n\nВсе эти кнопки — одно нажатие.\nКлавиатура сама отправит нужную комбинацию."),
        new CheatItem("ПЕРЕКЛЮЧЕНИЕ РЕЖИМОВ", null),
        new CheatItem("Кнопка \"S+Tab\" (= Shift+Tab) — цикл режимов",
            "Что делает: переключает режим Claude Code по кругу:\n  Ask → Accept All → Deny All → Ask\n\n• Ask — Claude спрашивает разрешение перед каждым\n  действием (редактирование файла, команда)\n• Accept All — Claude делает всё сам, не спрашивая\n• Deny All — Claude только отвечает, ничего не меняет\n\nКак нажать: тыкни 1 раз кнопку \"S+Tab\".\nКаждое нажатие = следующий режим."),
        new CheatItem("УПРАВЛЕНИЕ", null),
        new CheatItem("Кнопка \"^C\" (= Ctrl+C) — прервать",
            "Что делает: СТОП. Немедленно прерывает то,\nчто Claude сейчас делает.\nЕсли Claude пишет код или думает — он остановится.\n\nКак нажать: тыкни 1 раз кнопку \"^C\".\nЭто экстренная остановка."),
        new CheatItem("Кнопка \"^D\" (= Ctrl+D) — выйти",
            "Что делает: полностью закрывает Claude Code.\nСессия завершается, ты возвращаешься в терминал.\n\nКак нажать: тыкни 1 раз кнопку \"^D\"."),
        new CheatItem("Кнопка \"Esc\" — отменить ввод",
            "Что делает: стирает текст, который ты набрал\nв строке ввода Claude Code.\nНе закрывает Claude Code — просто очищает строку.\n\nКак нажать: тыкни 1 раз кнопку \"Esc\"."),
        new CheatItem("ВВОД И НАВИГАЦИЯ", null),
        new CheatItem("Кнопка \"^S\" (= Ctrl+S) — сохранить промпт",
            "Что делает: сохраняет то, что ты сейчас набрал,\nкак черновик. Можно вернуться к нему позже.\n\nКак нажать: тыкни 1 раз кнопку \"^S\"."),
        new CheatItem("Кнопка \"^L\" (= Ctrl+L) — очистить ввод",
            "Что делает: полностью очищает строку ввода.\nЕсли набрал длинный текст и хочешь начать заново.\n\nКак нажать: тыкни 1 раз кнопку \"^L\"."),
        new CheatItem("Кнопка \"^R\" (= Ctrl+R) — поиск по истории",
            "Что делает: открывает поиск по предыдущим командам.\nНабирай текст — появятся совпадения из истории.\nEnter = выполнить, Esc = отменить поиск.\n\nКак нажать: тыкни 1 раз кнопку \"^R\"."),
        new CheatItem("Кнопка \"Tab\" — принять автодополнение", "Что делает: когда Claude показывает подсказку\n(имя файла, команду) — Tab принимает её.\n\nКак нажать: тыкни 1 раз кнопку \"Tab\"."),
        new CheatItem("Стрелки ↑ и ↓ — листать историю команд",
            "Что делает: ↑ — предыдущая команда, ↓ — следующая.\nЛистай то, что ты писал Claude раньше в этой сессии.\n\nКак нажать: тыкни ↑ или ↓ на Dev клавиатуре."),
        new CheatItem("Стрелки ← и → — двигать курсор",
            "Что делает: двигает курсор влево/вправо по тексту.\n\nКак нажать: тыкни ← или → на Dev клавиатуре."),
        new CheatItem("ПАНЕЛИ", null),
        new CheatItem("Кнопка \"^T\" (= Ctrl+T) — список задач",
            "Что делает: показать/скрыть список задач.\nClaude создаёт задачи при сложной работе —\nздесь видно, что сделано, а что в процессе.\n\nКак нажать: тыкни 1 раз кнопку \"^T\".\nПовторное нажатие — скрыть задачи."),
        new CheatItem("Кнопка \"^O\" (= Ctrl+O) — подробный лог",
            "Что делает: показать полный лог действий Claude.\nВидно каждый вызов инструмента, каждый файл,\nкаждую команду — полная прозрачность.\n\nКак нажать: тыкни 1 раз кнопку \"^O\".\nПовторное нажатие — скрыть лог."),
        new CheatItem("ДВОЙНЫЕ КОМБИНАЦИИ (CHORD)", null),
        new CheatItem("Кнопка \"^X^K\" (= Ctrl+X, затем Ctrl+K) — убить агентов",
            "Что делает: останавливает всех фоновых агентов.\nЕсли Claude запустил агентов и они зависли —\nэта кнопка их принудительно остановит.\n\nКак нажать: тыкни 1 раз кнопку \"^X^K\".\nКлавиатура сама отправит две комбинации подряд:\nсначала Ctrl+X, потом Ctrl+K."),
        new CheatItem("Кнопка \"^X^E\" (= Ctrl+X, затем Ctrl+E) — редактор",
            "Что делает: открывает набранный текст\nво внешнем текстовом редакторе (vim/nano).\nУдобно для очень длинных промптов.\n\nКак нажать: тыкни 1 раз кнопку \"^X^E\".\nКлавиатура сама отправит: Ctrl+X, затем Ctrl+E."),
        new CheatItem("МОДИФИКАТОРЫ (ВЕРХНИЙ РЯД)", null),
        new CheatItem("Кнопки \"Ctrl\", \"Shift\", \"Alt\" — собрать любую комбинацию",
            "Для чего: если нужна комбинация, которой нет\nв готовых кнопках — собери её сам.\n\nКак пользоваться (пример: Ctrl+Tab):\n1. Тыкни кнопку \"Ctrl\" — она станет зелёной\n2. Тыкни кнопку \"Tab\"\n3. В терминал отправится Ctrl+Tab\n4. Кнопка \"Ctrl\" сбросится автоматически\n\nМожно нажать несколько модификаторов сразу:\n\"Ctrl\" + \"Shift\" → обе зелёные → тыкни клавишу\n→ отправится Ctrl+Shift+клавиша.")
    });

    /**
     * Gives access to the container, the bars and the panel; every getter except getContainer is
     * null-checked at each use.
     */
    private final KeyboardViews views;
    private final InputHelper inputHelper;
    /**
     * Called with the clicked view before most button actions; the help-list title rows and the
     * Close row do not call it.
     */
    private final Function1 keyHaptic;
    /**
     * Invoked again on every send instead of being cached, so each key goes to whatever connection
     * is current at click time.
     */
    private final Function0 inputConnectionProvider;
    /**
     * Read only by the IME action button.
     */
    private final Function0 editorInfoProvider;
    /**
     * Called by the hide button; the class does not call hidePanel there itself.
     */
    private final Function0 onRequestHide;
    /**
     * Bound to the main looper and handed to InputHelper.sendChord for the two-step combinations.
     */
    private final Handler handler;

    /**
     * Found in bindViews and null before that; only toggleExpanded and showPanel change its
     * visibility.
     */
    private View expandedPanel;
    /**
     * Set back to false on every showPanel, so the panel always opens collapsed.
     */
    private boolean expanded;
    /**
     * Guards showPanel and hidePanel, so a repeated call of either one does nothing.
     */
    private boolean panelVisible;
    /**
     * The three modifier buttons stay null until bindViews runs, or if the layout lacks their ids;
     * styleModifierButton skips null buttons.
     */
    private TextView shiftButton;
    private TextView ctrlButton;
    private TextView altButton;
    /**
     * Each latch applies to the next key sent through sendKeyAndReset and is cleared after that
     * send.
     */
    private boolean shiftLatched;
    private boolean ctrlLatched;
    private boolean altLatched;

    public CheatPanel(KeyboardViews views,
            InputHelper inputHelper,
            Function1 performKeyHaptic,
            Function0 inputConnectionProvider,
            Function0 editorInfoProvider,
            Function0 onRequestHide) {
        this.views = views;
        this.inputHelper = inputHelper;
        this.keyHaptic = performKeyHaptic;
        this.inputConnectionProvider = inputConnectionProvider;
        this.editorInfoProvider = editorInfoProvider;
        this.onRequestHide = onRequestHide;
        // The handler uses the main looper whatever thread builds this object.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public final void showPanel() {
        if (this.panelVisible) {
            return;
        }
        // Inner height of the container; for example, a height of 600 px with paddings of 20 and
        // 10 gives 570, and an unmeasured container gives 0 or less.
        Integer availableHeight = Integer.valueOf(
            this.views.getContainer().getHeight()
                - this.views.getContainer().getPaddingTop()
                - this.views.getContainer().getPaddingBottom());
        // A height of zero or less becomes null, so the panel keeps its current layout height
        // instead of collapsing to nothing.
        Integer availableHeightPx = availableHeight.intValue() > 0 ? availableHeight : null;

        View topBar = this.views.getTopBar();
        if (topBar != null) {
            // The bars are hidden so the panel can take their space; hidePanel does not show them
            // again.
            topBar.setVisibility(View.GONE);
        }
        View bottomBar = this.views.getBottomBar();
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
        View panel = this.views.getCheatPanel();
        if (panel != null) {
            if (availableHeightPx != null && availableHeightPx.intValue() > 0) {
                ViewGroup.LayoutParams params = panel.getLayoutParams();
                // A fixed height in pixels; hidePanel later puts back WRAP_CONTENT.
                params.height = availableHeightPx.intValue();
                panel.setLayoutParams(params);
            }
            panel.setVisibility(View.VISIBLE);
        }
        this.panelVisible = true;
        // Each show starts collapsed and with no modifier latched, even if the panel was expanded
        // or latched when it was last hidden.
        this.expanded = false;
        if (this.expandedPanel != null) {
            this.expandedPanel.setVisibility(View.GONE);
        }
        this.resetModifiers();
    }

    public final void hidePanel() {
        if (!this.panelVisible) {
            return;
        }
        // If the panel view is missing, only the flag below changes.
        View panel = this.views.getCheatPanel();
        if (panel != null) {
            panel.setVisibility(View.GONE);
            ViewGroup.LayoutParams params = panel.getLayoutParams();
            // WRAP_CONTENT undoes the fixed height set in showPanel so the next show measures again.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            panel.setLayoutParams(params);
        }
        this.panelVisible = false;
    }

    public final boolean isPanelVisible() {
        return this.panelVisible;
    }

    /**
     * Looks up each button by id inside the panel and wires it; ids missing from the layout are
     * skipped, and nothing is bound if the panel view is absent.
     */
    public final void bindViews() {
        View panel = this.views.getCheatPanel();
        if (panel == null) {
            return;
        }
        this.shiftButton = panel.findViewById(R.id.shiftKey);
        this.ctrlButton = panel.findViewById(R.id.ctrlKey);
        this.altButton = panel.findViewById(R.id.altKey);

        if (this.shiftButton != null) {
            this.shiftButton.setOnClickListener(v -> onShiftClick(this, v));
        }
        if (this.ctrlButton != null) {
            this.ctrlButton.setOnClickListener(v -> onCtrlClick(this, v));
        }
        if (this.altButton != null) {
            this.altButton.setOnClickListener(v -> onAltClick(this, v));
        }
        TextView escButton = panel.findViewById(R.id.escKey);
        if (escButton != null) {
            escButton.setOnClickListener(v -> onEscapeClick(this, v));
        }
        TextView tabButton = panel.findViewById(R.id.tabKey);
        if (tabButton != null) {
            tabButton.setOnClickListener(v -> onTabClick(this, v));
        }
        // These buttons send one key with a fixed meta value, ignore the latches and leave them
        // set. 65 is the value getMetaState uses for Shift and 12288 the one it uses for Ctrl, so
        // this row sends Shift+Tab.
        bindKeyButton(panel, R.id.altTabKey, KeyEvent.KEYCODE_TAB, 65);
        bindKeyButton(panel, R.id.ctrlCKey, KeyEvent.KEYCODE_C, 12288);
        bindKeyButton(panel, R.id.ctrlDKey, KeyEvent.KEYCODE_D, 12288);
        bindKeyButton(panel, R.id.ctrlRKey, KeyEvent.KEYCODE_R, 12288);
        bindKeyButton(panel, R.id.ctrlSKey, KeyEvent.KEYCODE_S, 12288);
        bindKeyButton(panel, R.id.ctrlLKey, KeyEvent.KEYCODE_L, 12288);
        bindKeyButton(panel, R.id.ctrlTKey, KeyEvent.KEYCODE_T, 12288);
        bindKeyButton(panel, R.id.ctrlOKey, KeyEvent.KEYCODE_O, 12288);
        // The two chord buttons send X then K, or X then E, with the Ctrl value on both steps.
        TextView repeatLeft = panel.findViewById(R.id.repeatLeft);
        if (repeatLeft != null) {
            repeatLeft.setOnClickListener(
                v -> onRepeatLeftClick(this, 12288, v));
        }
        TextView repeatRight = panel.findViewById(R.id.repeatRight);
        if (repeatRight != null) {
            repeatRight.setOnClickListener(
                v -> onRepeatRightClick(this, 12288, v));
        }
        this.expandedPanel = panel.findViewById(R.id.expandedPanel);
        LinearLayout cheatList = panel.findViewById(R.id.cheatList);
        // The variable is already a LinearLayout, so this test only filters out null.
        if (cheatList instanceof LinearLayout) {
            buildCheatSheet(cheatList);
        }
        TextView toggle = panel.findViewById(R.id.toggleExpand);
        if (toggle != null) {
            toggle.setOnClickListener(v -> onToggleExpandClick(this, v));
        }
        // Arrow keys go through onMetaKeyClick, so they carry the latched modifiers and clear them
        // afterwards.
        bindMetaKey(panel, R.id.left, KeyEvent.KEYCODE_DPAD_LEFT);
        bindMetaKey(panel, R.id.down, KeyEvent.KEYCODE_DPAD_DOWN);
        bindMetaKey(panel, R.id.up, KeyEvent.KEYCODE_DPAD_UP);
        bindMetaKey(panel, R.id.right, KeyEvent.KEYCODE_DPAD_RIGHT);
        ImageButton hideButton = panel.findViewById(R.id.hide);
        if (hideButton != null) {
            hideButton.setOnClickListener(v -> onHideClick(this, v));
        }
        TextView spaceButton = panel.findViewById(R.id.space);
        if (spaceButton != null) {
            spaceButton.setOnClickListener(v -> onSpaceClick(this, v));
        }
        ImageButton actionButton = panel.findViewById(R.id.imeAction);
        if (actionButton != null) {
            actionButton.setOnClickListener(v -> onImeActionClick(this, v));
        }
    }

    /**
     * Shows or hides the expanded help area after the haptic.
     */
    private static final void onToggleExpandClick(CheatPanel $this, View v) {
        $this.keyHaptic.invoke(v);
        $this.toggleExpanded();
    }

    private static final void onHideClick(CheatPanel $this, View v) {
        $this.keyHaptic.invoke(v);
        $this.onRequestHide.invoke();
    }

    /**
     * Space takes the latched modifiers; for example, with Ctrl latched it sends Space with 12288
     * and then clears the latch.
     */
    private static final void onSpaceClick(CheatPanel $this, View v) {
        $this.keyHaptic.invoke(v);
        $this.sendKeyAndReset(KeyEvent.KEYCODE_SPACE, $this.getMetaState());
    }

    /**
     * The keyCode is captured per button, so one method serves all four arrows.
     */
    private final void bindMetaKey(View root, int id, int keyCode) {
        TextView button = root.findViewById(id);
        if (button != null) {
            button.setOnClickListener(v -> onMetaKeyClick(this, keyCode, v));
        }
    }

    /**
     * The keyCode and metaState are captured per button and stay fixed for the lifetime of the
     * listener.
     */
    private final void bindKeyButton(View root, int id, int keyCode, int metaState) {
        TextView button = root.findViewById(id);
        // The variable is already a TextView, so this test only filters out null.
        if (button instanceof TextView) {
            button.setOnClickListener(v -> sendKeyClick(this, keyCode, metaState, v));
        }
    }

    /**
     * The meta value is read at click time, not at bind time, so latches set later still apply.
     */
    private static final void onMetaKeyClick(CheatPanel $this, int keyCode, View v) {
        $this.keyHaptic.invoke(v);
        $this.sendKeyAndReset(keyCode, $this.getMetaState());
    }

    /**
     * Unlike sendKeyAndReset, this leaves the latches set, so a latched Ctrl stays highlighted
     * after pressing the ^C button.
     */
    private static final void sendKeyClick(CheatPanel $this, int keyCode, int metaState, View v) {
        $this.keyHaptic.invoke(v);
        $this.inputHelper.sendKey(
            (InputConnection) $this.inputConnectionProvider.invoke(),
            keyCode,
            metaState);
    }

    /**
     * A second tap clears the latch; the repaint keeps the button's look and state description in
     * step with the flag.
     */
    private static final void onShiftClick(CheatPanel $this, View v) {
        $this.keyHaptic.invoke(v);
        $this.shiftLatched = !$this.shiftLatched;
        $this.refreshModifierButtons();
    }

    private static final void onCtrlClick(CheatPanel $this, View v) {
        $this.keyHaptic.invoke(v);
        $this.ctrlLatched = !$this.ctrlLatched;
        $this.refreshModifierButtons();
    }

    private static final void onAltClick(CheatPanel $this, View v) {
        $this.keyHaptic.invoke(v);
        $this.altLatched = !$this.altLatched;
        $this.refreshModifierButtons();
    }

    /**
     * Escape always sends meta 0 and ignores the latches, yet it still clears them through
     * sendKeyAndReset.
     */
    private static final void onEscapeClick(CheatPanel $this, View v) {
        $this.keyHaptic.invoke(v);
        $this.sendKeyAndReset(KeyEvent.KEYCODE_ESCAPE, 0);
    }

    /**
     * With Ctrl latched this sends Tab with 12288, which is the Ctrl+Tab example from the help
     * text.
     */
    private static final void onTabClick(CheatPanel $this, View v) {
        $this.keyHaptic.invoke(v);
        $this.sendKeyAndReset(KeyEvent.KEYCODE_TAB, $this.getMetaState());
    }

    /**
     * Hands the current connection and editor info to InputHelper; the latches stay unchanged.
     */
    private static final void onImeActionClick(CheatPanel $this, View v) {
        $this.keyHaptic.invoke(v);
        $this.inputHelper.performEditorAction(
            (InputConnection) $this.inputConnectionProvider.invoke(),
            (EditorInfo) $this.editorInfoProvider.invoke());
    }

    /**
     * The metaState captured in bindViews is used for both steps, and the handler lets InputHelper
     * schedule on the main looper.
     */
    private static final void onRepeatLeftClick(CheatPanel $this, int metaState, View v) {
        $this.keyHaptic.invoke(v);
        $this.inputHelper.sendChord(
            (InputConnection) $this.inputConnectionProvider.invoke(),
            KeyEvent.KEYCODE_X,
            metaState,
            KeyEvent.KEYCODE_K,
            metaState,
            $this.handler);
    }

    /**
     * Same as the other chord, but the second key is E instead of K.
     */
    private static final void onRepeatRightClick(CheatPanel $this, int metaState, View v) {
        $this.keyHaptic.invoke(v);
        $this.inputHelper.sendChord(
            (InputConnection) $this.inputConnectionProvider.invoke(),
            KeyEvent.KEYCODE_X,
            metaState,
            KeyEvent.KEYCODE_E,
            metaState,
            $this.handler);
    }

    /**
     * Appends rows in list order and then a Close row. Entries with a null detail become bold
     * section headers; every other entry becomes a clickable title followed directly by its hidden
     * detail view. Sizes are dp times density, cut to int; for example, at density 2.75, 10 dp
     * gives 27 px.
     */
    private final void buildCheatSheet(LinearLayout container) {
        Context context = container.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        for (CheatItem item : cheatItems) {
            if (item.getDetail() == null) {
                TextView header = new TextView(context);
                header.setText(item.getTitle());
                header.setTextColor(-10496);
                header.setTextSize(13.0f);
                header.setTypeface(null, Typeface.BOLD);
                header.setPadding(0, (int) (10 * density), 0, (int) (4 * density));
                container.addView(header);
            } else {
                TextView detail = new TextView(context);
                detail.setText(item.getDetail());
                detail.setTextColor(-4473925);
                detail.setTextSize(12.0f);
                int sidePadding = (int) (8 * density);
                int smallPadding = (int) (4 * density);
                // Padding in left, top, right, bottom order: 8 dp, 4 dp, 4 dp and 8 dp.
                detail.setPadding(sidePadding, smallPadding, smallPadding, sidePadding);
                // Details start hidden, and only their own title row reveals them.
                detail.setVisibility(View.GONE);
                detail.setBackgroundColor(-14342875);

                TextView title = new TextView(context);
                title.setText("▶  " + item.getTitle());
                title.setTextColor(Color.WHITE);
                title.setTextSize(13.0f);
                int titlePadding = (int) (6 * density);
                title.setPadding(0, titlePadding, 0, titlePadding);
                // The listener captures this entry's own detail and title views, so each row opens
                // and closes only its own text.
                title.setOnClickListener(v -> toggleCheatItem(detail, title, item, v));
                container.addView(title);
                container.addView(detail);
            }
        }
        // The Close row collapses the expanded area through toggleExpanded and skips the haptic.
        TextView close = new TextView(context);
        close.setText("Закрыть");
        close.setTextColor(-6710887);
        close.setTextSize(13.0f);
        close.setGravity(Gravity.CENTER);
        int closePadding = (int) (12 * density);
        close.setPadding(0, closePadding, 0, (int) (16 * density));
        close.setOnClickListener(v -> onCloseClick(this, v));
        container.addView(close);
    }

    /**
     * The detail's visibility is the only state kept, so the arrow marker is always derived from
     * it and the two cannot drift apart.
     */
    private static final void toggleCheatItem(TextView detail, TextView title, CheatItem item, View v) {
        if (detail.getVisibility() == View.GONE) {
            detail.setVisibility(View.VISIBLE);
            title.setText("▼  " + item.getTitle());
        } else {
            detail.setVisibility(View.GONE);
            title.setText("▶  " + item.getTitle());
        }
    }

    /**
     * This toggles rather than forcing a collapse, so it gives a closed area only while expanded
     * is true.
     */
    private static final void onCloseClick(CheatPanel $this, View v) {
        $this.toggleExpanded();
    }

    private final void toggleExpanded() {
        // The flag flips even when expandedPanel is null, so it can lead the view before bindViews
        // has found it.
        this.expanded = !this.expanded;
        if (this.expandedPanel != null) {
            this.expandedPanel.setVisibility(this.expanded ? View.VISIBLE : View.GONE);
        }
    }

    // Combined KeyEvent meta-state bits of the latched modifier buttons.
    private final int getMetaState() {
        // Bits are OR-ed together; for example, Shift and Ctrl latched give 65 | 12288 = 12353,
        // and no latch gives 0.
        int meta = 0;
        if (this.shiftLatched) {
            meta |= 65;
        }
        if (this.ctrlLatched) {
            meta |= 12288;
        }
        if (this.altLatched) {
            meta |= 18;
        }
        return meta;
    }

    private final void resetModifiers() {
        this.shiftLatched = false;
        this.ctrlLatched = false;
        this.altLatched = false;
        this.refreshModifierButtons();
    }

    /**
     * metaState is worked out by the caller before this runs, so clearing the latches afterwards
     * cannot affect the key already sent.
     */
    private final void sendKeyAndReset(int keyCode, int metaState) {
        this.inputHelper.sendKey(
            (InputConnection) this.inputConnectionProvider.invoke(),
            keyCode,
            metaState);
        // The reset makes each latch apply to exactly one key.
        this.resetModifiers();
    }

    /**
     * Theme colors are read again on every call. If the panel is null, the latch flags have still
     * changed but the buttons keep their old look.
     */
    private final void refreshModifierButtons() {
        View panel = this.views.getCheatPanel();
        if (panel == null) {
            return;
        }
        Context context = panel.getContext();
        ColorStateList accentTint = ColorStateList.valueOf(
            MaterialColors.getColor(panel, R.attr.accent));
        int accentColor = MaterialColors.getColor(panel, R.attr.onAccent);
        int defaultColor = ContextCompat.getColor(context, R.color.defaultTextColor);
        styleModifierButton(accentTint, accentColor, defaultColor, context, this.shiftButton, this.shiftLatched);
        styleModifierButton(accentTint, accentColor, defaultColor, context, this.ctrlButton, this.ctrlLatched);
        // All three buttons are repainted on each call, whichever flag changed.
        styleModifierButton(accentTint, accentColor, defaultColor, context, this.altButton, this.altLatched);
    }

    /**
     * An active button gets the accent tint and the onAccent text color; an inactive one loses its
     * tint and takes the default text color.
     */
    private static final void styleModifierButton(ColorStateList accentTint,
            int accentColor,
            int defaultColor,
            Context context,
            TextView button,
            boolean active) {
        if (button == null) {
            return;
        }
        if (active) {
            button.setBackgroundTintList(accentTint);
            button.setTextColor(accentColor);
        } else {
            // A null tint list removes the highlight that the active state set.
            button.setBackgroundTintList(null);
            button.setTextColor(defaultColor);
        }
        // The on or off label is set as the state description, so accessibility services can read
        // out the latch state.
        ViewCompat.setStateDescription(
            button,
            context.getString(active ? R.string.modifierOnLabel : R.string.modifierOffLabel));
    }

    /**
     * An immutable title and detail pair; a null detail marks the entry as a section header.
     */
    private static final class CheatItem {
        private final String title;
        private final String detail;

        public CheatItem(String title, String detail) {
            this.title = title;
            this.detail = detail;
        }

        public final String getDetail() {
            return this.detail;
        }

        public final String getTitle() {
            return this.title;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof CheatItem)) {
                return false;
            }
            CheatItem that = (CheatItem) other;
            // Intrinsics.areEqual compares values and treats two nulls as equal, which matters for
            // header entries.
            if (!Intrinsics.areEqual(this.title, that.title)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.detail, that.detail)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // title is dereferenced without a null check; every entry in the list passes a
            // non-null title, while a null detail adds 0.
            int result = this.title.hashCode();
            result = 31 * result
                + (this.detail == null ? 0 : this.detail.hashCode());
            return result;
        }

        @Override
        public String toString() {
            // Prints both fields, including a null detail as "null".
            return "CheatItem(title=" + this.title + ", detail=" + this.detail + ")";
        }
    }

    public static final class Companion {
        /**
         * A private constructor, so the static field above is the only instance.
         */
        private Companion() {
        }
    }
}
