/*
 * Tracks the audio route of one alarm call and decides when to ask for a switch to the preferred
 * output. Callers report alarm and call-audio state through update, feed each route reading to
 * observe, and report back the outcome of a returned Request by its token through failed or
 * accepted. nextDelay tells them when to observe again. A request is given REQUEST_TIMEOUT to take
 * effect, each failure or expiry waits RETRY_DELAY, and each alarm cycle gets at most MAX_ATTEMPTS
 * requests. After close, enabled stays false for good.
 */
package it.vola.soccorsisilenziosi;

/**
 * Regola pura del riassegnamento del percorso audio durante una chiamata d'allarme.
 * <p>
 * Non tiene riferimenti ad Android: decide tentativi, scadenze e conferma
 * in base agli stati osservati.
 */
public final class AlarmRoutePolicy {
    public static final int MAX_ATTEMPTS = 4;
    public static final long REQUEST_TIMEOUT = 2_000L;
    public static final long RETRY_DELAY = 500L;

    public static final class Request {
        public final long token;
        public final String target;
        Request(long token, String target) {
            this.token = token;
            this.target = target;
        }
    }

    /**
     * Source of request tokens: a new request takes ++serial and every dropped request bumps it
     * again, so a new token never equals one handed out earlier.
     */
    private long serial = 0L;
    private boolean alarm;
    private boolean ordinary;
    private boolean closed;
    private String preferred;
    private String current;
    private Request pending;
    private long deadline = 0L;
    private long eligibleAt = 0L;
    private int attempts;

    /** Aggiorna lo stato. Un nuovo ciclo di allarme azzera tentativi e obiettivo. */
    public void update(boolean alarmActive, boolean callAudioEnabled) {
        if (closed) return;
        // True only on the inactive-to-active edge, so attempts reset once per alarm cycle rather
        // than on every call.
        boolean startedAlarm = alarmActive && !alarm;
        if (startedAlarm) {
            attempts = 0;
            eligibleAt = 0L;
            preferred = null;
            current = null;
        }
        // The in-flight request is dropped when the alarm ends, when ordinary call audio switches
        // on or off, or when a new cycle starts.
        if (!alarmActive || callAudioEnabled != ordinary || startedAlarm) {
            invalidatePending();
        }
        alarm = alarmActive;
        ordinary = callAudioEnabled;
    }

    /**
     * Inserisce la più recente osservazione e restituisce, se serve, una nuova
     * richiesta verso il percorso preferito.
     */
    public Request observe(long nowMs, String actual,
                           String earpiece, String wiredOrSpeaker) {
        current = actual;
        // The earpiece route wins whenever it is present; wiredOrSpeaker is used only when there
        // is no earpiece.
        preferred = earpiece != null ? earpiece : wiredOrSpeaker;
        if (!enabled()) return null;
        if (preferred == null) {
            invalidatePending();
            return null;
        }
        if (preferred.equals(current)) {
            invalidatePending();
            // Once the route matches, eligibleAt is set to now, so if the route later drifts a new
            // request can go out at once, provided attempts remain.
            eligibleAt = nowMs;
            return null;
        }
        if (pending != null) {
            // An in-flight request is left alone until its deadline and then counts as failed.
            // Example: a request at 1000 has deadline 3000; an observation at 3000 drops it and
            // sets eligibleAt to 3500, so no new request is made before 3500.
            if (nowMs < deadline) return null;
            invalidatePending();
            eligibleAt = nowMs + RETRY_DELAY;
        }
        if (attempts >= MAX_ATTEMPTS || nowMs < eligibleAt) return null;

        pending = new Request(++serial, preferred);
        attempts++;
        deadline = nowMs + REQUEST_TIMEOUT;
        return pending;
    }

    /**
     * Only the live request matches, and only while the policy is enabled, so late results for
     * dropped requests are ignored.
     */
    public boolean current(long token) {
        return enabled() && pending != null && pending.token == token;
    }

    /** Registra una richiesta non accettata e pianifica il tentativo successivo. */
    public boolean failed(long token, long nowMs) {
        if (!current(token)) return false;
        invalidatePending();
        eligibleAt = nowMs + RETRY_DELAY;
        return true;
    }

    /**
     * Leaves pending set; the request is settled only when observe sees the actual route equal to
     * the preferred one, or when it expires.
     */
    public boolean accepted(long token) { return current(token); }

    /**
     * Returns -1 when no further wake-up is needed. Otherwise it returns the time to the deadline
     * or to eligibility, never below 1 ms. Example: eligibleAt 3500 at now 3200 gives 300.
     */
    public long nextDelay(long nowMs) {
        if (!enabled() || preferred == null || preferred.equals(current)) return -1L;
        if (pending != null) return Math.max(1L, deadline - nowMs);
        if (attempts >= MAX_ATTEMPTS) return -1L;
        return Math.max(1L, eligibleAt - nowMs);
    }

    public boolean confirmed() {
        return enabled() && preferred != null && preferred.equals(current);
    }

    public boolean enabled() {
        return !closed && alarm && !ordinary;
    }

    public boolean pending() { return pending != null; }
    public int attempts() { return attempts; }
    /**
     * True when all four attempts are used up, nothing is in flight and the route was never
     * confirmed.
     */
    public boolean exhausted() { return attempts >= MAX_ATTEMPTS && !pending() && !confirmed(); }
    public String preferred() { return preferred; }

    public void close() {
        closed = true;
        alarm = false;
        invalidatePending();
    }

    /**
     * Resets deadline even when nothing is pending, so nextDelay and observe never see a deadline
     * left over from an earlier request.
     */
    private void invalidatePending() {
        if (pending != null) {
            pending = null;
            serial++;
        }
        deadline = 0L;
    }
}
