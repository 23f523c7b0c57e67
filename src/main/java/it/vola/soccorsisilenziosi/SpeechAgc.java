package it.vola.soccorsisilenziosi;

/**
 * Automatic gain for the recognizer: a gain-adjusted copy of each frame, the source untouched.
 * The gain moves slowly towards the level that brings speech to the target peak and is kept
 * across frames; the sensitive setting allows more boost for soft speech.
 */
final class SpeechAgc {
    private static final float TARGET_PEAK = 20_000f;
    private static final int LIMIT = 26_000;
    private float gain = 1f;

    void process(short[] source, short[] output, int samples, boolean sensitive) {
        int peak = 0;
        for (int i = 0; i < samples; i++) peak = Math.max(peak, Math.abs(source[i]));
        float maxGain = sensitive ? 8f : 3f;
        // Near-silence is not boosted, so background hiss does not grow into noise.
        float wanted = peak < 200 ? 1f : Math.min(maxGain, Math.max(0.5f, TARGET_PEAK / peak));
        // Fall fast on loud frames, rise slowly on soft ones.
        gain += (wanted - gain) * (wanted < gain ? 0.5f : 0.1f);
        for (int i = 0; i < samples; i++) {
            int value = Math.round(source[i] * gain);
            output[i] = (short) Math.max(-LIMIT, Math.min(LIMIT, value));
        }
    }
}
