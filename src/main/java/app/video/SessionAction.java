/*
 * Outcomes that RecordingState's decision methods return for the caller to carry out.
 */
package app.video;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SessionAction {
  START_RECORDING, FINALIZE, IGNORE, STOP_SERVICE;

  private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
