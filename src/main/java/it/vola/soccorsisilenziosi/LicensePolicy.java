/*
 * Maps the license inputs to one State, checking in a fixed priority order. allowed() permits use
 * only in ACTIVE or STANDALONE.
 */
package it.vola.soccorsisilenziosi;

final class LicensePolicy {
    enum State { STANDALONE, UNREGISTERED, PENDING, ACTIVE, SUSPENDED, CHECK_REQUIRED }

    static State state(boolean managed, boolean registered, String status,
            long checkedElapsed, long lease, int checkedBoot, int boot, long now) {
        if (!managed) return State.STANDALONE;
        if (!registered) return State.UNREGISTERED;
        if ("suspended".equals(status)) return State.SUSPENDED;
        if ("pending".equals(status)) return State.PENDING;
        // An active status counts only if it was checked during this same boot (checkedBoot
        // non-negative and equal to boot), the lease is 1 to 86,400,000 ms, and time has not gone
        // backwards. For example, a check at 1,000 with a lease of 60,000 needs rechecking at now
        // 61,000.
        if (!"active".equals(status) || checkedBoot < 0 || checkedBoot != boot
                || now < checkedElapsed || lease <= 0 || lease > 86_400_000L
                || now - checkedElapsed >= lease) return State.CHECK_REQUIRED;
        return State.ACTIVE;
    }

    static boolean allowed(State state) {
        return state == State.ACTIVE || state == State.STANDALONE;
    }

    private LicensePolicy() {}
}
