package app.video;

import w3.a_2;
import w3.b_2;

/**
 * IDLE is the only phase that isActive treats as inactive.
 */
public enum RecordingPhase {
  IDLE, RECORDING, FINALIZING;

  private static final a_2 $ENTRIES = b_2.a(values());
}
