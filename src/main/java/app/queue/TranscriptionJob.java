/*
 * Carries one queued transcription request: its id, audio file path and raw PCM bytes, the
 * provider, durations, timing, source package, model name, AI post status and the stop time. All
 * fields are final, but the PCM array is stored and returned as the same reference, so its
 * contents can still change. Equality and hashing use only the id, so two jobs with the same id
 * count as the same job whatever their audio. A marker constructor fills defaults for selected
 * arguments from a bitmask.
 */
package app.queue;

import com.braritec.asrkb.store.AsrHistoryStore;

import asr.Provider;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class TranscriptionJob {

    private final String id;
    private final String audioPath;
    private final byte[] pcm;
    private final Provider vendor;
    private final long audioMs;
    private final long createdAt;
    /**
     * Not null-checked, so it may be null; it has no getter here and is read only by toString.
     */
    private final String sourcePkg;
    private final long audioFileBytes;
    private final String modelName;
    /**
     * Checked non-null but, like sourcePkg, read only by toString.
     */
    private final AsrHistoryStore.AiPostStatus aiPostStatus;
    /** When the user stopped the recording (wall clock); 0 when unknown, as for retries. */
    private final long stopRequestedMs;

    /**
     * Leaves stopRequestedMs at 0, the unknown value.
     */
    public TranscriptionJob(String id, String audioPath, byte[] pcm, Provider vendor, long audioMs, long createdAt,
                            String sourcePkg, long audioFileBytes, String modelName,
                            AsrHistoryStore.AiPostStatus aiPostStatus) {
        this(id, audioPath, pcm, vendor, audioMs, createdAt, sourcePkg, audioFileBytes, modelName, aiPostStatus, 0L);
    }

    public TranscriptionJob(String id, String audioPath, byte[] pcm, Provider vendor, long audioMs, long createdAt,
                            String sourcePkg, long audioFileBytes, String modelName,
                            AsrHistoryStore.AiPostStatus aiPostStatus, long stopRequestedMs) {
        // sourcePkg is the one reference argument not checked here, so null is accepted for it.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(audioPath, "audioPath");
        Intrinsics.checkNotNullParameter(pcm, "pcm");
        Intrinsics.checkNotNullParameter(vendor, "vendor");
        Intrinsics.checkNotNullParameter(modelName, "modelName");
        Intrinsics.checkNotNullParameter(aiPostStatus, "aiPostStatus");
        this.id = id;
        this.audioPath = audioPath;
        this.pcm = pcm;
        this.vendor = vendor;
        this.audioMs = audioMs;
        this.createdAt = createdAt;
        this.sourcePkg = sourcePkg;
        this.audioFileBytes = audioFileBytes;
        this.modelName = modelName;
        this.aiPostStatus = aiPostStatus;
        this.stopRequestedMs = stopRequestedMs;
    }

    /**
     * Each set bit replaces the passed argument with its default, and all other arguments are used
     * as given. Example: mask 0x180 with a 32000-byte pcm gives audioFileBytes 32000 and an empty
     * modelName, while aiPostStatus is kept. stopRequestedMs is always 0 on this path because it
     * delegates to the ten-argument constructor.
     */
    public TranscriptionJob(String id, String audioPath, byte[] pcm, Provider vendor, long audioMs, long createdAt,
                            String sourcePkg, long audioFileBytes, String modelName, AsrHistoryStore.AiPostStatus aiPostStatus,
                            int mask, DefaultConstructorMarker marker) {
        // bitmask 0x80 selects audioFileBytes default (pcm.length)
        // bitmask 0x100 selects modelName default ("")
        // bitmask 0x200 selects aiPostStatus default (AiPostStatus.NONE)
        this(id, audioPath, pcm, vendor, audioMs, createdAt, sourcePkg,
                (mask & 0x80) != 0 ? pcm.length : audioFileBytes,
                (mask & 0x100) != 0 ? "" : modelName,
                (mask & 0x200) != 0 ? AsrHistoryStore.AiPostStatus.NONE : aiPostStatus);
    }

    public final long getAudioFileBytes() {
        return this.audioFileBytes;
    }

    public final String getAudioPath() {
        return this.audioPath;
    }

    public final long getStopRequestedMs() {
        return this.stopRequestedMs;
    }

    public final long getAudioMs() {
        return this.audioMs;
    }

    public final long getCreatedAt() {
        return this.createdAt;
    }

    public final String getId() {
        return this.id;
    }

    public final String getModelName() {
        return this.modelName;
    }

    public final byte[] getPcm() {
        return this.pcm;
    }

    public final Provider getVendor() {
        return this.vendor;
    }

    /**
     * Only the id decides equality, so a set or map keyed by jobs holds one entry per id.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TranscriptionJob)) {
            return false;
        }
        return Intrinsics.areEqual(this.id, ((TranscriptionJob) other).id);
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public String toString() {
        String id = this.id;
        String audioPath = this.audioPath;
        // Renders every PCM byte, so the string grows with the audio length. stopRequestedMs is
        // not included in the output.
        String pcmText = Arrays.toString(this.pcm);
        Provider vendor = this.vendor;
        long audioMs = this.audioMs;
        long createdAt = this.createdAt;
        String sourcePkg = this.sourcePkg;
        long audioFileBytes = this.audioFileBytes;
        String modelName = this.modelName;
        AsrHistoryStore.AiPostStatus aiPostStatus = this.aiPostStatus;
        StringBuilder sb = new StringBuilder();
        sb.append("TranscriptionJob(id=");
        sb.append(id);
        sb.append(", audioPath=");
        sb.append(audioPath);
        sb.append(", pcm=");
        sb.append(pcmText);
        sb.append(", vendor=");
        sb.append(vendor);
        sb.append(", audioMs=");
        sb.append(audioMs);
        sb.append(", createdAt=");
        sb.append(createdAt);
        sb.append(", sourcePkg=");
        sb.append(sourcePkg);
        sb.append(", audioFileBytes=");
        sb.append(audioFileBytes);
        sb.append(", modelName=");
        sb.append(modelName);
        sb.append(", aiPostStatus=");
        sb.append(aiPostStatus);
        sb.append(")");
        return sb.toString();
    }
}
