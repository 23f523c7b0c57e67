/*
 * Decides, each time the currently eligible session is reported, whether to stop a running voice
 * attempt and whether to start one. Only one session runs at a time, and a session starts at most
 * once until forget removes it from attempted; finished frees the slot without allowing a retry.
 */
package it.vola.soccorsisilenziosi;

import java.util.HashSet;
import java.util.Set;

/** Evita tentativi ripetuti o sovrapposti del canale automatico vocale. */
final class AlarmVoiceGate {
    private final Set<String> attempted = new HashSet<>();
    private String running;

    static final class Decision {
        final boolean stop;
        final boolean start;
        Decision(boolean stop, boolean start) {
            this.stop = stop;
            this.start = start;
        }
    }

    /**
     * Example: with "A" running, update("B") stops A, and it also starts B if B was never
     * attempted; update(null) only stops.
     */
    Decision update(String eligibleSession) {
        boolean stop = running != null && !running.equals(eligibleSession);
        if (stop) running = null;
        boolean start = eligibleSession != null
                && running == null
                && attempted.add(eligibleSession);
        if (start) running = eligibleSession;
        return new Decision(stop, start);
    }

    void finished(String session) {
        if (session != null && session.equals(running)) running = null;
    }

    void forget(String session) {
        attempted.remove(session);
        finished(session);
    }
}
