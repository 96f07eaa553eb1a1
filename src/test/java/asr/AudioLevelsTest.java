package asr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AudioLevelsTest {
    private static byte[] pcm(int... samples) {
        byte[] b = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            // Each sample is signed 16-bit little-endian.
            b[2 * i] = (byte) samples[i];
            b[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return b;
    }

    @Test
    public void levelIsTheClampedRmsOfSigned16BitSamples() {
        // An RMS of 1500 gives 0.5, and full scale clamps to 1. A lone byte holds no sample, so it
        // gives 0.
        assertEquals(0.5f, AudioLevels.level(pcm(1500, -1500)), 1e-6);
        assertEquals(1f, AudioLevels.level(pcm(32767, -32768)), 0f);
        assertEquals(0f, AudioLevels.level(new byte[] {5}), 0f);
        AudioStats stats = AudioLevels.analyze(pcm(-40, 10, 31), 6, 30);
        // The peak is 40 (the absolute value of -40). The sum of squares is 1600 + 100 + 961 =
        // 2661, over 3 samples.
        assertEquals(new AudioStats(40, 1600 + 100 + 961, 2, 3), stats);
    }
}
