package asr;

/**
 * Reports each timeout stage once, only when its deadline is later than the last reported one.
 */
public final class StageGate {
    private final long startMs;
    private long lastDeadlineMs = Long.MIN_VALUE;
    private StopReason lastStage;

    public StageGate(long startMs) {
        this.startMs = startMs;
    }

    /**
     * Returns null while stopping or before any stage. A stage is returned only when its deadline
     * is later than the last one returned, so stages never repeat or go backwards.
     */
    public final StopReason advance(long nowMs, boolean stopping) {
        if (stopping) return null;
        StopReason stage = TimeoutPolicy.stageFor(nowMs, this.startMs);
        if (stage == null) return null;
        long deadline = TimeoutPolicy.stageTimeoutMs(stage, this.startMs);
        if (lastStage != null && deadline <= lastDeadlineMs) return null;

        lastStage = stage;
        lastDeadlineMs = deadline;
        return stage;
    }
}
