/*
 * Turns a location fix into a short street address on one background thread and caches a single
 * result with the coordinates it was looked up for. request starts at most one lookup at a time
 * and is throttled by AddressText.lookupNeeded. addressFor returns the cached text only while the
 * new fix is near the cached point. All fields are guarded by the instance lock, which the worker
 * takes again to publish its result. The generation counter, advanced by clear, makes the result
 * of a lookup started before a clear be discarded.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.List;

final class AddressResolver {
    private final Context context;
    private HandlerThread thread;
    private Handler handler;
    private String address = "";
    private double lat = Double.NaN;
    private double lon = Double.NaN;
    private long resolvedAt = 0;
    private long lastAttemptAt = 0;
    private boolean busy = false;
    private long generation = 0;

    AddressResolver(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Any runtime failure of the presence check counts as no geocoder, so request then does
     * nothing.
     */
    static boolean available() {
        try {
            return Geocoder.isPresent();
        } catch (RuntimeException ex) {
            return false;
        }
    }

    synchronized void request(Location fix) {
        if (fix == null || !available()) return;
        long now = SystemClock.elapsedRealtime();
        // Only one lookup runs at a time; a call made while one is in flight is dropped, not
        // queued.
        if (busy) return;
        if (!AddressText.lookupNeeded(!address.isEmpty(), lat, lon, resolvedAt,
                fix.getLatitude(), fix.getLongitude(), now, lastAttemptAt)) return;
        // The worker thread is created on the first lookup that is needed and reused until close.
        if (thread == null) {
            thread = new HandlerThread("address-lookup");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        busy = true;
        // Set before posting so the retry window in lookupNeeded applies even if this lookup
        // fails.
        lastAttemptAt = now;
        long ticket = generation;
        double qLat = fix.getLatitude();
        double qLon = fix.getLongitude();
        handler.post(() -> {
            String found = "";
            try {
                Geocoder g = new Geocoder(context, L10n.locale(context));
                List<Address> list = g.getFromLocation(qLat, qLon, 1);
                if (list != null && !list.isEmpty()) {
                    Address a = list.get(0);
                    found = AddressText.compose(a.getThoroughfare(),
                            a.getSubThoroughfare(),
                            a.getPostalCode(), a.getLocality(),
                            a.getSubLocality() != null
                                    ? a.getSubLocality() : a.getFeatureName(),
                            a.getMaxAddressLineIndex() >= 0
                                    ? a.getAddressLine(0) : "");
                }
            } catch (Exception | LinkageError ignored) {
                // No Geocoder or network. The coordinate link remains available.
            }
            // busy is reset even when the lookup failed or was superseded, so a later request can
            // start once RETRY_MS has passed.
            synchronized (AddressResolver.this) {
                busy = false;
                if (ticket != generation || found.isEmpty()) return;
                address = found;
                lat = qLat;
                lon = qLon;
                resolvedAt = SystemClock.elapsedRealtime();
            }
        });
    }

    synchronized String addressFor(Location fix) {
        if (fix == null || address.isEmpty()) return "";
        // A fix without accuracy uses 0, so only the fixed reuse radius applies.
        float accuracy = fix.hasAccuracy() ? fix.getAccuracy() : 0f;
        return AddressText.reusable(lat, lon, fix.getLatitude(), fix.getLongitude(),
                accuracy) ? address : "";
    }

    /** Keep the worker thread warm for later calls, but forget the current
     * emergency's address. */
    synchronized void clear() {
        generation++;
        address = "";
        lat = Double.NaN;
        lon = Double.NaN;
        resolvedAt = 0;
        lastAttemptAt = 0;
        // Resetting busy lets a new emergency look up at once even while an old lookup is still
        // running; that old result is then dropped by its stale ticket.
        busy = false;
    }

    /** Forgets the address and stops the worker thread. */
    synchronized void close() {
        clear();
        if (thread != null) {
            // quitSafely lets an already posted lookup finish, but its result is discarded because
            // clear advanced the generation.
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }
}
