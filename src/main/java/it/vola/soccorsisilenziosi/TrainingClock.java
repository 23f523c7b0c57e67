/*
 * Computes reminder times: the next one falls INTERVAL (15 days in ms) after the later of
 * completion and the last reminder, and is due only once completion is set.
 */
package it.vola.soccorsisilenziosi;

/** Pure recurring clock for voice-training reminders. */
public final class TrainingClock {
    public static final long INTERVAL = 15L * 24 * 3_600_000L;

    public static long next(long completedAt, long lastReminder) {
        return Math.max(completedAt, lastReminder) + INTERVAL;
    }

    public static boolean due(long completedAt, long lastReminder, long now) {
        return completedAt > 0 && now >= next(completedAt, lastReminder);
    }
}
