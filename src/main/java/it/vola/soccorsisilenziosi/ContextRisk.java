/*
 * Accumulates speech and loud-noise evidence with timestamps and grades it as no evidence,
 * uncertain or urgent. Strong phrases make speech return URGENT at once; weaker suffering cues go
 * into a queue held to the last 12 seconds, and evaluate turns two of them, or one plus recent
 * noise while noise confirmation is on, into URGENT. Once urgent, every call returns URGENT until
 * reset, and reason holds the Italian explanation of the latest decision.
 */
package it.vola.soccorsisilenziosi;

import java.util.ArrayDeque;

/** Time-window evaluator for speech and noise evidence. */
public final class ContextRisk {
    public enum Level { NO_EVIDENCE, UNCERTAIN, URGENT }

    /**
     * Window length in milliseconds, used for both the distress timestamps and the last acoustic
     * event.
     */
    private static final long WINDOW = 12_000L;
    /**
     * Timestamps of counted distress signals, oldest first; after prune its size is the count
     * inside the window.
     */
    private final ArrayDeque<Long> distress = new ArrayDeque<>();
    private long acousticAt = -1L, lastSpeech = -1L;
    private boolean urgent = false, noiseConfirms = true;
    private String reason = "Nessun segnale riconosciuto: non significa situazione sicura";

    private static boolean any(String text, String... needles) {
        for (String n : needles) if (Detector.contains(text, n)) return true;
        return false;
    }

    /**
     * Every grading entry point calls this first, so stale evidence does not combine with new.
     * Example: at 12001 ms a signal from 0 is dropped, since 12001 - 0 > 12000.
     */
    private void prune(long now) {
        while (!distress.isEmpty() && now - distress.peekFirst() > WINDOW) distress.removeFirst();
        if (acousticAt >= 0 && now - acousticAt > WINDOW) acousticAt = -1L;
    }

    /**
     * Help cues count only when no ordinary-context cue appears in the same text.
     */
    private static boolean help(String text, DangerCues.Set cues) {
        return any(text, cues.help) && !any(text, cues.ordinary);
    }

    /** True when the text contains any danger cue. */
    public static boolean cue(String text) {
        return cue(text, DangerCues.active());
    }

    static boolean cue(String text, DangerCues.Set cues) {
        String n = Detector.normalize(text);
        return any(n, cues.threats) || any(n, cues.explicit) || any(n, cues.medicalUrgent)
                || any(n, cues.resistance) || any(n, cues.pain) || any(n, cues.medical) || help(n, cues);
    }

    public void noiseConfirms(boolean value) { noiseConfirms = value; }

    /** Records a help request recognised without the code word; a second signal confirms it. */
    public void arm(String command, long now) {
        prune(now);
        // No 800 ms check here, but lastSpeech is set, so speech within 800 ms afterwards does not
        // add a second entry.
        distress.addLast(now);
        lastSpeech = now;
        reason = "Richiesta di aiuto riconosciuta senza codice, confermata da una seconda frase";
    }

    public Level speech(String text, long now) {
        prune(now);
        String n = Detector.normalize(text);
        DangerCues.Set cues = DangerCues.active();
        // Threats, explicit requests and urgent medical phrases each give URGENT on their own,
        // checked in that order so the reason names the first match.
        if (any(n, cues.threats)) {
            urgent = true;
            reason = "Frase di pericolo riconosciuta dopo il codice";
            return Level.URGENT;
        }
        if (any(n, cues.explicit)) {
            urgent = true;
            reason = "Richiesta esplicita di soccorso o descrizione di aggressione grave";
            return Level.URGENT;
        }
        if (any(n, cues.medicalUrgent)) {
            urgent = true;
            reason = "Richiesta di ambulanza o malore grave";
            return Level.URGENT;
        }
        boolean resistance = any(n, cues.resistance), pain = any(n, cues.pain);
        boolean medical = any(n, cues.medical), play = any(n, cues.play);
        boolean sufferingSignal = resistance || pain || medical || help(n, cues);
        if (resistance && pain) { urgent = true; reason = "Opposizione e dolore nella stessa frase"; return Level.URGENT; }
        if (medical && help(n, cues)) {
            urgent = true;
            reason = "Malore o caduta con richiesta di aiuto";
            return Level.URGENT;
        }
        if (sufferingSignal) {
            // Signals within 800 ms of the last counted one count only once.
            if (lastSpeech < 0 || now - lastSpeech >= 800L) {
                distress.addLast(now);
                lastSpeech = now;
            }
            // A play cue changes only the reason; the signal stays counted.
            reason = play ? "Segnali contrastanti: la dichiarazione di scherzo non annulla il possibile pericolo"
                    : "Segnale verbale da confermare con il contesto";
        } else if (play) reason = "Contesto dichiarato come gioco: non è una verifica di sicurezza";
        return evaluate(now);
    }

    public Level acoustic(long now) {
        prune(now);
        acousticAt = now;
        reason = "Rumore intenso: da solo non distingue aggressione, musica o gioco";
        return evaluate(now);
    }

    public Level evaluate(long now) {
        prune(now);
        if (urgent) return Level.URGENT;
        if (distress.size() >= 2) {
            urgent = true;
            reason = "Richieste o segnali di sofferenza ripetuti in una finestra breve";
        } else if (noiseConfirms && !distress.isEmpty() && acousticAt >= 0) {
            urgent = true;
            reason = "Segnale verbale associato a rumore intenso recente";
        }
        // NO_EVIDENCE only when the window holds neither speech signals nor noise.
        return urgent ? Level.URGENT : distress.isEmpty() && acousticAt < 0 ? Level.NO_EVIDENCE : Level.UNCERTAIN;
    }

    public String reason() { return reason; }

    public void reset() {
        // Restores the initial state, including turning noise confirmation back on.
        distress.clear(); acousticAt = -1L; lastSpeech = -1L; urgent = false;
        noiseConfirms = true;
        reason = "Nessun segnale riconosciuto: non significa situazione sicura";
    }
}
