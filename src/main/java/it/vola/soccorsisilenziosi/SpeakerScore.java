/*
 * Scores how close two speaker embeddings are by cosine similarity, and averages several
 * embeddings into one profile.
 */
package it.vola.soccorsisilenziosi;

import java.util.List;

/** Comparison of speaker embeddings. */
final class SpeakerScore {
    /**
     * Minimum cosine for a match: a score of 0.82 or above matches.
     */
    static final float THRESHOLD = 0.82f;

    private SpeakerScore() {
    }

    /** Cosine similarity; 0 for a missing, zero or non-finite vector. */
    static float cosine(float[] a, float[] b) {
        if (a == null || b == null || a.length != b.length || a.length == 0) return 0f;
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += (double) a[i] * b[i];
            na += (double) a[i] * a[i];
            nb += (double) b[i] * b[i];
        }
        // A zero vector gives 0/0, which is NaN, so it scores 0.
        double result = dot / Math.sqrt(na * nb);
        return Double.isFinite(result) ? (float) result : 0f;
    }

    static float[] mean(List<float[]> samples) {
        // Needs at least one sample, each at least as long as the first; [1,0] and [0,1] average
        // to [0.5,0.5].
        float[] mean = new float[samples.get(0).length];
        for (float[] sample : samples)
            for (int i = 0; i < mean.length; i++) mean[i] += sample[i] / samples.size();
        return mean;
    }

    static boolean matches(float[] profile, float[] embedding) {
        return profile != null && cosine(profile, embedding) >= THRESHOLD;
    }
}
