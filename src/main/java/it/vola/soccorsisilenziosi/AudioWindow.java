/*
 * Holds the most recent 16-bit samples in a fixed ring buffer while counting every sample ever
 * appended, so callers address samples by absolute index. slice copies a range that is still held
 * as floats scaled by 1/32768, and quality is a separate static check on a float buffer.
 */
package it.vola.soccorsisilenziosi;

import java.util.Arrays;

public final class AudioWindow {
    private final short[] data;
    private long total = 0L;

    public AudioWindow(int size) {
        data = new short[size];
    }

    public void append(short[] source, int count) {
        for (int i = 0; i < count; i++) {
            // The oldest sample is overwritten once the buffer is full; count must not exceed
            // source.length.
            data[(int) (total++ % data.length)] = source[i];
        }
    }

    public void clear() {
        total = 0L;
        Arrays.fill(data, (short) 0);
    }

    public float[] slice(long fromSample, long toSample) {
        // With size 16000 and total 20000, the earliest sample still held is 4000, so a slice
        // starting at 3000 returns an empty array.
        long earliest = Math.max(0L, total - data.length);
        if (fromSample < earliest || toSample > total || fromSample >= toSample)
            return new float[0];
        float[] out = new float[(int) (toSample - fromSample)];
        for (int i = 0; i < out.length; i++) {
            out[i] = data[(int) ((fromSample + i) % data.length)] / 32768f;
        }
        return out;
    }

    public long total() {
        return total;
    }

    public static boolean quality(float[] samples) {
        if (samples.length < 8000)
            return false;
        double sum = 0;
        int clipped = 0;
        for (float sample : samples) {
            if (!Float.isFinite(sample))
                return false;
            sum += (double) sample * sample;
            if (Math.abs(sample) > 0.99)
                clipped++;
        }
        // Passes only with at least 8000 finite samples, an RMS above 0.008 and fewer than 10% of
        // samples above 0.99 in magnitude.
        return Math.sqrt(sum / samples.length) > 0.008 && clipped < samples.length * 0.1;
    }
}
