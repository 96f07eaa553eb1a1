/*
 * Casts any object to the audio manager's communication-device-changed listener type, throwing
 * ClassCastException otherwise.
 */
package asr;

public abstract class CommDeviceListenerCast {
    public static android.media.AudioManager.OnCommunicationDeviceChangedListener asCommDeviceListener(Object o) {
        return (android.media.AudioManager.OnCommunicationDeviceChangedListener) o;
    }
}
