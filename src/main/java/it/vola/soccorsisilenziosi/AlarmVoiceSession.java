/*
 * Holds process-wide state for the current alarm cycle: a random id, the display name, the latest
 * fix and the address. Every method is synchronized on the class, so snapshot returns values that
 * belong to a single cycle. begin starts a new cycle with a new id, end clears it, and update and
 * address do nothing while no cycle is active.
 */
package it.vola.soccorsisilenziosi;

import android.location.Location;

import java.util.UUID;

/** Mantiene una copia atomica del fix del medesimo ciclo di allarme. */
final class AlarmVoiceSession {
    static final class Snapshot {
        final String id;
        final String name;
        final AlarmVoiceMessage.Fix fix;
        final String address;

        Snapshot(String id, String name, AlarmVoiceMessage.Fix fix, String address) {
            this.id = id;
            this.name = name;
            this.fix = fix;
            this.address = address == null ? "" : address;
        }
    }

    private static String id;
    private static String name;
    private static AlarmVoiceMessage.Fix fix;
    private static String address = "";

    /**
     * The new id invalidates controllers holding the old one. The previous fix and address are
     * discarded before the initial location is applied.
     */
    static synchronized void begin(String displayName, Location initial) {
        id = UUID.randomUUID().toString();
        name = displayName;
        fix = null;
        address = "";
        update(initial);
    }

    static synchronized void update(Location location) {
        // Locations without accuracy are ignored, which keeps the previous fix in place.
        if (id == null || location == null || !location.hasAccuracy()) return;
        fix = new AlarmVoiceMessage.Fix(location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), location.getElapsedRealtimeNanos());
    }

    static synchronized void address(String value) {
        if (id != null) address = value == null ? "" : value;
    }

    static synchronized Snapshot snapshot() {
        return id == null ? null : new Snapshot(id, name, fix, address);
    }

    static synchronized boolean current(String sessionId) {
        return id != null && id.equals(sessionId);
    }

    static synchronized boolean active() { return id != null; }

    static synchronized void end() {
        id = null;
        name = null;
        fix = null;
        address = "";
    }

    private AlarmVoiceSession() {}
}
