/*
 * Implements AsrHistoryWriter by opening a new AsrHistoryStore on the held Context for each call.
 * The record, or the id and updater, is passed straight through.
 */
package app.video;

import android.content.Context;

import com.braritec.asrkb.store.AsrHistoryStore;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

public final class StoreHistoryWriter implements AsrHistoryWriter {
  private final Context context;

  public StoreHistoryWriter(Context context) {
    // A null argument fails at these checks before any store is opened.
    Intrinsics.checkNotNullParameter(context, "context");
    this.context = context;
  }

  @Override
  public void saveRecord(AsrHistoryStore.AsrHistoryRecord record) {
    Intrinsics.checkNotNullParameter(record, "record");
    new AsrHistoryStore(this.context).addRecord(record);
  }

  @Override
  public void updateRecord(String id, Function1 updater) {
    Intrinsics.checkNotNullParameter(id, "id");
    Intrinsics.checkNotNullParameter(updater, "updater");
    new AsrHistoryStore(this.context).updateRecord(id, updater);
  }
}
