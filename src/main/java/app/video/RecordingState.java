/*
 * Guards a session's phase, a one-time finalize latch and a tap debounce time across threads.
 * Every mutating method is synchronized, and the volatile fields let the unsynchronized getters
 * see current values. The decide methods only return a SessionAction; the caller acts on it and
 * then calls startRecording, markFinalizing or reset.
 */
package app.video;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class RecordingState {
  public static final Companion Companion = new Companion(null);

  /**
   * 60000 ms, so after an accepted tap any further tap within the next minute is rejected.
   */
  static final long TAP_DEBOUNCE_MS = 60000L;

  private volatile RecordingPhase state;
  private volatile boolean finalizeRequested;
  /**
   * Long.MIN_VALUE marks that no tap has been accepted yet; startRecording and resetTapTime
   * restore it, but reset does not.
   */
  private volatile long lastAcceptedAt;

  public static final class Companion {
    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    private Companion() {
    }
  }

  public RecordingState() {
    this.state = RecordingPhase.IDLE;
    this.lastAcceptedAt = Long.MIN_VALUE;
  }

  public final RecordingPhase getState() {
    return this.state;
  }

  public final boolean isActive() {
    return this.state != RecordingPhase.IDLE;
  }

  public final boolean isRecording() {
    return this.state == RecordingPhase.RECORDING;
  }

  public final synchronized void startRecording() {
    this.state = RecordingPhase.RECORDING;
    this.finalizeRequested = false;
    this.lastAcceptedAt = Long.MIN_VALUE;
  }

  public final synchronized void markFinalizing() {
    this.state = RecordingPhase.FINALIZING;
  }

  public final synchronized void reset() {
    this.state = RecordingPhase.IDLE;
    this.finalizeRequested = false;
  }

  /**
   * Bit 0 of i set means the time was omitted and the current clock is used; obj is ignored.
   */
  public static boolean acceptTapAtDefault(RecordingState recordingState, long j, int i, Object obj) {
    if ((i & 1) != 0) {
      j = System.currentTimeMillis();
    }
    return recordingState.acceptTapAt(j);
  }

  public final synchronized boolean acceptTapAt(long now) {
    long j = this.lastAcceptedAt;
    // With a tap accepted at 1000, a tap at 30000 is rejected (gap 29000) and one at 61000 is
    // accepted (gap 60000). A negative gap, from a clock moved back, is also accepted.
    if (j != Long.MIN_VALUE && 0 <= (now - j) && (now - j) < TAP_DEBOUNCE_MS) {
      return false;
    }
    this.lastAcceptedAt = now;
    return true;
  }

  public final synchronized void resetTapTime() {
    this.lastAcceptedAt = Long.MIN_VALUE;
  }

  /**
   * Only decides; the caller must still call startRecording. Returns START_RECORDING only when
   * idle and hasProjectionData is true.
   */
  public final synchronized SessionAction decideStart(boolean hasProjectionData) {
    return isActive() ? SessionAction.IGNORE : !hasProjectionData ? SessionAction.STOP_SERVICE : SessionAction.START_RECORDING;
  }

  public final synchronized SessionAction requestFinalize() {
    // Only the first request per recording returns FINALIZE; repeats return IGNORE until
    // startRecording or reset clears the latch.
    if (this.finalizeRequested) {
      return SessionAction.IGNORE;
    }
    if (this.state != RecordingPhase.RECORDING) {
      return SessionAction.STOP_SERVICE;
    }
    this.finalizeRequested = true;
    return SessionAction.FINALIZE;
  }

  public final synchronized SessionAction decideFinalize() {
    // Returns FINALIZE whatever the phase.
    return SessionAction.FINALIZE;
  }

  public final synchronized SessionAction decideStop() {
    // STOP_SERVICE only once the phase is IDLE.
    return isActive() ? SessionAction.IGNORE : SessionAction.STOP_SERVICE;
  }
}
