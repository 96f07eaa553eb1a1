package asr;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/** The dBFS diagnostics of a PCM chunk, and the retry counter. */
public class PcmStatsTest {
    private static byte[] pcm(int... samples) {
        byte[] out = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            out[2 * i] = (byte) samples[i];
            out[2 * i + 1] = (byte) (samples[i] >> 8);
        }
        return out;
    }

    @Test
    public void statsInDbfs() {
        // Every key starts with the given prefix.
        Map stats = PcmStats.INSTANCE.computeStats(pcm(16384, -16384, 0, 0, 0, 16384, -16384, -16384), "mic");
        assertEquals(8, stats.get("micSamples"));
        assertEquals(16384, stats.get("micPeak"));
        // 16384 is half of full scale: 20·log10(0.5) ≈ -6.0. The RMS is 16384·√(5/8), giving -8.1.
        // 3 zeros in 8 samples are 37.5%.
        assertEquals(-6.0, stats.get("micPeakDbfs"));
        assertEquals(-8.1, stats.get("micRmsDbfs"));
        assertEquals(37.5, stats.get("micZeroPct"));
        // Silence gives -999 instead of minus infinity. The default prefix is "pcm".
        assertEquals(-999.0, PcmStats.computeStats$default(PcmStats.INSTANCE, pcm(0, 0), null, 2, null).get("pcmRmsDbfs"));
        // Fewer than 2 bytes give only the zero sample count.
        assertEquals(Collections.singletonMap("pcmSamples", 0), PcmStats.INSTANCE.computeStats(new byte[] {7}, "pcm"));
    }

    @Test
    public void oneRetryPerFailureUpToTheLimit() {
        RetryCounter counter = new RetryCounter(0, 1, null);
        // A failure allows a retry only after a false call. Here that happens at most twice, and
        // attemptCount counts the allowed retries.
        assertEquals(false, counter.allowRetry(true));
        boolean[] got = new boolean[6];
        for (int i = 0; i < 3; i++) {
            got[2 * i] = counter.allowRetry(false);
            got[2 * i + 1] = counter.allowRetry(true);
        }
        assertEquals("[false, true, false, true, false, false]", java.util.Arrays.toString(got));
        assertEquals(2, counter.attemptCount());
    }
}
