/*
 * Creates a MediaRecorder through its Context-taking constructor in one static call.
 */
package app.video;

import android.content.Context;
import android.media.MediaRecorder;

public abstract class RecorderFactory {
  public static MediaRecorder createRecorder(Context context) {
    return new MediaRecorder(context);
  }
}
