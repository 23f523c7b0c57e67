/*
 * Hands out call targets one at a time, waiting for telecom to report each call as busy and then
 * idle before releasing the next. start copies the list and returns a generation token; poll,
 * failed and current check it, and start or cancel bump it so holders of an older token get
 * nothing. After a target is returned the sequence waits up to START_TIMEOUT for telecom to turn
 * busy, then for it to go idle, and failed lets the next poll move on at once.
 */
package it.vola.soccorsisilenziosi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Sequential, cancelable dialer that observes call state before advancing. */
public final class CallSequence {
    public static final long START_TIMEOUT = 30_000L;

    private enum Phase { IDLE, READY, WAITING, OBSERVED }

    private long generation;
    private long until;
    private int next;
    private List<RecipientPlan.Target> targets = Collections.emptyList();
    private Phase phase = Phase.IDLE;

    public synchronized long start(List<RecipientPlan.Target> ordered) {
        generation++;
        targets = new ArrayList<>(ordered);
        next = 0;
        until = 0L;
        phase = targets.isEmpty() ? Phase.IDLE : Phase.READY;
        return generation;
    }

    public synchronized void cancel() {
        generation++;
        targets = Collections.emptyList();
        next = 0;
        phase = Phase.IDLE;
        until = 0L;
    }

    public synchronized boolean current(long token) {
        return generation == token;
    }

    public synchronized boolean active() {
        return phase != Phase.IDLE;
    }

    /** Returns a target only when the caller should dial it now; otherwise null. */
    public synchronized RecipientPlan.Target poll(long token, long nowElapsed, boolean telecomBusy) {
        if (token != generation || phase == Phase.IDLE) return null;
        // Example: dialed at 5000, until is 35000; if telecom never reports busy, the poll at
        // 35000 or later moves on to the next target.
        if (phase == Phase.WAITING) {
            if (telecomBusy) phase = Phase.OBSERVED;
            else if (nowElapsed >= until) phase = Phase.READY;
            else return null;
        } else if (phase == Phase.OBSERVED) {
            if (telecomBusy) return null;
            phase = Phase.READY;
        }
        // Even in READY nothing is handed out while telecom is busy.
        if (telecomBusy) return null;
        // Running out of targets returns to IDLE, so active() turns false.
        if (next >= targets.size()) {
            phase = Phase.IDLE;
            return null;
        }
        RecipientPlan.Target t = targets.get(next++);
        phase = Phase.WAITING;
        until = nowElapsed + START_TIMEOUT;
        return t;
    }

    public synchronized void failed(long token) {
        if (token == generation && phase == Phase.WAITING) phase = Phase.READY;
    }
}
