/*
 * Keeps a process-wide flag saying whether the backend allows viewing other members, updated by
 * each status response. When viewing is denied, status empties the response's members and cancels
 * notifications on the private contacts channel.
 */
package it.vola.soccorsisilenziosi;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Permesso di vedere gli altri membri, come indicato dal backend. */
final class FamilyAccess {
    static final String CHANNEL = "private_contact_exits";
    private static volatile boolean allowed;

    /**
     * The context is not read; the flag is false until status runs and is false again after reset.
     */
    static boolean canView(Context context) { return allowed; }

    /** Inviti, zone e percorsi, esclusi mittente e consensi sui percorsi. */
    static boolean viewerOperation(String operation) {
        // Because && binds tighter than ||, the exclusions apply only to "route:" operations;
        // "invite" and every "zone:" operation return true.
        return "invite".equals(operation) || operation.startsWith("zone:")
                || operation.startsWith("route:")
                        && !operation.equals("route:sender") && !operation.equals("route:allow")
                        && !operation.equals("route:deny");
    }

    static void reset(Context context) {
        allowed = false;
        clearNotifications(context);
    }

    static void clearNotifications(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        try {
            for (StatusBarNotification notification : manager.getActiveNotifications()) {
                // Only notifications on this channel are cancelled, each by its own tag and id.
                if (CHANNEL.equals(notification.getNotification().getChannelId())) {
                    manager.cancel(notification.getTag(), notification.getId());
                }
            }
        } catch (SecurityException ignored) {}
    }

    /** Applica il permesso ricevuto; se manca, svuota i membri e cancella le notifiche già emesse. */
    static JSONObject status(Context context, JSONObject response) throws JSONException {
        // Only a JSON boolean true grants access: a missing key or the string "true" both deny it.
        allowed = Boolean.TRUE.equals(response.opt("can_view_others"));
        if (!allowed) {
            // The response is modified in place and then returned.
            response.put("members", new JSONArray());
            clearNotifications(context);
        }
        return response;
    }
}
