package it.vola.soccorsisilenziosi;

/** Tiene traccia della fase di una telefonata e delle pause tra un tentativo e l'altro. */
public final class CallLifecycle {
    public static final long BRIEF_PAUSE = 5_000L;
    public static final long START_TIMEOUT = 30_000L;

    public enum Phase { READY, BRIEF_PAUSE, WAITING_FOR_CALL, IN_CALL }

    private Phase phase = Phase.READY;
    private long until = 0;
    /** Evita che una richiesta scaduta riceva in seguito una chiamata locale. */
    private long generation = 0;

    /**
     * Each attempt gets a new generation, which invalidates earlier ones. An ongoing call keeps
     * phase IN_CALL.
     */
    public synchronized long beginAttempt(long uptime) {
        long value = ++generation;
        if (phase != Phase.IN_CALL) { phase = Phase.BRIEF_PAUSE; until = uptime + BRIEF_PAUSE; }
        return value;
    }

    /**
     * Rejects a stale generation. Otherwise it waits up to 30 s for the local call to start.
     */
    public synchronized boolean awaitLocalCall(long value, long uptime) {
        if (value != generation) return false;
        if (phase != Phase.IN_CALL && phase != Phase.WAITING_FOR_CALL) {
            phase = Phase.WAITING_FOR_CALL;
            until = uptime + START_TIMEOUT;
        }
        return true;
    }
    public synchronized void failed(long value, long uptime) {
        if (value == generation && phase != Phase.IN_CALL) { phase = Phase.BRIEF_PAUSE; until = uptime + BRIEF_PAUSE; }
    }

    /**
     * A present call always pauses. When a call ends, the phase goes straight to READY. Timed
     * phases expire at until; for example, an attempt at 1000 pauses until 6000.
     */
    public synchronized boolean shouldPause(long uptime, boolean hasCall) {
        if (hasCall) { phase = Phase.IN_CALL; until = 0; return true; }
        if (phase == Phase.IN_CALL) { phase = Phase.READY; until = 0; return false; }
        if (phase != Phase.READY && uptime >= until) { phase = Phase.READY; until = 0; }
        return phase != Phase.READY;
    }

    public synchronized Phase phase() { return phase; }

    /** Invalida i tentativi in corso e azzera le temporizzazioni. */
    public synchronized void reset() { generation++; phase = Phase.READY; until = 0; }
}
