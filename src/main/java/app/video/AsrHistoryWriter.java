package app.video;

import com.braritec.asrkb.store.AsrHistoryStore;

import d4.l_2;

/**
 * Saves and updates history records.
 */
public interface AsrHistoryWriter {

  void saveRecord(AsrHistoryStore.AsrHistoryRecord record);

  void updateRecord(String id, l_2 updater);
}
