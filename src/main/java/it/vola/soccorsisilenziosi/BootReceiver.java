/*
 * Handles only boot-completed and package-replaced broadcasts. On either one it reschedules the
 * training reminder. If the "enabled" preference is set, it also saves a status message and posts
 * notification 2 on the low-importance "protection" channel, which opens MainActivity and is
 * cancelled when tapped.
 */
package it.vola.soccorsisilenziosi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()))
            return;
        // This runs before the enabled check, so the reminder is rescheduled even when protection
        // is off.
        TrainingReminder.schedule(context, false);
        if (!Prefs.get(context).getBoolean("enabled", false))
            return;
        Prefs.status(context, "Riapri l’app per riattivare il microfono dopo il riavvio.");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel is created here because posting on a channel that does not exist fails;
        // creating an existing channel again does not reset it.
        manager.createNotificationChannel(new NotificationChannel("protection",
                L10n.literal(context, "Stato protezione"), NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A SecurityException from notify is ignored, so the receiver finishes normally and the
        // saved status text remains.
        try {
            manager.notify(2, new Notification.Builder(context, "protection")
                    .setSmallIcon(R.drawable.shield).setContentTitle(L10n.literal(context, "H24-24"))
                    .setContentText(L10n.literal(context, "Apri per riattivare la protezione"))
                    .setContentIntent(open).setAutoCancel(true).build());
        } catch (SecurityException ignored) { }
    }
}
