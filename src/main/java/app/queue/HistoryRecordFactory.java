/*
 * Builds the initial history record for a newly captured recording before any text exists. The
 * caller supplies identity, timing, vendor, model, audio size, file path and diagnostic log, and
 * every other field starts empty, zero, false or null. The record is stamped with the floating
 * source and an AI post status of NONE, and createdAt is passed twice, once more in a later
 * argument position.
 */
package app.queue;

import com.braritec.asrkb.store.AsrHistoryStore;
import com.braritec.asrkb.store.RecordSource;

import kotlin.jvm.internal.Intrinsics;

public final class HistoryRecordFactory {

    /**
     * Single shared instance, since the factory holds no state.
     */
    public static final HistoryRecordFactory instance = new HistoryRecordFactory();

    private HistoryRecordFactory() {
    }

    public final AsrHistoryStore.AsrHistoryRecord createRecord(
            String recordId,
            long createdAt,
            String vendorId,
            long audioMs,
            String modelName,
            long audioFileBytes,
            String audioFilePath,
            String diagnosticLog
    ) {
        // recordId, vendorId, modelName, audioFilePath and diagnosticLog must be non-null; a null
        // throws before any record is built.
        Intrinsics.checkNotNullParameter(recordId, "recordId");
        Intrinsics.checkNotNullParameter(vendorId, "vendorId");
        Intrinsics.checkNotNullParameter(modelName, "modelName");
        Intrinsics.checkNotNullParameter(audioFilePath, "audioFilePath");
        Intrinsics.checkNotNullParameter(diagnosticLog, "diagnosticLog");
        // Every record from this factory gets the same source value, whatever the caller passes.
        String floatingSource = RecordSource.Companion.getFloatingSource();
        AsrHistoryStore.AiPostStatus aiPostStatus = AsrHistoryStore.AiPostStatus.NONE;
        // Запись создаётся сразу со статусом PROCESSING.
        return new AsrHistoryStore.AsrHistoryRecord(
                recordId,
                createdAt,
                "",
                vendorId,
                audioMs,
                0L,
                0L,
                floatingSource,
                false,
                0L,
                aiPostStatus,
                0,
                audioFileBytes,
                modelName,
                false,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                0L,
                null,
                audioFilePath,
                diagnosticLog,
                null,
                AsrHistoryStore.TranscriptionStatus.PROCESSING,
                null,
                createdAt,
                0,
                null,
                null,
                0,
                null,
                null,
                null,
                null,
                null
        );
    }

}
