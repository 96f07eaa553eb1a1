/*
 * Phases RecordingState moves through: IDLE when stopped, then RECORDING, then FINALIZING.
 */
package app.video;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RecordingPhase {
  IDLE, RECORDING, FINALIZING;

  private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
