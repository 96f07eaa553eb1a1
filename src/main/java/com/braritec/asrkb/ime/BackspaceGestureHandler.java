package com.braritec.asrkb.ime;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputConnection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Holding the delete key repeats the delete: after the long-press timeout, then every
 * REPEAT_INTERVAL_MS until release. A short tap is left to the key's click listener (one delete);
 * a release after repeats is consumed so that no extra click follows.
 */
public final class BackspaceGestureHandler {

    /**
     * 50 ms gives 20 deletes a second while held.
     */
    static final long REPEAT_INTERVAL_MS = 50L;

    private final ActionHandler actionHandler;
    /**
     * Repeats run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    @Nullable
    private Runnable repeat;
    private boolean repeated;

    public BackspaceGestureHandler(@NonNull ActionHandler actionHandler) {
        this.actionHandler = actionHandler;
    }

    public boolean onTouch(@NonNull View v, @NonNull MotionEvent event, @Nullable InputConnection ic) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A gesture whose UP was lost must not keep repeating.
                stop();
                repeated = false;
                // No connection means no repeat; the click listener still handles the tap.
                if (ic == null) return false;
                // Repeats go to the connection given at DOWN.
                repeat = new Runnable() {
                    @Override
                    public void run() {
                        repeated = true;
                        actionHandler.sendBackspace(ic);
                        // Reposts itself until stop removes it.
                        handler.postDelayed(this, REPEAT_INTERVAL_MS);
                    }
                };
                // Returns false so the view's press and click handling still run.
                handler.postDelayed(repeat, ViewConfiguration.getLongPressTimeout());
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stop();
                // After repeats the release is consumed and the pressed state cleared, so no click
                // adds one more delete.
                if (repeated) {
                    repeated = false;
                    v.setPressed(false);
                    return true;
                }
                return false;
            default:
                // Once repeating, moves are consumed.
                return repeated;
        }
    }

    private void stop() {
        if (repeat != null) handler.removeCallbacks(repeat);
        repeat = null;
    }
}
