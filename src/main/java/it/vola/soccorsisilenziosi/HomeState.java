/*
 * Picks a home-screen title from the protection flags and the latest status mode and text. The
 * checks run in priority order, so an active alarm wins over everything else and the first match
 * decides.
 */
package it.vola.soccorsisilenziosi;

final class HomeState {
    private HomeState() {}

    static String title(boolean configured, boolean desired, boolean running, boolean positionTracking,
                        boolean fresh, String statusMode, String statusText) {
        if (running && positionTracking) return "Allarme in corso";
        if (!configured) return "Protezione da configurare";
        if (!desired || !running) return "Protezione sospesa";
        if (!"LIVE".equals(statusMode)) return "Verifica della protezione";
        if (statusText.startsWith("Preparazione")
                || statusText.startsWith("Riavvio") || statusText.startsWith("Ripristino"))
            return "Avvio della protezione";
        // The freshness check comes before the prefix checks. For example, a LIVE status starting
        // with "Attiva" still gives "Microfono da verificare" when fresh is false.
        if (!fresh) return "Microfono da verificare";
        if (statusText.startsWith("Codice riconosciuto • analisi")) return "Analisi in corso";
        if (statusText.startsWith("Attiva") || statusText.startsWith("Microfono disponibile"))
            return "Protezione attiva";
        return "Verifica della protezione";
    }
}
