package com.braritec.asrkb.ui.floating;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.braritec.asrkb.R;

/**
 * Утилита проверки разрешения на наложение и отображения сообщения о нём.
 */
public final class OverlayPermissionChecker {
    private final Context context;
    private final OverlayNotifier notifier;
    private final String tag;

    public OverlayPermissionChecker(
        @NonNull Context context,
        @NonNull OverlayNotifier notifier,
        @NonNull String tag
    ) {
        this.context = context;
        this.notifier = notifier;
        this.tag = tag;
    }

    /**
     * Проверить, есть ли у приложения разрешение на отображение поверх других окон.
     */
    public boolean hasOverlayPermission() {
        // The grant is read on every call and not cached, so the result can change after the user
        // visits settings.
        return Settings.canDrawOverlays(context);
    }

    /**
     * Показать сообщение о необходимости разрешения на наложение.
     */
    public void showPermissionToast() {
        // String lookup and display failures are logged under the caller's tag and never thrown.
        try {
            String msg = context.getString(R.string.floating_need_permission);
            notifier.show(msg);
        } catch (Throwable t) {
            Log.w(tag, "Failed to show overlay permission toast", t);
        }
    }
}
