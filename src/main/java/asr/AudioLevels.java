/*
 * Computes loudness from little-endian signed 16-bit PCM: analyze gathers peak, sum of squares,
 * above-threshold count and sample count, and level turns the RMS of those figures into a value
 * from 0 to 1.
 */
package asr;

import kotlin.ranges.RangesKt;

public abstract class AudioLevels {
    public static final float level(byte[] audioChunk) {
        if (audioChunk.length == 0) return 0.0f;
        AudioStats stats = analyze$default(audioChunk, audioChunk.length, 0, 4, null);
        if (stats.count() == 0) return 0.0f;
        double rms = Math.sqrt((double) stats.sumSquares() / stats.count());
        // Example: RMS 1500 gives 0.5; RMS 3000 or louder clamps to 1.
        return (float) RangesKt.coerceIn((rms / 3000.0), 0.0, 1.0);
    }

    public static final AudioStats analyze(byte[] buf, int length, int highThreshold) {
        int max = 0;
        long sumSquares = 0L;
        int highCount = 0;
        int count = 0;
        int offset = 0;
        // Reads whole samples only, so an odd trailing byte is skipped.
        while (offset + 1 < length) {
            int raw = (buf[offset] & 255) | ((buf[offset + 1] & 255) << 8);
            // Sign-extends the 16-bit value; even -32768 squared still fits an int.
            if (raw >= 32768) raw -= 65536;

            int amplitude = Math.abs(raw);
            if (amplitude > max) max = amplitude;
            sumSquares += (long) (raw * raw);

            if (amplitude > highThreshold) highCount++;
            count++;
            offset += 2;
        }
        return new AudioStats(max, sumSquares, highCount, count);
    }

    public static AudioStats analyze$default(byte[] buf, int length, int highThreshold, int mask, Object marker) {
        return analyze(buf, length, (mask & 4) != 0 ? 30 : highThreshold);
    }
}
