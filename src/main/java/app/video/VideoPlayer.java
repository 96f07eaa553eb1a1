/*
 * Turns a recording session into one playable file. prepare lists the session's segments and
 * returns a lone segment in place. Several segments are joined through a pluggable concat function
 * into an MP4 in a video_play cache subfolder, written as a .part file and renamed on success; if
 * joining fails, prepare falls back to the first segment. The default joiner,
 * concatWithoutReencoding, requires each segment to match the first in track formats. It then
 * copies compressed samples into a MediaMuxer, shifting timestamps so the segments play back to
 * back.
 */
package app.video;

import kotlin.io.FilesKt;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.text.StringsKt;

public final class VideoPlayer {
  public static final VideoPlayer INSTANCE = new VideoPlayer();

  private VideoPlayer() {
  }

  /**
   * Result of prepare: the file to play, the session's segment count, and whether the file covers
   * them all. Equality and hash use all three fields.
   */
  public static final class PreparedVideo {
    private final File file;
    private final int segmentCount;
    /**
     * False only on the fallback path, where file is the first of several segments.
     */
    private final boolean complete;

    public PreparedVideo(File file, int segmentCount, boolean complete) {
      Intrinsics.checkNotNullParameter(file, "file");
      this.file = file;
      this.segmentCount = segmentCount;
      this.complete = complete;
    }

    public final boolean isComplete() {
      return this.complete;
    }

    public final File getFile() {
      return this.file;
    }

    public final int getSegmentCount() {
      return this.segmentCount;
    }

    public boolean equals(Object other) {
      if (this == other) {
        return true;
      }
      if (!(other instanceof PreparedVideo)) {
        return false;
      }
      PreparedVideo preparedVideo = (PreparedVideo) other;
      if (!Intrinsics.areEqual(this.file, preparedVideo.file)) {
        return false;
      }
      if (this.segmentCount != preparedVideo.segmentCount) {
        return false;
      }
      return this.complete == preparedVideo.complete;
    }

    public int hashCode() {
      return (((this.file.hashCode() * 31) + Integer.hashCode(this.segmentCount)) * 31) + Boolean.hashCode(this.complete);
    }

    public String toString() {
      File file = this.file;
      int i = this.segmentCount;
      // The printed labels are not the field names: the second value is segmentCount and the third
      // is complete.
      return "Otkrytie(file=" + file + ", segmentov=" + i + ", celikom=" + this.complete + ")";
    }
  }

