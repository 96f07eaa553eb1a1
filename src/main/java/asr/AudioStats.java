package asr;

/** What AudioLevels.analyze found in a PCM chunk: peak, sum of squares, loud samples, samples. */
public record AudioStats(int max, long sumSquares, int highCount, int count) {
}
