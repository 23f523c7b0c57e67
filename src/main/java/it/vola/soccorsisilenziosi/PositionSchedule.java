package it.vola.soccorsisilenziosi;

/** Pure scheduler for a request generation whose replies can arrive out of order. */
public final class PositionSchedule {
    public static final long INTERVAL = 30_000L;
    private boolean active = false;
    private boolean firstFixSent = false;
    private long id = 0;
    private long nextDue = 0;

    /**
     * Idempotent while active: it returns the current generation. A new generation gets the next
     * id, and its first slot is due immediately.
     */
    public synchronized long start(long now) {
        if (active) return id;
        active = true;
        firstFixSent = false;
        nextDue = now;
        return ++id;
    }

    public synchronized long startAfterInitialMessage(long now, boolean hasFix) {
        if (active) return id;
        long request = start(now);
        // The initial message uses up the first slot of the new generation.
        take(request, now, hasFix);
        return request;
    }

    public synchronized boolean active() {
        return active;
    }

    public synchronized boolean current(long request) {
        return active && request == id;
    }

    public synchronized long id() {
        return id;
    }

    /** Accept only a current reply that represents a due 30-second slot. */
    public synchronized boolean take(long request, long now, boolean hasFix) {
        // Example: start at 0, then take at 0 without a fix sets nextDue to 30000. A first fix at
        // 5000 is still accepted and moves nextDue to 35000. A reply at 34999 is rejected; one at
        // 35000 is accepted.
        if (!current(request) || (now < nextDue && !(hasFix && !firstFixSent))) return false;
        // The first fix is accepted even before its slot is due; then ordinary 30-second slots apply.
        if (hasFix) firstFixSent = true;
        nextDue = now + INTERVAL;
        return true;
    }

    public synchronized long delay(long now) {
        return active ? Math.max(0, nextDue - now) : INTERVAL;
    }

    public synchronized void stop() {
        active = false;
        // Bumping the id makes replies from the stopped generation fail current(), even after a
        // restart.
        ++id;
    }
}
