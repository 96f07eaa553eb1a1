/*
 * Summarises signed 16-bit little-endian PCM as a map of sample count, peak, peak and RMS level in
 * dBFS, and percentage of zero samples, with each key starting with the given prefix.
 */
package asr;

import java.util.Map;

public final class PcmStats {
    public static final PcmStats INSTANCE = new PcmStats();

    private PcmStats() {
    }

    // dBFS rounded to one decimal; -999 for silence
    private final double toDbfs(double amplitude) {
        // Scaling by 200 and then dividing by 10 gives 20·log10 to one decimal. Example: amplitude
        // 16384 gives -6.0.
        return amplitude <= 0.0 ? -999.0 : Math.round(Math.log10(amplitude / 32768.0) * 200.0) / 10.0;
    }

    public static Map computeStats$default(PcmStats stats, byte[] pcm, String prefix, int mask, Object marker) {
        // The default prefix is pcm.
        return stats.computeStats(pcm, (mask & 2) != 0 ? "pcm" : prefix);
    }

    public final Map computeStats(byte[] pcm, String prefix) {
        int samples = pcm.length / 2;
        // Fewer than 2 bytes yields only the Samples entry, set to 0.
        if (samples <= 0) return kotlin.collections.MapsKt.mapOf(kotlin.TuplesKt.to(prefix + "Samples", 0));
        int peak = 0;
        double power = 0.0D;
        long zeros = 0L;
        for (int i = 0; i < samples; ++i) {
            int index = i * 2;
            // The high byte's sign carries into the shift while the low byte is masked; an odd
            // trailing byte is ignored.
            int sample = pcm[index + 1] << 8 | pcm[index] & 255;
            int magnitude = sample < 0 ? -sample : sample;
            if (magnitude > peak) {
                peak = magnitude;
            }
            if (sample == 0) {
                ++zeros;
            }
            power += (double) sample * (double) sample;
        }
        double rms = Math.sqrt(power / (double) samples);
        // Example: 25 zeros in 1000 samples gives a ZeroPct of 2.5.
        kotlin.Pair[] pairs = new kotlin.Pair[]{kotlin.TuplesKt.to(prefix + "Samples", samples), kotlin.TuplesKt.to(prefix + "Peak", peak), kotlin.TuplesKt.to(prefix + "PeakDbfs", toDbfs(peak)), kotlin.TuplesKt.to(prefix + "RmsDbfs", toDbfs(rms)), kotlin.TuplesKt.to(prefix + "ZeroPct", Math.round((double) zeros * 1000.0D / (double) samples) / 10.0D)};
        return kotlin.collections.MapsKt.mapOf(pairs);
    }
}
