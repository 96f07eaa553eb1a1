/*
 * Tells the floating recognition service whether the keyboard is showing, but only when the
 * floating IME hints setting is on. If the service is running, it gets a broadcast limited to this
 * app's package; otherwise the service is started with the same action.
 */
package com.braritec.asrkb.ui.floating;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.braritec.asrkb.store.AsrSettings;

/**
 * Помощник слоя UI: отправить подсказку из IME в сервис (hidden/visible).
 */
public final class ImeHintSender {

    public static final ImeHintSender instance = new ImeHintSender();

    private ImeHintSender() {}

    public final void sendImeHint(@NonNull Context context, boolean show) {
        String action;
        try {
            // If the setting is disabled, or reading it fails, nothing is sent and nothing is
            // reported.
            if (!new AsrSettings(context).isFloatingImeHintsEnabled()) return;
            action = show ? FloatingAsrService.ACTION_IME_VISIBLE : FloatingAsrService.ACTION_IME_HIDDEN;
        } catch (Throwable ignore) {
            return;
        }
        try {
            // Запущенный сервис получает broadcast, иначе сервис запускается с этим действием.
            if (FloatingAsrService.Companion.isRunning()) {
                Intent it = new Intent(action).setPackage(context.getPackageName());
                context.sendBroadcast(it);
            } else {
                Intent it = new Intent(context, FloatingAsrService.class).setAction(action);
                context.startService(it);
            }
        } catch (Throwable t) {
            // Delivery failures are only logged, and the caller never sees them.
            Log.w("FloatingImeHints", "hint from keyboard failed: " + action, t);
        }
    }
}
