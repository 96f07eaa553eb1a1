package app.video;

import android.content.Context;

import com.braritec.asrkb.store.AsrHistoryStore;

import d4.l_2;

import e4.r_2;

/**
 * Each call opens a new AsrHistoryStore on the held context, so no store state carries over
 * between calls.
 */
public final class StoreHistoryWriter implements AsrHistoryWriter {
  private final Context context;

  public StoreHistoryWriter(Context context) {
    r_2.e(context, "context");
    this.context = context;
  }

  @Override
  public void saveRecord(AsrHistoryStore.AsrHistoryRecord record) {
    r_2.e(record, "record");
    new AsrHistoryStore(this.context).addRecord(record);
  }

  @Override
  public void updateRecord(String id, l_2 updater) {
    r_2.e(id, "id");
    r_2.e(updater, "updater");
    new AsrHistoryStore(this.context).updateRecord(id, updater);
  }
}
