/*
 * Builds a failed-transcription history record from an error message and the recording's details.
 * One shared instance exposes a single method that fills every other record field with zero,
 * false, null or empty defaults, and it marks the source as the IME.
 */
package com.braritec.asrkb.ime;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.braritec.asrkb.store.AsrHistoryStore;
import com.braritec.asrkb.store.RecordSource;

import kotlin.text.StringsKt;

/** Create ASR error history record. */
public final class AsrErrorRecordFactory {

    private AsrErrorRecordFactory() {}

    public static final AsrErrorRecordFactory INSTANCE = new AsrErrorRecordFactory();

    /**
     * The record text gets "[ERROR] " before the message, but the failure reason keeps only the
     * message's first 500 characters. A 600-character message therefore stays whole in the text
     * and is cut to 500 in the reason. A null audioPath is stored as an empty string, and the
     * timestamp fills two fields.
     */
    public AsrHistoryStore.AsrHistoryRecord createErrorRecord(@NonNull String id,
                                                              long timestamp,
                                                              @NonNull String message,
                                                              @Nullable String audioPath,
                                                              @NonNull String vendorId,
                                                              long durationMs,
                                                              @NonNull String modelName,
                                                              @NonNull String diagLog) {
        // The constructor takes every argument by position, so inserting or moving one shifts all
        // the values after it.
        return new AsrHistoryStore.AsrHistoryRecord(
                id,
                timestamp,
                "[ERROR] " + message,
                vendorId,
                durationMs,
                0L, 0L, RecordSource.Companion.getImeSource(),
                false,
                0L,
                null,
                0,
                0L,
                modelName,
                false,
                0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
                null,
                audioPath != null ? audioPath : "",
                diagLog,
                null,
                AsrHistoryStore.TranscriptionStatus.FAILED,
                StringsKt.take(message, 500),
                timestamp,
                0,
                null,
                null,
                0,
                null,
                null,
                null,
                null,
                null);
    }
}
