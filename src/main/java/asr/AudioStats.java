package asr;

/** Figures of a 16-bit PCM chunk (AudioLevels.analyze): peak, sum of squares, loud samples, samples. */
public record AudioStats(int max, long sumSquares, int highCount, int count) {
}
