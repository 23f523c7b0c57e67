package it.vola.soccorsisilenziosi;

/** Safeguard for call notification actions. */
public final class CallActionPolicy {
    private CallActionPolicy() { }

    /** Checks the action, the call id and the notification token. */
    public static boolean matches(String action, int requestedId, int expectedId,
            String expectedToken, String requestedToken) {
        // A negative id is rejected even if it equals the expected id. An empty or null expected
        // token rejects every request.
        return actionable(action) && requestedId >= 0 && requestedId == expectedId
                && expectedToken != null && !expectedToken.isEmpty()
                && expectedToken.equals(requestedToken);
    }

    /** Only the two explicit notification buttons may alter a call. */
    public static boolean actionable(String action) {
        return "ANSWER".equals(action) || "END".equals(action);
    }
}
