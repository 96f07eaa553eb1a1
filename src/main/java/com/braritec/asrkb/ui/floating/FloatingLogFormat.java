package com.braritec.asrkb.ui.floating;

import androidx.annotation.NonNull;

/**
 * Форматирование строк лога: источник, вендор и длительность аудио.
 */
public final class FloatingLogFormat {

    public static final FloatingLogFormat instance = new FloatingLogFormat();

    private FloatingLogFormat() {}

    /** Единообразный формат: source=... vendor=... [audio_ms=...] */
    public static String formatLog(@NonNull String source, @NonNull String vendor, long audioMs) {
        String base = "source=" + source + " vendor=" + vendor;
        // Zero or negative durations are omitted: ("a", "b", 0) gives "source=a vendor=b", while
        // 1500 appends " audio_ms=1500".
        if (audioMs > 0) base += " audio_ms=" + audioMs;
        return base;
    }
}
