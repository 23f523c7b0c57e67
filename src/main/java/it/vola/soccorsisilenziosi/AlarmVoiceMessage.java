/*
 * Checks that a location fix is plausible and fresh, and builds the Italian text spoken during the
 * alarm call. The position sentence appears only when the fix is usable and the cleaned address is
 * non-empty. Otherwise a fallback sentence tells the listener to check the message carrying the
 * position update.
 */
package it.vola.soccorsisilenziosi;

/** Convalida la posizione e costruisce il testo breve del vocale. */
final class AlarmVoiceMessage {
    static final class Fix {
        final double latitude;
        final double longitude;
        final float accuracy;
        final long elapsedNanos;

        Fix(double latitude, double longitude, float accuracy, long elapsedNanos) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
            this.elapsedNanos = elapsedNanos;
        }
    }

    /**
     * Rejects null, non-finite or out-of-range coordinates and negative or non-finite accuracy.
     * Age is measured in elapsed-realtime nanoseconds and judged by LocationDelivery.fresh.
     */
    static boolean usable(Fix fix, long nowElapsedNanos) {
        if (fix == null || !Double.isFinite(fix.latitude)
                || Math.abs(fix.latitude) > 90
                || !Double.isFinite(fix.longitude)
                || Math.abs(fix.longitude) > 180
                || !Float.isFinite(fix.accuracy) || fix.accuracy < 0f) return false;
        long age = nowElapsedNanos - fix.elapsedNanos;
        return LocationDelivery.fresh(age, true);
    }

    static String text(String displayName, Fix fix, long nowElapsedNanos) {
        return text(displayName, fix, "", nowElapsedNanos);
    }

    static String text(String displayName, Fix fix, String address, long nowElapsedNanos) {
        // Runs of control characters and whitespace become a single space, so "A\n\tB" becomes "A
        // B".
        String name = displayName == null ? ""
                : displayName.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
        // The length limit applies after cleanup. The exception reaches prepare's catch, which
        // ends the voice attempt.
        if (name.isEmpty() || name.length() > 160) {
            throw new IllegalArgumentException("Nome per il vocale mancante o troppo lungo");
        }
        String place = AddressText.clean(address);
        String prefix = usable(fix, nowElapsedNanos) && !place.isEmpty()
                ? "La posizione rilevata è: " + place + ". "
                : "La posizione non è ancora disponibile. "
                        + "Controllare il messaggio con l’aggiornamento della posizione. ";
        return name + " è in pericolo. Questa è una richiesta automatica di soccorso H24-24. "
                + prefix + "Al termine del messaggio la chiamata rimane aperta per l’ascolto ambientale.";
    }

    private AlarmVoiceMessage() {}
}
