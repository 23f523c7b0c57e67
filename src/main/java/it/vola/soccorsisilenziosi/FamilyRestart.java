/*
 * Reacts to device boot and to this app being updated by resetting FamilyAccess, then either
 * reschedules a pending revoke job or, when a pairing is stored and
 * FamilyLocationService.permitted allows it, posts a notice that opens FamilyActivity when tapped.
 * The revoke branch returns early, so no notice is posted while a revoke is still pending.
 */
package it.vola.soccorsisilenziosi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class FamilyRestart extends BroadcastReceiver {
    private static final int NOTIFICATION = 8296;

    @Override public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored, so none of the work below runs outside boot or a package
        // replacement.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
        FamilyAccess.reset(context);
        SharedPreferences state = FamilyLocationService.state(context);
        if (state.contains("revoke")) { FamilyRevoke.schedule(context); return; }
        if (!state.contains("pairing") || !FamilyLocationService.permitted(context)) return;
        // NOTIFICATION serves as both the request code and the notification id, so each restart
        // updates the same intent and the same notice.
        PendingIntent open = PendingIntent.getActivity(context, NOTIFICATION,
                new Intent(context, FamilyActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notice = new Notification.Builder(context, "h24_family_location")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(FamilyText.t(context, "title"))
                .setContentText(FamilyText.t(context, "resume"))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        // A SecurityException from notify is swallowed and the notice is simply not shown.
        try { context.getSystemService(NotificationManager.class).notify(NOTIFICATION, notice); }
        catch (SecurityException ignored) { }
    }
}
