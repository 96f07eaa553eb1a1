/*
 * Writes history records, either saving a new one or updating one by id through a function.
 */
package app.video;

import com.braritec.asrkb.store.AsrHistoryStore;

import kotlin.jvm.functions.Function1;

public interface AsrHistoryWriter {

  void saveRecord(AsrHistoryStore.AsrHistoryRecord record);

  void updateRecord(String id, Function1 updater);
}
