/*
 * Reports whether an object implements the audio manager's communication-device-changed listener
 * interface.
 */
package asr;

public abstract class CommDeviceListenerCheck {
    public static boolean isCommDeviceListener(Object o) {
        return o instanceof android.media.AudioManager.OnCommunicationDeviceChangedListener;
    }
}
