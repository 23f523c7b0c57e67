package it.vola.soccorsisilenziosi;

/**
 * The listening mode and its generation. Every enter() starts a new generation, so work begun in
 * an older one can tell that it is stale. The service also locks this object.
 */
final class SessionState {
    enum Mode { LIVE, PAUSED, NEED_ENROLL, NEED_PRACTICE, ENROLL, PRACTICE_CODE, PRACTICE_DANGER, PRACTICE_DONE }

    private Mode mode = Mode.PAUSED;
    private long generation;

    synchronized Mode mode() {
        return mode;
    }

    synchronized long generation() {
        return generation;
    }

    synchronized void enter(Mode next) {
        mode = next;
        generation++;
    }

    synchronized boolean current(long token) {
        return token == generation;
    }

    /** Sends are allowed only in the current generation of a LIVE session. */
    synchronized boolean canSend(long token) {
        return token >= 0 && current(token) && mode == Mode.LIVE;
    }

    synchronized boolean advance(long token, Mode next) {
        if (!current(token)) return false;
        enter(next);
        return true;
    }
}
