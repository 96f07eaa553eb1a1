/*
 * Holds one process-wide listening flag for the quick record tile. When the flag changes through
 * setListening, it asks the tile service to refresh and the system to rebind the tile. The flag is
 * a volatile static, so reads on other threads see the latest write. Both notifications swallow
 * any error, so a failed refresh does not undo the flag change.
 */
package com.braritec.asrkb.ui.qs;

import android.content.ComponentName;
import android.content.Context;
import android.service.quicksettings.TileService;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Общее состояние для отображения активной плитки «Быстрая запись».
 */
public final class QuickRecordTileController {
    public static final QuickRecordTileController INSTANCE = new QuickRecordTileController();

    private QuickRecordTileController() {}

    private static volatile boolean listening = false;

    public boolean getListening() { return listening; }

    public void setListening(@NonNull Context context, boolean next) {
        // Repeating the current value returns early, so no refresh or rebind is sent.
        if (listening == next) return;
        listening = next;
        // Уведомляем сервис плитки о необходимости обновления
        try { QuickRecordTileService.Companion.requestTileUpdate(); } catch (Throwable ignored) {}
        // Заставляем ОС пересобрать плитку
        try {
            TileService.requestListeningState(context, new ComponentName(context, QuickRecordTileService.class));
        } catch (Throwable ignored) {
        }
    }

    public void requestStop(@Nullable Context context) {
        if (context != null) {
            setListening(context, false);
            return;
        }
        // Without a context the system rebind cannot be requested, so only the tile service is
        // told to refresh.
        if (!listening) return;
        listening = false;
        try { QuickRecordTileService.Companion.requestTileUpdate(); } catch (Throwable ignored) {}
    }
}
