/*
 * Runs as a foreground location service that publishes the device's position for the stored
 * pairing. Fixes arrive on the main thread, and only the newest waiting fix is kept. One publish
 * runs at a time on a single network thread, and its result comes back to the main thread. The
 * service stops itself when permissions or notifications are lost, or when the server reports the
 * pairing as unpaired, which also clears the stored state.
 */
package it.vola.soccorsisilenziosi;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class FamilyLocationService extends Service implements LocationListener {
    static final String CHANNEL = "h24_family_location";
    static final int NOTICE = 8294;
    /**
     * Volatile because other threads may read it.
     */
    static volatile boolean active;

    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private LocationManager locations;
    /**
     * busy, queued and generation are changed only on the main thread, so they need no lock.
     */
    private boolean busy;
    private Location queued;
    /**
     * Raised in onDestroy so that replies still in flight are ignored.
     */
    private int generation;
    private String pairing;

    static SharedPreferences state(Context context) {
        // Holds "pairing" and "viewer"; sendNext clears it all on unpairing.
        return context.getSharedPreferences("h24-family", MODE_PRIVATE);
    }

    static void channel(Context context) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, FamilyText.t(context, "title"), NotificationManager.IMPORTANCE_LOW));
    }

    static boolean permitted(Context context) {
        // The channel is created first, because getNotificationChannel for a missing channel would
        // return null here.
        channel(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        boolean permission = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean notifications = manager.areNotificationsEnabled() && manager.getNotificationChannel(CHANNEL)
                .getImportance() != NotificationManager.IMPORTANCE_NONE;
        // Either fine or coarse location is enough, but notifications and system location must
        // both be on.
        return permission && notifications && context.getSystemService(LocationManager.class).isLocationEnabled();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int start) {
        pairing = state(this).getString("pairing", "");
        String viewer = state(this).getString("viewer", "");
        channel(this);
        Intent open = new Intent(this, FamilyActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(FamilyText.t(this, "title"))
                .setContentText(FamilyText.t(this, "visible") + " " + viewer)
                .setContentIntent(contentIntent).setOngoing(true).setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            notification.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        Notification built = notification.build();
        try {
            // The service goes foreground before the pairing and permission checks, so even a
            // start that stops at once has posted its notification.
            startForeground(NOTICE, built, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            if (pairing.isEmpty() || !permitted(this)) {
                stopSelf();
                return START_NOT_STICKY;
            }
            active = true;
            locations = getSystemService(LocationManager.class);
            // Each enabled provider is asked for updates every 45 seconds, with no minimum
            // distance, on the main thread. A provider that fails is skipped, so the service can
            // stay running with no updates.
            for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
                try {
                    if (locations.isProviderEnabled(provider))
                        locations.requestLocationUpdates(provider, 45000, 0, this, Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException ignored) { }
            }
            return START_STICKY;
        } catch (RuntimeException failure) {
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!permitted(this)) {
            stopSelf();
            return;
        }
        // The age is elapsed time now minus the fix time in milliseconds: now 500000 ms with a fix
        // at 370000000000 ns gives 130000 ms, which is over 120000, so the fix is dropped.
        long ageMilliseconds = SystemClock.elapsedRealtime() - location.getElapsedRealtimeNanos() / 1000000L;
        if (ageMilliseconds > 120000 || !location.hasAccuracy()) return;
        // A copy replaces any fix still waiting, so only the newest is sent after the current
        // request.
        queued = new Location(location);
        if (!busy) sendNext();
    }

    private void sendNext() {
        Location location = queued;
        queued = null;
        if (location == null) return;
        // The generation and pairing are captured now, so the reply is checked against the state
        // at send time.
        int sessionGeneration = generation;
        String targetPairing = pairing;
        busy = true;
        network.execute(() -> {
            boolean unpaired = false;
            try {
                JSONObject response = FamilyApi.rpc(this, "publish", FamilyApi.args(
                        "pairing", targetPairing,
                        "lat", location.getLatitude(), "lng", location.getLongitude(),
                        "accuracy", (double) location.getAccuracy(), "time", location.getTime() / 1000L));
                // Only an "unpaired" error leads to removal; other errors and exceptions just lose
                // this fix.
                unpaired = response.optString("error").equals("unpaired");
            } catch (Exception ignored) { }
            boolean removed = unpaired;
            // The reply is handled on the main thread, where busy and queued live.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Ignore results that arrive after the service was destroyed.
                if (sessionGeneration != generation) return;
                busy = false;
                // State is cleared only if the stored pairing is still the one sent, so a pairing
                // saved meanwhile is kept.
                if (removed && targetPairing.equals(state(this).getString("pairing", ""))) {
                    state(this).edit().clear().apply();
                    stopSelf();
                } else if (queued != null) sendNext();
            });
        });
    }

    /**
     * Provider changes are ignored; providers are registered only in onStartCommand.
     */
    @Override public void onProviderDisabled(String provider) { }
    @Override public void onProviderEnabled(String provider) { }
    @Override public void onStatusChanged(String provider, int status, Bundle state) { }

    @Override
    public void onDestroy() {
        active = false;
        // Replies posted after this point fail the generation check in sendNext.
        generation++;
        if (locations != null) locations.removeUpdates(this);
        // Interrupts any publish that is still running and drops queued work.
        network.shutdownNow();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
