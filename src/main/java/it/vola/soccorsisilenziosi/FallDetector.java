/*
 * A state machine over accelerometer samples. In IDLE it waits for free fall (below 0.6 g for at
 * least 60 ms) followed within 800 ms by an impact of at least 2.5 g, or for a jolt of at least
 * 3.5 g within 500 ms of a fast gyro rotation. SETTLE then ignores samples for 2 s, and OBSERVE
 * splits samples into 1 s windows, counting those whose magnitude spread exceeds 1.2 m/s². feed
 * returns IMPACT when a fall begins, SUSPECT after 4 windows with little movement, RECOVERED when
 * movement resumes, and FALL after 30 windows; gyro must be fed alongside feed for the rotation
 * shortcut to work.
 */
package it.vola.soccorsisilenziosi;

/** Segmenta la caduta libera, l'impatto e il riposo misurato dall'accelerometro. */
final class FallDetector {
    enum Result { NONE, IMPACT, SUSPECT, RECOVERED, FALL }

    /**
     * Time units per millisecond, which makes timestamps nanoseconds; every duration below is
     * scaled by it.
     */
    static final long MS = 1_000_000L;
    static final long WINDOW = 1_000 * MS;
    static final long SETTLE = 2_000 * MS;
    static final int QUIET_CHECK_WINDOWS = 4;
    static final int OBSERVE_WINDOWS = 30;
    static final double G = 9.80665;
    static final double HARD_IMPACT_G = 3.5;
    static final double FREE_FALL_G = 0.60;
    static final long FREE_FALL_MIN = 60 * MS;
    static final double IMPACT_G = 2.5;
    static final long IMPACT_WINDOW = 800 * MS;
    static final double MOVING_STD = 1.20;
    static final int MOVING_TO_RECOVER = 4;
    static final double SPIN_RAD_S = 3.0;
    static final long SPIN_WINDOW = 500 * MS;

    private enum State { IDLE, AWAIT_IMPACT, SETTLE, OBSERVE }
    private State state = State.IDLE;
    private long freeStart = -1;
    private long impactDeadline, impactAt, windowStart;
    /**
     * The initial value is halved from Long.MIN_VALUE so that t - lastSpin cannot overflow.
     */
    private long lastSpin = Long.MIN_VALUE / 2;
    private int windows, moving;
    private int samples;
    private double sum, sumSq;
    private boolean suspected;

    /** -1 se le parole chiedono aiuto, 1 se dicono che va tutto bene, altrimenti 0. */
    static int reply(String text) { return reply(text, DangerCues.active()); }

    /**
     * Help cues are checked first, so text that contains both a help phrase and a fine phrase
     * returns -1; null returns 0.
     */
    static int reply(String text, DangerCues.Set cues) {
        if (text == null) return 0;
        for (String help : cues.fallHelp) {
            if (Detector.contains(text, help)) return -1;
        }
        for (String fine : cues.fine) {
            if (Detector.contains(text, fine)) return 1;
        }
        return 0;
    }

    boolean busy() { return state != State.IDLE; }
    boolean suspected() { return suspected; }
    void cancel() {
        state = State.IDLE; freeStart = -1; suspected = false; windows = 0; moving = 0;
        clearWindow();
    }

    /** Registra l'istante dell'ultima rotazione più rapida di SPIN_RAD_S. */
    void gyro(long t, double x, double y, double z) {
        if (Math.sqrt(x * x + y * y + z * z) > SPIN_RAD_S) lastSpin = t;
    }

    Result feed(long t, double ax, double ay, double az) {
        double mag = Math.sqrt(ax * ax + ay * ay + az * az);
        double g = mag / G;
        switch (state) {
            case IDLE -> {
                // A hard jolt just after a fast rotation counts as an impact without any free
                // fall.
                boolean droppedWithRotation = g >= HARD_IMPACT_G && t - lastSpin <= SPIN_WINDOW;
                if (droppedWithRotation) return impact(t);
                if (g < FREE_FALL_G) {
                    // Only the first low reading sets the start, so continued free fall keeps its
                    // original timestamp.
                    if (freeStart < 0) freeStart = t;
                    return Result.NONE;
                }
                // Example: readings stay low from t = 0 until a normal sample at 50 ms; that is
                // too short, so the start is cleared and nothing happens.
                boolean wasFreeFall = freeStart >= 0 && t - freeStart >= FREE_FALL_MIN;
                freeStart = -1;
                if (wasFreeFall) {
                    if (g >= IMPACT_G) return impact(t);
                    state = State.AWAIT_IMPACT;
                    impactDeadline = t + IMPACT_WINDOW;
                }
                return Result.NONE;
            }
            case AWAIT_IMPACT -> {
                if (g >= IMPACT_G) return impact(t);
                if (t > impactDeadline) {
                    state = State.IDLE;
                    // If the timeout sample is itself low, it starts a new free fall straight
                    // away.
                    freeStart = g < FREE_FALL_G ? t : -1;
                }
                return Result.NONE;
            }
            case SETTLE -> {
                if (t - impactAt >= SETTLE) {
                    state = State.OBSERVE;
                    windowStart = t; windows = 0; moving = 0; clearWindow();
                }
                return Result.NONE;
            }
            case OBSERVE -> {
                // The spread comes from running sums as sqrt(E[m²] - E[m]²), clamped at 0 against
                // rounding: magnitudes 8 and 12 give variance 104 - 100 = 4 and spread 2, which
                // counts as moving.
                sum += mag;
                sumSq += mag * mag;
                samples++;
                // A window closes on the first sample at least 1 s after windowStart, and that
                // sample is included in it.
                if (t - windowStart < WINDOW) return Result.NONE;
                double mean = sum / samples;
                double variance = sumSq / samples - mean * mean;
                if (Math.sqrt(Math.max(0, variance)) > MOVING_STD) moving++;
                windows++;
                clearWindow();
                windowStart = t;
                if (!suspected) {
                    if (moving >= 3) { cancel(); return Result.RECOVERED; }
                    if (windows >= QUIET_CHECK_WINDOWS) { suspected = true; return Result.SUSPECT; }
                    return Result.NONE;
                }
                // moving is cumulative since OBSERVE began and is not reset when SUSPECT is
                // reported.
                if (moving >= MOVING_TO_RECOVER) { cancel(); return Result.RECOVERED; }
                if (windows >= OBSERVE_WINDOWS) { cancel(); return Result.FALL; }
                return Result.NONE;
            }
        }
        return Result.NONE;
    }

    private Result impact(long t) {
        // Any impact restarts the sequence from SETTLE and drops an earlier suspicion.
        state = State.SETTLE; impactAt = t; freeStart = -1; suspected = false;
        windows = 0; moving = 0;
        return Result.IMPACT;
    }

    private void clearWindow() { sum = 0; sumSq = 0; samples = 0; }
}
