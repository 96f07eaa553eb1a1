package app.video;

import w3.a_2;
import w3.b_2;

/**
 * Outcomes returned by RecordingState's decide and request methods.
 */
public enum SessionAction {
  START_RECORDING, FINALIZE, IGNORE, STOP_SERVICE;

  private static final a_2 $ENTRIES = b_2.a(values());
}
