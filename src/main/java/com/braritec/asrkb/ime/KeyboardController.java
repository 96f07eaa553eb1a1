package com.braritec.asrkb.ime;

import android.content.Context;
import android.view.inputmethod.InputConnection;

import androidx.annotation.NonNull;

import com.braritec.asrkb.store.AsrSettings;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class KeyboardController {

    private final Context context;
    private final AsrSettings prefs;
    private final KeyboardViews views;
    private final InputHelper inputHelper;
    private final ActionHandler actionHandler;
    /**
     * Read at commit time rather than at construction, so the current connection is used.
     */
    private final Function0 inputConnectionProvider;
    private final Function1 performKeyHaptic;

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
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onRelease() {
    }

    /**
     * Only the Committing state triggers work; when no connection is available, binding is
     * skipped.
     */
    public void onStateChanged(@NonNull KeyboardState state) {
        if (state instanceof KeyboardState.Committing) {
            InputConnection ic = (InputConnection) inputConnectionProvider.invoke();
            if (ic != null) inputHelper.bind(ic);
        }
    }

    public void showPreview(@NonNull KeyboardPreview preview) {
    }

    public void showLabel(@NonNull String label) {
    }

    public void showMessage(@NonNull String message) {
    }
}
