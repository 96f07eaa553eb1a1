/*
 * Manages recorded sessions on disk. Each session is a folder named by its id under a
 * video_sessions root in the app's external files directory, or in internal storage when external
 * is unavailable, and holds seg_<n>.mp4 segments. Listing sorts segments numerically for
 * VideoPlayer.prepare. cleanupOldSessions hands the folders, newest first, to VideoRetentionPolicy
 * and deletes what it selects. deletePath removes one file or session folder.
 */
package app.video;

import kotlin.io.FilesKt;

import android.content.Context;
import android.util.Log;

import com.braritec.asrkb.store.AsrHistoryStore;
import com.braritec.asrkb.store.VideoRetentionPolicy;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

import kotlin.comparisons.ComparisonsKt;

import kotlin.text.StringsKt;

public final class VideoSessionManager {
  public static final VideoSessionManager INSTANCE = new VideoSessionManager();

  private VideoSessionManager() {
  }

  private final File sessionsRoot(Context context) {
    File externalFilesDir = context.getExternalFilesDir(null);
    if (externalFilesDir == null) {
      externalFilesDir = context.getFilesDir();
    }
    // The root and each session folder are created on demand, so a path is returned even before
    // anything is recorded.
    File dir = new File(externalFilesDir, "video_sessions");
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }

  public final File sessionDir(Context context, String sid) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(sid, "sid");
    // sid becomes a direct child of the root: abc gives <root>/abc.
    File file = new File(sessionsRoot(context), sid);
    if (!file.exists()) {
      file.mkdirs();
    }
    return file;
  }

  /**
   * Sums the lengths of direct files only; subfolders add nothing, and a missing path or a plain
   * file gives 0.
   */
  public final long dirSize(File dir) {
    Intrinsics.checkNotNullParameter(dir, "dir");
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

  private final long segmentNumber(File file) {
    // seg_12.mp4 gives 12; a non-numeric middle, as in seg_a.mp4, gives Long.MAX_VALUE, which
    // sorts after every numbered segment.
    Long r = StringsKt.toLongOrNull(StringsKt.removeSuffix(StringsKt.removePrefix(file.getName(), "seg_"), ".mp4"));
    return r != null ? r.longValue() : Long.MAX_VALUE;
  }

  public final List listSegments(String str) {
    List l = CollectionsKt.emptyList();
    if (str == null || StringsKt.isBlank(str)) {
      return l;
    }
    File file = new File(str);
    // A file path is returned as a one-element list whatever its name or size; only folder
    // contents are filtered.
    if (file.isFile()) {
      return CollectionsKt.listOf(file);
    }
    if (!file.isDirectory()) {
      return l;
    }
    // Empty segment files are left out.
    List result = new ArrayList();
    // listSegmentsIn already sorts, and dropping zero-byte files keeps that order.
    for (Object segment : listSegmentsIn(file)) {
      if (((File) segment).length() > 0L) {
        result.add(segment);
      }
    }
    return result;
  }

  /**
   * Unlike listSegments, this keeps zero-byte files. Names must start with seg_ and end with .mp4,
   * case-sensitively.
   */
  public final List listSegmentsIn(File file) {
    Intrinsics.checkNotNullParameter(file, "dir");
    if (!file.exists() || !file.isDirectory()) {
      return CollectionsKt.emptyList();
    }
    File[] listFiles = file.listFiles();
    if (listFiles == null) {
      return CollectionsKt.emptyList();
    }
    // seg_2.mp4 comes before seg_10.mp4 even though it sorts after it by name; seg_02.mp4 and
    // seg_2.mp4 share number 2, so name order puts seg_02.mp4 first.
    Collection arrayList = new ArrayList();
    for (File it : listFiles) {
      if (it.isFile() && StringsKt.startsWith(it.getName(), "seg_", false) && StringsKt.endsWith(it.getName(), ".mp4", false)) {
        arrayList.add(it);
      }
    }
    // Ordered by segment number, then by file name.
    List result = CollectionsKt.sortedWith((List) arrayList, ComparisonsKt.compareBy(element -> INSTANCE.segmentNumber((File) element), element -> ((File) element).getName()));
    return result == null ? CollectionsKt.emptyList() : result;
  }

  // Orders files newest first by modification time.
  public static final class NewestFirst implements Comparator {
    @Override
    public final int compare(Object t, Object t2) {
      // Swapped arguments sort by lastModified descending; equal times compare as 0, and the
      // stable sort keeps their listing order.
      return ComparisonsKt.compareValues(((File) t2).lastModified(), ((File) t).lastModified());
    }
  }

  public final void cleanupOldSessions(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    try {
      File[] listFiles = sessionsRoot(context).listFiles();
      if (listFiles == null) {
        return;
      }
      Collection arrayList = new ArrayList();
      // Only subfolders of the root are passed on; loose files there are left alone.
      for (File file : listFiles) {
        if (file.isDirectory()) {
          arrayList.add(file);
        }
      }
      List newestFirst = CollectionsKt.sortedWith((List) arrayList, new NewestFirst());
      Set failedPaths;
      try {
        // If the history cannot be read, the method returns before deleting any folder.
        failedPaths = AsrHistoryStore.Companion.failedRecordPaths(new AsrHistoryStore(context).listAll(), 10, element -> ((AsrHistoryStore.AsrHistoryRecord) element).getFolderPath());
      } catch (Throwable th) {
        Log.e("VideoSessionManager", "Cleanup skipped: history unreadable", th);
        return;
      }
      // 524288000 equals 500 × 1048576 bytes. dirSize supplies each folder's size, so files in
      // nested folders are not counted.
      for (File file2 : (List<File>) VideoRetentionPolicy.INSTANCE.selectForDeletion(newestFirst, failedPaths, 10, 524288000L, element -> INSTANCE.dirSize((File) element))) {
        FilesKt.deleteRecursively(file2);
        file2.getName();
      }
    } catch (Throwable th2) {
      // Any other failure ends the pass; folders already deleted stay deleted.
      Log.e("VideoSessionManager", "Cleanup failed", th2);
    }
  }

  public final boolean deletePath(String str) {
    // A null or blank path gives false.
    if (str == null || StringsKt.isBlank(str)) {
      return false;
    }
    try {
      File file = new File(str);
      // A file is deleted wherever it lives.
      if (file.isFile()) {
        return file.delete();
      }
      if (file.isDirectory()) {
        File parentFile = file.getParentFile();
        // A folder is deleted only when its parent is named video_sessions: /x/video_sessions/abc
        // is removed, but /x/other/abc is refused.
        if (Intrinsics.areEqual(parentFile != null ? parentFile.getName() : null, "video_sessions")) {
          return FilesKt.deleteRecursively(file);
        }
      }
      // A path that is neither file nor folder, such as one already gone, counts as success.
      if (!file.isDirectory()) {
        return true;
      }
      Log.w("VideoSessionManager", "delete: refusing non-session directory " + str);
      return false;
    } catch (Throwable th) {
      // Any exception, a SecurityException for example, gives false.
      return false;
    }
  }
}
