package com.braritec.asrkb.ime

import android.os.Binder
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.window.WindowContextController
import android.window.WindowProviderService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.android.controller.ServiceController
import java.time.Duration

/** Test harness: the keyboard bound to a field as the framework binds it, and waiting on real threads. */
object KeyboardHarness {

    /** Creates the keyboard, attaches its window, starts input on [field] and shows it. */
    fun bind(field: EditText): ServiceController<AsrKeyboardService> {
        // Only create() runs. Binding is done by hand below in the framework's order.
        val controller = Robolectric.buildService(AsrKeyboardService::class.java).create()
        val service = controller.get()
        (WindowProviderService::class.java.getDeclaredField("mController")
            .apply { isAccessible = true }.get(service) as WindowContextController).mAttachedToDisplayArea = 1
        val im = service.onCreateInputMethodInterface() as InputMethod
        im.attachToken(Binder())
        val ei = EditorInfo()
        im.startInput(field.onCreateInputConnection(ei), ei)
        im.showSoftInputWithToken(InputMethod.SHOW_EXPLICIT, null, Binder(), null)
        // Runs what show posted so the window's views exist when the caller reads them.
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    /** Runs the main looper (its clock 50 ms a turn) until [done], for work on other threads. */
    fun waitUntil(what: String, done: () -> Boolean) {
        // The deadline is wall-clock time, not looper time, because the awaited work runs on real
        // threads.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Each turn advances the looper clock 50 ms so timed posts come due. The sleep gives
            // the other threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }
}

/** [ms] ms of 16 kHz 16-bit PCM: a square wave, so its level is the amplitude. */
internal fun squareWave(ms: Int, amplitude: Int) = ByteArray(ms * 32).also { pcm ->
    for (i in 0 until ms * 16) {
        val s = if (i % 2 == 0) amplitude else -amplitude
        // Little-endian: low byte first, then the high byte. Amplitudes above 32767 wrap around.
        pcm[2 * i] = s.toByte(); pcm[2 * i + 1] = (s shr 8).toByte()
    }
}

/** Hands out what [speak] queued (a square wave, so its level is the amplitude), then nothing. */
internal class Mic : ShadowAudioRecord.AudioRecordSource {
    private var data = ByteArray(0)
    private var pos = 0

    @Synchronized fun speak(ms: Int, amplitude: Int) {
        // Unread bytes are kept in front of the new audio, so queued speech is never dropped.
        data = data.copyOfRange(pos, data.size) + squareWave(ms, amplitude); pos = 0
    }

    /**
     * This is true before anything is spoken, too.
     */
    @Synchronized fun drained() = pos >= data.size

    @Synchronized override fun readInByteArray(buf: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
        // Returns 0 when nothing is queued and never waits, even when blocking is true.
        val n = minOf(size, data.size - pos)
        System.arraycopy(data, pos, buf, off, n); pos += n
        return n
    }
}
