/*
 * Learns the background noise level from per-frame RMS values. observe drops implausible frames
 * and stores the accepted RMS in a 50-slot ring. Once the ring is full it recomputes the baseline
 * on the first full window and then after every 10 accepted frames. The baseline moves toward the
 * tenth-lowest value, faster downward than upward, and stays within MIN_BASELINE and MAX_BASELINE.
 * learnedFrames counts the frames folded into updates, and the profile is ready after 50.
 */
package it.vola.soccorsisilenziosi;

import java.util.Arrays;

/**
 * Stima il rumore di fondo con un percentile basso su una finestra mobile.
 *
 * <p>Conta solo i frame accettati dal filtro di ingresso.
 */
public final class AmbientNoiseProfile {
    private static final int WINDOW = 50;
    private static final int UPDATE_EVERY = 10;
    public static final double MIN_BASELINE = 0.002;
    public static final double MAX_BASELINE = 0.04;
    public static final double DEFAULT_BASELINE = 0.008;

    private final double[] recent = new double[WINDOW];
    private int writeAt;
    private int filled;
    private int sinceUpdate;
    private boolean windowReady;
    private double baseline = DEFAULT_BASELINE;
    private long learnedFrames;

    public AmbientNoiseProfile() {
    }

    /**
     * A restored state is used only if the baseline is in range and at least one full window was
     * learned. Otherwise the defaults stay: 0.008 and zero frames.
     */
    public AmbientNoiseProfile(double baseline, long learnedFrames) {
        if (Double.isFinite(baseline)
                && baseline >= MIN_BASELINE && baseline <= MAX_BASELINE
                && learnedFrames >= WINDOW) {
            this.baseline = baseline;
            this.learnedFrames = learnedFrames;
        }
    }

    public synchronized boolean observe(double rms, double peak) {
        // Accepts only rms strictly between 1e-5 and 0.08, with peak at least rms and below 0.8;
        // anything else leaves the ring untouched.
        if (!Double.isFinite(rms) || !Double.isFinite(peak)
                || rms <= 1.0e-5 || rms >= 0.08
                || peak < rms || peak >= 0.8) {
            return false;
        }
        recent[writeAt] = rms;
        writeAt = (writeAt + 1) % WINDOW;
        if (filled < WINDOW) filled++;
        if (filled < WINDOW) return false;

        int processedFrames;
        // The first full window counts all 50 frames. Each later update counts only the 10 new
        // frames.
        if (!windowReady) {
            windowReady = true;
            sinceUpdate = 0;
            processedFrames = WINDOW;
        } else if (++sinceUpdate >= UPDATE_EVERY) {
            sinceUpdate = 0;
            processedFrames = UPDATE_EVERY;
        } else {
            return false;
        }

        double[] sorted = recent.clone();
        Arrays.sort(sorted);
        // Il decimo valore più basso della finestra: i rumori prolungati pesano poco.
        double median = Math.max(MIN_BASELINE, Math.min(MAX_BASELINE, sorted[9]));
        // Example: baseline 0.008 and window value 0.02 give 0.008 + 0.012 × 0.10 = 0.0092; window
        // value 0.002 gives 0.008 − 0.006 × 0.25 = 0.0065.
        double adaptation = median > baseline ? 0.10 : 0.25;
        baseline = Math.max(MIN_BASELINE, Math.min(MAX_BASELINE,
                baseline + (median - baseline) * adaptation));
        // Saturates at Long.MAX_VALUE instead of wrapping negative.
        learnedFrames = learnedFrames <= Long.MAX_VALUE - processedFrames
                ? learnedFrames + processedFrames : Long.MAX_VALUE;
        return true;
    }

    /** Scarta la finestra corrente senza perdere la baseline appresa. */
    public synchronized void clearWindow() {
        // The baseline and learnedFrames are kept. The next update again waits for 50 fresh
        // accepted frames.
        filled = 0;
        writeAt = 0;
        sinceUpdate = 0;
        windowReady = false;
    }

    public synchronized double baseline() {
        return baseline;
    }

    public synchronized long learnedFrames() {
        return learnedFrames;
    }

    public synchronized boolean ready() {
        return learnedFrames >= WINDOW;
    }

    public synchronized Snapshot snapshot() {
        return new Snapshot(baseline, learnedFrames);
    }

    /** Copia atomica di baseline e frame appresi. */
    public static final class Snapshot {
        private Snapshot(double baseline, long learnedFrames) {
            this.baseline = baseline;
            this.learnedFrames = learnedFrames;
        }

        public final double baseline;
        public final long learnedFrames;
    }
}