  /**
   * Bit value 4 in i means concat was omitted, and a reference to concatWithoutReencoding on the
   * same instance is used instead; obj is ignored.
   */
  public static PreparedVideo prepareDefault(VideoPlayer videoPlayer, String str, File file, Function2 concat, int i, Object obj) {
    // Function reference to concatWithoutReencoding, used when no concat function is given.
    final class ConcatReference extends FunctionReferenceImpl implements Function2 {
      ConcatReference(Object receiver) {
        super(2, receiver, VideoPlayer.class, "concatWithoutReencoding",
            "concatWithoutReencoding(Ljava/util/List;Ljava/io/File;)Z", 0);
      }

      @Override
      public Object invoke(Object p0, Object p1) {
        return concatSegments((List) p0, (File) p1);
      }

      public final Boolean concatSegments(List p0, File p1) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        Intrinsics.checkNotNullParameter(p1, "p1");
        return ((VideoPlayer) receiver).concatWithoutReencoding(p0, p1);
      }
    }
    if ((i & 4) != 0) {
      concat = new ConcatReference(videoPlayer);
    }
    return videoPlayer.prepare(str, file, concat);
  }

  public final PreparedVideo prepare(String sessionDir, File cacheDir, Function2 concat) {
    Intrinsics.checkNotNullParameter(cacheDir, "cacheDir");
    Intrinsics.checkNotNullParameter(concat, "concat");
    // Empty for a null or blank path, one element when the path is a file, otherwise the folder's
    // non-empty seg_*.mp4 files in segment-number order.
    List segments = VideoSessionManager.INSTANCE.listSegments(sessionDir);
    if (segments.isEmpty()) {
      // With nothing to play the result is null, so callers must check before use.
      return null;
    }
    if (segments.size() == 1) {
      File onlySegment = (File) segments.get(0);
      // A single segment is used where it is, with no copy and no cache folder.
      return new PreparedVideo(onlySegment, 1, true);
    }
    File playerDir = new File(cacheDir, "video_play");
    // Clearing the folder removes leftovers from an earlier call, including its joined file, so a
    // PreparedVideo from an earlier multi-segment call may then point to a deleted file.
    FilesKt.deleteRecursively(playerDir);
    playerDir.mkdirs();
    // segments is non-empty here, which listSegments allows only for a non-null path.
    Intrinsics.checkNotNull(sessionDir);
    // Output is named after the session folder: /files/video_sessions/abc gives abc.mp4, and a
    // path such as / with an empty name gives session.mp4.
    String name = new File(sessionDir).getName();
    if (StringsKt.isBlank(name)) {
      name = "session";
    }
    String str = name + ".mp4";
    File output = new File(playerDir, str);
    File part = new File(playerDir, str + ".part");
    try {
      // Success needs concat to return true, the part file to be non-empty, and the rename to
      // work; failing any of these falls through to the fallback.
      if (((Boolean) concat.invoke(segments, part)).booleanValue() && part.length() > 0) {
        if (part.renameTo(output)) {
          return new PreparedVideo(output, segments.size(), true);
        }
      }
    } catch (Throwable th) {
      // An exception from concat, including one rethrown by concatWithoutReencoding, is logged and
      // also leads to the fallback.
      Log.e("VideoSessionPlayback", "concat failed for " + sessionDir, th);
    }
    // Concatenation failed: fall back to the first segment.
    FilesKt.deleteRecursively(playerDir);
    // The cleanup above removes any partial output. The full segment count with complete false
    // tells the caller only part of the session is shown.
    File firstSegment = (File) segments.get(0);
    return new PreparedVideo(firstSegment, segments.size(), false);
  }

  /**
   * Classifies a track by its mime prefix, case-sensitively: video/avc gives video,
   * audio/mp4a-latm gives audio, and any other or missing mime type gives null, so the track is
   * ignored.
   */
  private final String trackType(MediaFormat mediaFormat) {
    String mime = mediaFormat.getString("mime");
    if (mime == null) {
      return null;
    }
    if (StringsKt.startsWith(mime, "video/", false)) {
      return "video";
    }
    if (StringsKt.startsWith(mime, "audio/", false)) {
      return "audio";
    }
    return null;
  }

  /**
   * Collects the first video and first audio track formats in track order. It returns null if the
   * file can't be read, or an empty map if the file has neither kind.
   */
  private final Map extractFormats(File file) {
    MediaExtractor extractor = new MediaExtractor();
    try {
      extractor.setDataSource(file.getAbsolutePath());
      Map formatMap = new LinkedHashMap();
      int track_count = extractor.getTrackCount(); 
      for (int i = 0; i < track_count; i++) {
        MediaFormat trackFormat = extractor.getTrackFormat(i);
        Intrinsics.checkNotNullExpressionValue(trackFormat, "getTrackFormat(...)");
        String trackType = trackType(trackFormat);
        // Keeping only the first track of each kind matches the track selection made later while
        // muxing.
        if (trackType != null && !formatMap.containsKey(trackType)) {
          formatMap.put(trackType, trackFormat);
        }
      }
      return formatMap;
    } catch (Throwable th) {
      Log.w("VideoSessionPlayback", "unreadable segment " + file.getName(), th);
      return null;
    } finally {
      extractor.release();
    }
  }

  /**
   * Segments match when they have the same track kinds and, per kind, the same mime type plus
   * width and height for video or sample rate and channel count for audio; other keys may differ.
   */
  private final boolean sameFormats(Map map, Map map2) {
    if (!Intrinsics.areEqual(map.keySet(), map2.keySet())) {
      return false;
    }
    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
      String str = (String) entry.getKey();
      MediaFormat mediaFormat = (MediaFormat) entry.getValue();
      // Cannot miss, since the two key sets were just found equal.
      MediaFormat mediaFormat2 = (MediaFormat) MapsKt.getValue(map2, str);
      if (!Intrinsics.areEqual(mediaFormat.getString("mime"), mediaFormat2.getString("mime"))) {
        return false;
      }
      if (Intrinsics.areEqual(str, "video")) {
        // getInteger throws if a key is absent; the exception leaves concatWithoutReencoding, and
        // prepare catches it.
        if (mediaFormat.getInteger("width") != mediaFormat2.getInteger("width")) {
          return false;
        }
        if (mediaFormat.getInteger("height") != mediaFormat2.getInteger("height")) {
          return false;
        }
      } else {
        if (mediaFormat.getInteger("sample-rate") != mediaFormat2.getInteger("sample-rate")) {
          return false;
        }
        if (mediaFormat.getInteger("channel-count") != mediaFormat2.getInteger("channel-count")) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Returns false for no segments, an unreadable or mismatched segment, or a muxing error, and
   * true once the muxer has stopped. Errors raised before muxing, such as from creating the muxer,
   * are rethrown.
   */
  public final boolean concatWithoutReencoding(List segments, File output) {
    try {
      Intrinsics.checkNotNullParameter(segments, "segments");
      Intrinsics.checkNotNullParameter(output, "output");
      if (segments.isEmpty()) {
        return false;
      }
      // The first segment's formats define the muxer's tracks and are the reference every later
      // segment must match.
      Map formats = extractFormats((File) segments.get(0));
      if (formats == null) {
        return false;
      }
      if (formats.isEmpty()) {
        return false;
      }
      // Every later segment is checked before the muxer exists, so a mismatch writes no output.
      for (File file : (List<File>) CollectionsKt.drop(segments, 1)) {
        Map segmentFormats = extractFormats(file);
        if (segmentFormats == null) {
          return false;
        }
        if (!sameFormats(formats, segmentFormats)) {
          Log.w("VideoSessionPlayback", "segment " + file.getName() + " differs in format \u2014 no concat");
          return false;
        }
      }
      MediaMuxer muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      try {
        HashMap hashMap = new HashMap();
        for (Map.Entry entry : (Set<Map.Entry>) formats.entrySet()) {
          // Maps each kind to the muxer track index returned by addTrack, in the first segment's
          // track order.
          hashMap.put(entry.getKey(), Integer.valueOf(muxer.addTrack((MediaFormat) entry.getValue())));
        }
        MediaFormat mediaFormat = (MediaFormat) formats.get("video");
        // Rotation comes from the first segment's video track only, and must be set before start.
        if (mediaFormat != null && mediaFormat.containsKey("rotation-degrees")) {
          muxer.setOrientationHint(mediaFormat.getInteger("rotation-degrees"));
        }
        muxer.start();
        Iterator it = formats.values().iterator();
        // formats was checked non-empty above, so this throw is not reached.
        if (!it.hasNext()) {
          throw new NoSuchElementException();
        }
        MediaFormat mediaFormat2 = (MediaFormat) it.next();
        // The buffer must hold the largest sample, so it takes the largest max-input-size across
        // tracks, counting a missing key as 0.
        int integer = mediaFormat2.containsKey("max-input-size") ? mediaFormat2.getInteger("max-input-size") : 0;
        while (it.hasNext()) {
          MediaFormat mediaFormat3 = (MediaFormat) it.next();
          int integer2 = mediaFormat3.containsKey("max-input-size") ? mediaFormat3.getInteger("max-input-size") : 0;
          if (integer < integer2) {
            integer = integer2;
          }
        }
        // Sizes 65536 and 1048576 still give a 2097152-byte buffer; only a larger value, such as
        // 3000000, is used as is. One buffer and one BufferInfo are reused for every sample.
        ByteBuffer allocateDirect = ByteBuffer.allocateDirect(RangesKt.coerceAtLeast(integer, 2097152));
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Offset, in microseconds, where the current segment starts in the output.
        long j = 0;
        for (File file2 : (List<File>) segments) {
          MediaExtractor extractor = new MediaExtractor();
          try {
            extractor.setDataSource(file2.getAbsolutePath());
            // Maps this segment's extractor track index to the muxer track of the same kind.
            HashMap hashMap2 = new HashMap();
            int trackCount = extractor.getTrackCount(); 
            for (int i = 0; i < trackCount; i++) {
              MediaFormat trackFormat = extractor.getTrackFormat(i);
              Intrinsics.checkNotNullExpressionValue(trackFormat, "getTrackFormat(...)");
              String trackType = trackType(trackFormat);
              if (trackType != null) {
                Object theItem = hashMap.get(trackType);
                // Each muxer track is claimed by one extractor track per segment, so a second
                // audio track stays unselected.
                if (theItem != null && !hashMap2.containsValue(theItem)) {
                  extractor.selectTrack(i);
                  hashMap2.put(Integer.valueOf(i), theItem);
                }
              }
            }
            // j2 holds the segment's first sample time across its selected tracks (-1 until seen);
            // j3 holds the largest time relative to j2.
            long j2 = -1;
            long j3 = 0;
            while (true) {
              // A negative size marks the end of the segment's samples.
              bufferInfo.size = extractor.readSampleData(allocateDirect, 0);
              if (bufferInfo.size < 0) {
                break;
              }
              Object theItem2 = hashMap2.get(Integer.valueOf(extractor.getSampleTrackIndex()));
              if (theItem2 != null) {
                long sampleTime = extractor.getSampleTime();
                if (j2 < 0) {
                  j2 = sampleTime;
                }
                // Times are made relative to the segment's first sample and clamped at 0: samples
                // at 1000000 and 1033333 are written at j and j + 33333.
                long max = RangesKt.coerceAtLeast(sampleTime - j2, 0L);
                bufferInfo.offset = 0;
                bufferInfo.presentationTimeUs = j + max;
                // Only the sync flag carries over, as the key-frame flag; other sample flags are
                // dropped.
                bufferInfo.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                muxer.writeSampleData(((Number) theItem2).intValue(), allocateDirect, bufferInfo);
                // j3 ends as the segment's last relative time: 4966667 makes the next segment
                // start 5000000 microseconds later.
                if (max > j3) {
                  j3 = max;
                }
              }
              extractor.advance();
            }
            // The next segment starts about one frame (1/30 s) after this one ends.
            j += j3 + 33333;
          } finally {
            // Released even when reading the segment throws.
            extractor.release();
          }
        }
        muxer.stop();
      } catch (Throwable th) {
        try {
          // Any muxing error is logged and gives false; the muxer is still released, and prepare
          // then deletes the partial file.
          Log.e("VideoSessionPlayback", "remux failed", th);
          return false;
        } finally {
          try {
            muxer.release();
          } catch (Throwable th2) {
          }
        }
      }
      // Reached only after stop succeeded; release errors are ignored so they cannot undo the
      // result.
      try {
        muxer.release();
      } catch (Throwable th) {
      }
      return true;
    } catch (Throwable undeclared) {
      throw sneakyThrow(undeclared);
    }
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as an unchecked type at the call site, so the compiler accepts the throw and
    // the original Throwable propagates unwrapped.
    throw (T) thrown;
  }
}
