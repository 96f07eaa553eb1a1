/*
 * Gathers the views of the keyboard's input layout once, so callers reach them through getters
 * instead of repeated lookups. The static Companion factory is the only way to build an instance:
 * it runs findViewById on the given root for each id and passes the results to the private
 * constructor. Any field except the root may be null when the layout lacks that id, so callers
 * must check what each getter returns. Several getters are extra names for the same fields, which
 * lets different parts of the host use their own terms.
 */
package com.braritec.asrkb.ime;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.braritec.asrkb.R;

public final class KeyboardViews {

    /**
     * A shared factory instance; the factory's private constructor keeps code outside this class
     * from making others.
     */
    public static final KeyboardViewsFactory Companion = new KeyboardViewsFactory();

    private final View rootView;
    private final View headerView;
    private final View footerView;
    private final ImageView iconView;
    private final TextView labelView;
    private final ImageView actionIconView;
    private final TextView actionLabelView;
    private final View buttonA;
    private final View buttonB;
    private final View buttonC;
    private final View buttonD;
    private final View buttonE;
    private final View buttonF;
    private final View buttonG;
    private final View buttonH;
    private final View candidateBar;
    private final View voicePanel;
    private final View keyboardRoot;
    private final View cheatPanel;

    /**
     * The constructor is private, so instances come only from the factory. All fields are final,
     * so the views are fixed for the instance's life, and a reinflated layout needs a new
     * instance.
     */
    private KeyboardViews(
        @NonNull View rootView,
        @Nullable View headerView,
        @Nullable View footerView,
        @Nullable ImageView iconView,
        @Nullable TextView labelView,
        @Nullable ImageView actionIconView,
        @Nullable TextView actionLabelView,
        @Nullable View buttonA,
        @Nullable View buttonB,
        @Nullable View buttonC,
        @Nullable View buttonD,
        @Nullable View buttonE,
        @Nullable View buttonF,
        @Nullable View buttonG,
        @Nullable View buttonH,
        @Nullable View candidateBar,
        @Nullable View voicePanel,
        @Nullable View keyboardRoot,
        @Nullable View cheatPanel
    ) {
        this.rootView = rootView;
        this.headerView = headerView;
        this.footerView = footerView;
        this.iconView = iconView;
        this.labelView = labelView;
        this.actionIconView = actionIconView;
        this.actionLabelView = actionLabelView;
        this.buttonA = buttonA;
        this.buttonB = buttonB;
        this.buttonC = buttonC;
        this.buttonD = buttonD;
        this.buttonE = buttonE;
        this.buttonF = buttonF;
        this.buttonG = buttonG;
        this.buttonH = buttonH;
        this.candidateBar = candidateBar;
        this.voicePanel = voicePanel;
        this.keyboardRoot = keyboardRoot;
        this.cheatPanel = cheatPanel;
    }

    public static final class KeyboardViewsFactory {
        private KeyboardViewsFactory() {
        }

        @NonNull
        public KeyboardViews createViews(@NonNull View rootView) {
            return new KeyboardViews(
                rootView,
                rootView.findViewById(R.id.header),
                rootView.findViewById(R.id.footer),
                (ImageView) rootView.findViewById(R.id.icon),
                (TextView) rootView.findViewById(R.id.label),
                (ImageView) rootView.findViewById(R.id.action_icon),
                (TextView) rootView.findViewById(R.id.action_label),
                rootView.findViewById(R.id.button_a),
                rootView.findViewById(R.id.button_b),
                rootView.findViewById(R.id.button_c),
                rootView.findViewById(R.id.button_d),
                rootView.findViewById(R.id.button_e),
                rootView.findViewById(R.id.button_f),
                rootView.findViewById(R.id.button_g),
                rootView.findViewById(R.id.button_h),
                rootView.findViewById(R.id.candidateBar),
                rootView.findViewById(R.id.voicePanel),
                rootView.findViewById(R.id.keyboardPanel),
                rootView.findViewById(R.id.cheatPanel)
            );
        }
    }

    /**
     * The button getters return whatever findViewById found for their id, including null.
     */
    @Nullable
    public View getButtonA() {
        return buttonA;
    }

    @Nullable
    public View getButtonB() {
        return buttonB;
    }

    @Nullable
    public View getButtonC() {
        return buttonC;
    }

    @Nullable
    public View getButtonD() {
        return buttonD;
    }

    @Nullable
    public View getButtonE() {
        return buttonE;
    }

    @Nullable
    public View getButtonF() {
        return buttonF;
    }

    @Nullable
    public View getButtonG() {
        return buttonG;
    }

    @Nullable
    public View getButtonH() {
        return buttonH;
    }

    @Nullable
    public ImageView getActionIconView() {
        return actionIconView;
    }

    @Nullable
    public ImageView getIconView() {
        return iconView;
    }

    @Nullable
    public View getHeaderView() {
        return headerView;
    }

    @Nullable
    public View getFooterView() {
        return footerView;
    }

    @NonNull
    public View getRootView() {
        // This is non-null because it is the view the factory searched.
        return rootView;
    }

    @Nullable
    public TextView getActionLabelView() {
        return actionLabelView;
    }

    @Nullable
    public TextView getLabelView() {
        return labelView;
    }

    // The IME host's panels (AsrKeyboardService, KeyboardLayoutController, CheatPanel). The root is
    // the input view whose inner height the typing keyboard and the Dev panel take over; the header
    // and footer are the voice keyboard's top and bottom bars.

    @NonNull
    public View getInputView() {
        // getInputView and getContainer return the same root as getRootView.
        return rootView;
    }

    @NonNull
    public View getContainer() {
        return rootView;
    }

    @Nullable
    public View getTopBar() {
        // getTopBar and getBottomBar return the same views as getHeaderView and getFooterView.
        return headerView;
    }

    @Nullable
    public View getBottomBar() {
        return footerView;
    }

    @Nullable
    public View getCandidateBar() {
        return candidateBar;
    }

    @Nullable
    public View getVoicePanel() {
        // KeyboardController uses this view as the record toggle, so a null here means no voice
        // control is wired.
        return voicePanel;
    }

    @Nullable
    public View getKeyboardRoot() {
        return keyboardRoot;
    }

    @Nullable
    public View getCheatPanel() {
        return cheatPanel;
    }
}
