/*
 * Lowers the voice-call volume to one target level and later puts back the level it replaced,
 * through a Port that hides storage, audio and telephony. begin and restoreIfOwned return early
 * off the main thread and turn any RuntimeException into a status message while leaving the stored
 * snapshot in place; clearAfter is the one place that removes it.
 */
package it.vola.soccorsisilenziosi;

/**
 * Pure, fail-closed state machine for the temporary call-volume reduction.
 *
 * <p>A snapshot is persisted before the only volume write and is cleared only
 * after restoration is positively verified (or the value is already
 * consistent). Unknown platform behavior therefore leaves the value unchanged
 * and preserves the recovery state.
 */
public final class CallVolumePolicy {
    public interface Port {
        boolean onMainThread();
        boolean hasPending();
        Snapshot load();
        boolean save(Snapshot snapshot);
        boolean clear();
        int minimum();
        int maximum();
        int current();
        void set(int value);
        boolean inCall();
    }

    public static final class Snapshot {
        public final int previous;
        public final int applied;

        public Snapshot(int previous, int applied) {
            this.previous = previous;
            this.applied = applied;
        }

        /**
         * Example: (5, 1) is valid; (1, 1) and the (-1, -1) read back from malformed storage are
         * not.
         */
        boolean valid() {
            return applied >= 0 && previous > applied;
        }
    }

    private final Port port;

    public CallVolumePolicy(Port port) {
        this.port = port;
    }

    /** True when a locally owned reduction may still need recovery. */
    public boolean hasPending() {
        try {
            return port.hasPending();
        } catch (RuntimeException e) {
            // An unreadable store counts as pending, so callers treat recovery as still possibly
            // needed.
            return true;
        }
    }

    /**
     * @param preDial true before a call is placed;
     *                false while a call is expected to be active.
     */
    public String begin(boolean preDial) {
        if (!port.onMainThread()) {
            return "Controllo volume rinviato: richiesta fuori dal thread principale.";
        }
        try {
            boolean inCall = port.inCall();
            // Pre-dial mode needs no call in progress; active-call mode needs one.
            if (preDial ? inCall : !inCall) {
                return preDial
                        ? "Chiamata precedente in corso."
                        : "Attenuazione volume rinviata: chiamata non attiva.";
            }

            Snapshot pending = port.load();
            // An existing snapshot is never overwritten, so a repeated begin cannot record the
            // already reduced level as the one to restore; one whose applied level no longer
            // matches the volume is dropped without touching the volume.
            if (pending != null) {
                if (!pending.valid()) {
                    return clearAfter("Stato volume non valido: volume lasciato invariato.");
                }
                if (port.current() != pending.applied) {
                    return clearAfter("Volume già diverso da quello applicato: lasciato invariato.");
                }
                return "Volume telefonico già gestito; ripristino precedente conservato. "
                        + "La chiamata può restare udibile.";
            }

            int min = port.minimum();
            int max = port.maximum();
            int current = port.current();
            // Example: min 1, max 7, current 5 passes; max 0 or current 9 stops here.
            if (min < 0 || max < min || max < 1 || current < 0 || current > max) {
                return "Intervallo del volume telefonico non verificabile: nessuna modifica.";
            }
            int expected = OnePlusVoiceOption.volumeTarget(1, min);
            if (current <= expected) {
                return "Volume telefonico già minimo: nessuna modifica. "
                        + "La chiamata può restare udibile.";
            }
            // Saved before the write, so the previous level is on record even if the process dies
            // right after set.
            if (!port.save(new Snapshot(current, expected))) {
                return "Volume non modificato: impossibile salvare il valore precedente.";
            }
            port.set(expected);
            // A differing read-back drops ownership, since the volume is no longer the applied
            // level that restoring requires.
            if (port.current() != expected) {
                return clearAfter("Volume minimo non confermato: attenuazione non garantita.");
            }
            return "Volume di ascolto telefonico ridotto al minimo consentito dal telefono. "
                    + "La chiamata può restare udibile.";
        } catch (RuntimeException e) {
            return "Volume telefonico non confermato (" + e.getClass().getSimpleName()
                    + "); eventuale ripristino conservato.";
        }
    }

    /** Reduces the volume of an already active call. */
    public String begin() {
        return begin(false);
    }

    /** @return a status message describing the restoration outcome. */
    public String restoreIfOwned() {
        if (!port.onMainThread()) {
            return "Ripristino volume rinviato: richiesta fuori dal thread principale.";
        }
        try {
            Snapshot pending = port.load();
            if (pending == null) return "Nessun ripristino volume pendente.";
            if (!pending.valid()) {
                return clearAfter("Stato volume non valido: volume lasciato invariato.");
            }
            // Returns without clearing, so a later call after the call ends can retry.
            if (port.inCall()) return "Ripristino volume in attesa della fine della chiamata.";
            if (port.current() != pending.applied) {
                return clearAfter("Volume già diverso da quello applicato: lasciato invariato.");
            }

            int min = port.minimum();
            int max = port.maximum();
            // A previous level outside the current range keeps the snapshot for a later attempt
            // rather than dropping it.
            if (min < 0 || max < min
                    || pending.previous < min || pending.previous > max) {
                return "Ripristino volume in attesa: valore precedente non consentito "
                        + "dall’uscita attuale.";
            }
            port.set(pending.previous);
            int after = port.current();
            // Example with previous 5 and applied 1: reading 5 clears as restored, 3 clears
            // because something else changed it, 1 keeps the snapshot for a retry.
            if (after == pending.previous) {
                return clearAfter("Volume telefonico precedente ripristinato.");
            }
            if (after != pending.applied) {
                return clearAfter("Ripristino non confermato; volume ora diverso da "
                        + "quello applicato, lasciato invariato.");
            }
            return "Ripristino volume non applicato dal telefono; stato conservato "
                    + "per un nuovo tentativo.";
        } catch (RuntimeException e) {
            return "Ripristino volume non confermato (" + e.getClass().getSimpleName()
                    + "); stato conservato.";
        }
    }

    /**
     * Returns the message unchanged only when clear reports success; a false result or an
     * exception appends a warning, and the snapshot may remain.
     */
    private String clearAfter(String result) {
        try {
            if (port.clear()) return result;
        } catch (RuntimeException ignored) {
        }
        return result + " Stato di ripristino non salvato: da ricontrollare.";
    }
}
