/*
 * Decides, each time a call is re-examined, whether to screen it quietly, defer it, let it through
 * normally or report it ended, keeping two flags across calls of decide. Once an incoming call
 * from a known trusted origin is seen the quiet flag stays set, and once NORMAL is returned
 * deferral is no longer offered.
 */
package it.vola.soccorsisilenziosi;

/**
 * Pure decision type for screening a call, independent of Android service instances.
 */
public final class CallScreenPolicy {
    public static final long METADATA_WAIT_MS = 750L;

    public enum Decision { QUIET, DEFER, NORMAL, ENDED }

    private final long addedAt;
    private boolean quiet;
    private boolean normalDecided;

    public CallScreenPolicy(long addedAtMillis) {
        addedAt = addedAtMillis;
    }

    public Decision decide(long nowMillis,
                           boolean liveInTelecom,
                           boolean outgoing,
                           boolean knownTrustedOrigin,
                           boolean eligibleIncoming) {
        if (!liveInTelecom) return Decision.ENDED;
        if (!outgoing && knownTrustedOrigin) quiet = true;
        if (quiet) return Decision.QUIET;
        // Defers an eligible incoming call only inside the wait window: added at 1000, a check at
        // 1500 defers and one at 1750 goes normal; a clock earlier than addedAt skips deferral.
        if (!outgoing && !normalDecided && eligibleIncoming
                && nowMillis >= addedAt && nowMillis - addedAt < METADATA_WAIT_MS) {
            return Decision.DEFER;
        }
        normalDecided = true;
        return Decision.NORMAL;
    }

    public long remaining(long nowMillis) {
        // Clamped to at least 1: added at 1000, now 1200 gives 550 and now 2000 gives 1.
        long elapsed = Math.max(0L, nowMillis - addedAt);
        return Math.max(1L, METADATA_WAIT_MS - elapsed);
    }
}
