/*
 * Connects the voice panel of an input-method keyboard to a speech-recognition session that the
 * controller builds itself. The session receives a lambda that fetches the current input
 * connection, plus two callbacks that route its state changes into onStateChanged and its status
 * text into the header label. onStateChanged binds the input helper when committing and switches
 * the panel between its record and stop looks. The host's start, stop and release calls pass
 * straight through to the session's attach, detach and release.
 */
package com.braritec.asrkb.ime;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.braritec.asrkb.R;
import com.braritec.asrkb.store.AsrSettings;

import app.queue.AsrSessionManager;
import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class KeyboardController {

    private final Context context;
    private final AsrSettings prefs;
    private final KeyboardViews views;
    private final InputHelper inputHelper;
    private final ActionHandler actionHandler;
    private final Function0 inputConnectionProvider;
    private final Function1 performKeyHaptic;
    /** Recording, recognition and insertion of the voice panel. */
    private final AsrSessionManager session;

    public KeyboardController(
        @NonNull Context context,
        @NonNull AsrSettings prefs,
        @NonNull KeyboardViews views,
        @NonNull InputHelper inputHelper,
        @NonNull ActionHandler actionHandler,
        @NonNull Function0 inputConnectionProvider,
        @NonNull Function1 performKeyHaptic
    ) {
        this.context = context;
        this.prefs = prefs;
        this.views = views;
        this.inputHelper = inputHelper;
        this.actionHandler = actionHandler;
        this.inputConnectionProvider = inputConnectionProvider;
        this.performKeyHaptic = performKeyHaptic;
        // The session gets a lambda that queries the provider, not a fixed connection, so the
        // connection is looked up when the session asks for it.
        this.session = new AsrSessionManager(context, prefs,
            () -> (InputConnection) inputConnectionProvider.invoke(),
            state -> { onStateChanged(state); return Unit.INSTANCE; },
            text -> { showLabel(text); return Unit.INSTANCE; });
        View panel = views.getVoicePanel();
        if (panel != null) {
            // The voice panel is the record button: a tap starts a recording, the next stops it.
            panel.setOnClickListener(v -> {
                performKeyHaptic.invoke(v);
                if (session.isRecording()) session.stop(); else session.start();
            });
            // Puts the panel in its idle look (not activated, record label) before any session
            // state arrives.
            showRecording(false);
        }
    }

    public void onStart() {
        session.attach();
    }

    public void onStop() {
        session.detach();
    }

    public void onRelease() {
        session.release();
    }

    /**
     * On Committing, the current input connection is bound to the input helper only when the
     * provider returns one; a null connection leaves the helper unchanged. Every state then resets
     * the panel's look, which shows recording only for Recording.
     */
    public void onStateChanged(@NonNull KeyboardState state) {
        if (state instanceof KeyboardState.Committing) {
            InputConnection ic = (InputConnection) inputConnectionProvider.invoke();
            if (ic != null) inputHelper.bind(ic);
        }
        showRecording(state instanceof KeyboardState.Recording);
    }

    private void showRecording(boolean recording) {
        View panel = views.getVoicePanel();
        if (panel == null) return;
        // The voice panel must be a TextView, because the cast on the next line throws for any
        // other view type.
        panel.setActivated(recording);
        ((TextView) panel).setText(recording ? R.string.asr_stop : R.string.asr_record);
    }

    public void showPreview(@NonNull KeyboardPreview preview) {
    }

    /** The status line in the header. */
    public void showLabel(@NonNull String label) {
        TextView view = views.getLabelView();
        // If the layout has no label view, the text is dropped without error.
        if (view != null) view.setText(label);
    }

    public void showMessage(@NonNull String message) {
    }
}
