package app.video;

import a4.i_2;

import android.content.Context;
import android.util.Log;

import com.braritec.asrkb.store.AsrHistoryStore;
import com.braritec.asrkb.store.VideoRetentionPolicy;

import e4.r_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import q3.q_2;

import s3.a_2;

public final class VideoSessionManager {
  public static final VideoSessionManager INSTANCE = new VideoSessionManager();

  private VideoSessionManager() {
  }

  /**
   * Uses internal storage when external storage is unavailable (null). The mkdirs result is not
   * checked.
   */
  private final File korenSessiy(Context context) {
    File externalFilesDir = context.getExternalFilesDir(null);
    if (externalFilesDir == null) {
      externalFilesDir = context.getFilesDir();
    }
    File dir = new File(externalFilesDir, "video_sessions");
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }

  public final File sessiaDir(Context context, String sid) {
    r_2.e(context, "context");
    r_2.e(sid, "sid");
    File file = new File(korenSessiy(context), sid);
    if (!file.exists()) {
      file.mkdirs();
    }
    return file;
  }

  /**
   * Counts only files directly inside dir; subdirectories add nothing. Returns 0 for a missing
   * path or a non-directory.
   */
  public final long razmerKataloga(File dir) {
    r_2.e(dir, "dir");
    if (!dir.exists() || !dir.isDirectory()) {
      return 0L;
    }
    long s = 0L;
    File[] listFiles = dir.listFiles();
    if (listFiles != null) {
      for (File file : listFiles) {
        if (file.isFile()) {
          s += file.length();
        }
      }
    }
    return s;
  }

  private final long indexSegmenta(File file) {
    Long r = m4.r_2.r(m4.r_2.y0(m4.r_2.x0(file.getName(), "seg_"), ".mp4"));
    // A name that yields no number maps to Long.MAX_VALUE, so it sorts after every numbered
    // segment.
    return r != null ? r.longValue() : Long.MAX_VALUE;
  }

  /**
   * A null path gives the empty list. A plain file path is returned as is, without the segment
   * name test.
   */
  public final List perechislitSegmenty(String str) {
    List l = q_2.l();
    if (str == null || m4.r_2.g0(str)) {
      return l;
    }
    File file = new File(str);
    if (file.isFile()) {
      return q_2.e(file);
    }
    if (!file.isDirectory()) {
      return l;
    }
    // Empty segment files are left out.
    List result = new ArrayList();
    for (Object segment : perechislitSegmentyV(file)) {
      if (((File) segment).length() > 0L) {
        result.add(segment);
      }
    }
    return result;
  }

  /**
   * Only regular files are considered; subdirectories are skipped.
   */
  public final List perechislitSegmentyV(File file) {
    r_2.e(file, "dir");
    if (!file.exists() || !file.isDirectory()) {
      return q_2.l();
    }
    File[] listFiles = file.listFiles();
    if (listFiles == null) {
      return q_2.l();
    }
    Collection arrayList = new ArrayList();
    for (File it : listFiles) {
      if (it.isFile() && m4.r_2.L(it.getName(), "seg_", false, 2, null) && m4.r_2.y(it.getName(), ".mp4", false, 2, null)) {
        arrayList.add(it);
      }
    }
    // Ordered by segment number, then by file name.
    List result = q_2.h0((List) arrayList, a_2.b(element -> INSTANCE.indexSegmenta((File) element), element -> ((File) element).getName()));
    return result == null ? q_2.l() : result;
  }

  // Orders files newest first by modification time.
  public static final class NewestFirst implements Comparator {
    @Override
    public final int compare(Object t, Object t2) {
      // Arguments are swapped to give descending order.
      return a_2.d(((File) t2).lastModified(), ((File) t).lastModified());
    }
  }

  /**
   * Exceptions are logged and never reach the caller.
   */
  public final void ochistitStarye(Context context) {
    r_2.e(context, "context");
    try {
      File[] listFiles = korenSessiy(context).listFiles();
      if (listFiles == null) {
        return;
      }
      Collection arrayList = new ArrayList();
      for (File file : listFiles) {
        if (file.isDirectory()) {
          arrayList.add(file);
        }
      }
      List newestFirst = q_2.h0((List) arrayList, new NewestFirst());
      Set putiNeudavshihsya;
      try {
        // Cleanup stops here when history cannot be read, so no directory is deleted without the
        // set of paths to keep.
        putiNeudavshihsya = AsrHistoryStore.Companion.putiNeudavshihsya(new AsrHistoryStore(context).listRecords(), 10, element -> ((AsrHistoryStore.AsrHistoryRecord) element).getVideoFilePath());
      } catch (Throwable th) {
        Log.e("VideoSessionManager", "Cleanup skipped: history unreadable", th);
        return;
      }
      // 524288000 bytes is 500 × 1024 × 1024, that is 500 MiB.
      for (File file2 : (List<File>) VideoRetentionPolicy.INSTANCE.selectForDeletion(newestFirst, putiNeudavshihsya, 10, 524288000L, element -> INSTANCE.razmerKataloga((File) element))) {
        i_2.k(file2);
        file2.getName();
      }
    } catch (Throwable th2) {
      Log.e("VideoSessionManager", "Cleanup failed", th2);
    }
  }

  /**
   * Returns false for null input, on any exception, and for directories not directly under
   * "video_sessions".
   */
  public final boolean udalitPuty(String str) {
    if (str == null || m4.r_2.g0(str)) {
      return false;
    }
    try {
      File file = new File(str);
      if (file.isFile()) {
        return file.delete();
      }
      if (file.isDirectory()) {
        File parentFile = file.getParentFile();
        if (r_2.a(parentFile != null ? parentFile.getName() : null, "video_sessions")) {
          return i_2.k(file);
        }
      }
      // A path that is neither file nor directory counts as already deleted and returns true.
      if (!file.isDirectory()) {
        return true;
      }
      Log.w("VideoSessionManager", "delete: refusing non-session directory " + str);
      return false;
    } catch (Throwable th) {
      return false;
    }
  }
}
