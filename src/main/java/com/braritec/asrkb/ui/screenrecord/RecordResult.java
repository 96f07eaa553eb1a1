/*
 * Models the end of a recording as exactly one of two immutable values. Done carries the text,
 * duration and byte count; Failed carries a message and byte count; both carry a diagnostic log.
 * The permits list closes the hierarchy, so a switch over RecordResult can cover both cases
 * without a default branch. Equality, hashing and toString are value based over every field of
 * each class.
 */
package com.braritec.asrkb.ui.screenrecord;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.Intrinsics;

/** Результат записи: распознанный текст либо сообщение об ошибке, вместе с диагностическим журналом. */
public sealed interface RecordResult permits RecordResult.Done, RecordResult.Failed {
  final class Done implements RecordResult {

    @NonNull private final String text;
    private final long totalMs;
    private final long totalBytes;
    @NonNull private final String diagnosticLog;

    public Done(@NonNull String text, long totalMs, long totalBytes, @NonNull String diagnosticLog) {
      this.text = text;
      this.totalMs = totalMs;
      this.totalBytes = totalBytes;
      this.diagnosticLog = diagnosticLog;
    }

    @NonNull
    public String getDiagnosticLog() {
      return diagnosticLog;
    }

    @NonNull
    public String getText() {
      return text;
    }

    public long getTotalBytes() {
      return totalBytes;
    }

    public long getTotalMs() {
      return totalMs;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
      if (this == obj) return true;
      if (!(obj instanceof Done)) return false;
      Done other = (Done) obj;
      // Intrinsics.areEqual compares with equals but tolerates nulls on either side, so this check
      // does not throw on a null field.
      if (!Intrinsics.areEqual(this.text, other.text)) return false;
      // Primitive long fields are compared directly; all four fields must match for two Done
      // values to be equal.
      if (this.totalMs != other.totalMs) return false;
      if (this.totalBytes != other.totalBytes) return false;
      if (!Intrinsics.areEqual(this.diagnosticLog, other.diagnosticLog)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // Folds the same four fields that equals compares, in the same order, with the 31
      // multiplier, so equal Done values get equal hashes.
      int result = text.hashCode();
      result = 31 * result + Long.hashCode(totalMs);
      result = 31 * result + Long.hashCode(totalBytes);
      result = 31 * result + diagnosticLog.hashCode();
      return result;
    }

    @NonNull
    @Override
    public String toString() {
      // Text and log are printed in full, so the length of this string grows with the diagnostic
      // log.
      return "Done(text="
          + text
          + ", totalMs="
          + totalMs
          + ", totalBytes="
          + totalBytes
          + ", diagnosticLog="
          + diagnosticLog
          + ")";
    }
  }

  final class Failed implements RecordResult {

    @NonNull private final String message;
    private final long totalBytes;
    @NonNull private final String diagnosticLog;

    public Failed(@NonNull String message, long totalBytes, @NonNull String diagnosticLog) {
      this.message = message;
      this.totalBytes = totalBytes;
      this.diagnosticLog = diagnosticLog;
    }

    @NonNull
    public String getDiagnosticLog() {
      return diagnosticLog;
    }

    @NonNull
    public String getMessage() {
      return message;
    }

    public long getTotalBytes() {
      return totalBytes;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
      if (this == obj) return true;
      // The instanceof check means a Failed never equals a Done, even when byte count and log
      // match.
      if (!(obj instanceof Failed)) return false;
      Failed other = (Failed) obj;
      if (!Intrinsics.areEqual(this.message, other.message)) return false;
      if (this.totalBytes != other.totalBytes) return false;
      if (!Intrinsics.areEqual(this.diagnosticLog, other.diagnosticLog)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // Same fold as Done.hashCode but over three fields, because Failed has no duration.
      int result = message.hashCode();
      result = 31 * result + Long.hashCode(totalBytes);
      result = 31 * result + diagnosticLog.hashCode();
      return result;
    }

    @NonNull
    @Override
    public String toString() {
      return "Failed(message="
          + message
          + ", totalBytes="
          + totalBytes
          + ", diagnosticLog="
          + diagnosticLog
          + ")";
    }
  }

}
