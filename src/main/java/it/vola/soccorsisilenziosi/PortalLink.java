package it.vola.soccorsisilenziosi;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The client of the private H24-24 portal: the profile registered at setup, and the access,
 * protection and alarm events the consent names. It speaks to the family backend with FamilyApi's
 * transport, with a session of its own (FamilyVault.Slot.PORTAL). Every report runs on IO and
 * never throws to its caller. Any reply may carry the operator's account_blocked state.
 */
final class PortalLink {
    static final Executor IO = Executors.newSingleThreadExecutor();
    private static Context app;
    private static boolean alarmActive;

    private PortalLink() {
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("h24-portal", Context.MODE_PRIVATE);
    }

    /** One RPC round trip; blocking, so only on IO. */
    static JSONObject synchronize(Context c, String operation, JSONObject arguments) throws Exception {
        JSONObject reply = FamilyApi.authenticated(c, FamilyVault.Slot.PORTAL,
                "/rest/v1/rpc/" + operation, arguments);
        if (reply.has("account_blocked"))
            prefs(c).edit().putBoolean("blocked", reply.optBoolean("account_blocked")).commit();
        return reply;
    }

    /** The operator has suspended or revoked automatic alarms for this account. */
    static boolean accountBlocked(Context c) {
        return prefs(c).getBoolean("blocked", false);
    }

    static boolean blocked(Context c) {
        return accountBlocked(c);
    }

    static void entered(Context c) {
        report(c, "entered", null);
    }

    static void protectionStarted(Context c) {
        report(c, "protection_started", null);
    }

    static void protectionStopped() {
        Context c = app;
        if (c != null) report(c, "protection_stopped", null);
    }

    static void alarmStarted(Context c, Location fix) {
        synchronized (PortalLink.class) { alarmActive = true; }
        report(c, "alarm_started", prefs(c).getBoolean("gps", false) ? fix : null);
    }

    static void alarmUpdated(Context c, Location fix) {
        report(c, "alarm_updated", prefs(c).getBoolean("gpsDuringAlarm", false) ? fix : null);
    }

    /** Reported only after an alarm started. */
    static void alarmEnded() {
        Context c = app;
        synchronized (PortalLink.class) {
            if (!alarmActive || c == null) return;
            alarmActive = false;
        }
        report(c, "alarm_ended", null);
    }

    private static void report(Context c, String event, Location fix) {
        Context context = c.getApplicationContext();
        app = context;
        // Only a registered profile has anything to report to.
        if (!prefs(context).getBoolean("enrolled", false)) return;
        IO.execute(() -> {
            try {
                JSONObject arguments = FamilyApi.args("p_event", event,
                        "p_lang", prefs(context).getString("lang", "it"));
                if (fix != null) arguments.put("p_lat", fix.getLatitude())
                        .put("p_lon", fix.getLongitude()).put("p_accuracy", fix.getAccuracy());
                synchronize(context, "portal_event", arguments);
            } catch (Exception ignored) {
                // Reports are best effort; the alarm itself never waits for the portal.
            }
        });
    }
}
