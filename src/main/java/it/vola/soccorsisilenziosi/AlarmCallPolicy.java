package it.vola.soccorsisilenziosi;

/** Verifica che la conferma della chiamata corrisponda alla richiesta d'allarme. */
public final class AlarmCallPolicy {
    public static final long VALID_FOR_MS = 45_000L;

    private AlarmCallPolicy() {
    }

    /** Normalizza il numero in forma internazionale; vuoto se non valido. */
    public static String normalizeNumber(String value) {
        if (value == null) return "";
        String compact = value.replaceAll("[\\s().-]", "");
        if (compact.startsWith("00")) compact = "+" + compact.substring(2);
        if (RecipientPlan.valid(compact)) return compact;
        return "";
    }

    /** Conferma autentica, recente e riferita al medesimo numero emergenze. */
    public static boolean matches(String expectedSession, String expectedRecipient,
            long issuedElapsedMs, long issuedWallClockMs,
            String callbackSession, String caller,
            boolean outgoing, long nowElapsedMs, long nowWallClockMs) {
        if (!authenticRecent(
                expectedSession, issuedElapsedMs, issuedWallClockMs,
                callbackSession, outgoing, nowElapsedMs, nowWallClockMs)) {
            return false;
        }
        String expectedNumber = normalizeNumber(expectedRecipient);
        String callerNumber = normalizeNumber(caller);
        return !expectedNumber.isEmpty() && expectedNumber.equals(callerNumber);
    }

    /** Richiesta recente sia sul tempo trascorso sia sull'orologio di sistema. */
    public static boolean requestRecent(String expectedNonce, String expectedRecipient,
            long issuedElapsedMs, long issuedWallClockMs,
            long nowElapsedMs, long nowWallClockMs) {
        return validNonce(expectedNonce)
                && !normalizeNumber(expectedRecipient).isEmpty()
                && recent(issuedElapsedMs, nowElapsedMs)
                && recent(issuedWallClockMs, nowWallClockMs);
    }

    /** La callback deve essere in uscita, portare il nonce atteso ed essere recente. */
    public static boolean authenticRecent(String expectedNonce, long issuedElapsedMs,
            long issuedWallClockMs, String callbackNonce, boolean outgoing,
            long nowElapsedMs, long nowWallClockMs) {
        return outgoing && validNonce(expectedNonce)
                && expectedNonce.equals(callbackNonce)
                && recent(issuedElapsedMs, nowElapsedMs)
                && recent(issuedWallClockMs, nowWallClockMs);
    }

    private static boolean validNonce(String value) {
        return value != null && value.matches(
                "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    }

    /** Vero se l'istante di emissione è valido e non più vecchio di VALID_FOR_MS. */
    private static boolean recent(long issuedMs, long nowMs) {
        return issuedMs >= 0L && nowMs >= issuedMs
                && nowMs - issuedMs < VALID_FOR_MS;
    }
}
