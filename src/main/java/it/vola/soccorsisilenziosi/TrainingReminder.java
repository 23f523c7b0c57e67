/*
 * A periodic WorkManager job that posts a practice reminder notification. started and completed
 * reset the stored timestamps and re-enqueue the unique work, which replaces any queued run. Each
 * run re-checks TrainingClock against the later of the start and completion times. It notifies
 * only when due, then records the reminder time, which pushes the next due date 15 days on. The
 * static entry points and doWork share the class lock.
 */
package it.vola.soccorsisilenziosi;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/** Sends a two-week voice-training reminder without starting anything automatically. */
public final class TrainingReminder extends Worker {
    private static final String WORK = "voice-practice";
    private static final String CHANNEL = "practice";
    private static final int NOTIFICATION = 15;

    public TrainingReminder(@NonNull Context context, @NonNull WorkerParameters parameters) { super(context, parameters); }

    /** Replacing a queued run cannot duplicate reminders: doWork only notifies when the clock is due. */
    public static void schedule(Context context, boolean restart) {
        long origin = origin(context);
        // An origin of 0 means training was never started or completed, so nothing is enqueued.
        if (origin == 0) return;
        // Delay until the next due time. With origin at day 0 and no reminder yet, next is day 15,
        // so at day 3 the delay is 12 days; past-due times clamp to 0.
        long delay = Math.max(0, TrainingClock.next(origin, Prefs.get(context).getLong("trainingReminded", 0))
                - System.currentTimeMillis());
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(TrainingReminder.class, 15, TimeUnit.DAYS)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS).build();
        // KEEP leaves an already queued job and its timing untouched, so the new delay only
        // applies when restart replaces it.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK,
                restart ? ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE : ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * The later of the two timestamps. started zeroes completion, so a fresh start is never masked
     * by an older completion.
     */
    public static long origin(Context context) {
        return Math.max(Prefs.get(context).getLong("trainingCompleted", 0),
                Prefs.get(context).getLong("trainingStarted", 0));
    }

    /**
     * Starting stamps the current time, clears completion and the last reminder, then replaces the
     * queued job so its delay counts from now.
     */
    public static synchronized void started(Context context) {
        Prefs.get(context).edit().putLong("trainingStarted", System.currentTimeMillis())
                .putLong("trainingCompleted", 0)
                .putLong("trainingReminded", 0).apply();
        schedule(context, true);
    }

    /**
     * Completion restarts the 15-day count from now and removes any reminder still on screen.
     */
    public static synchronized void completed(Context context) {
        Prefs.get(context).edit().putLong("trainingCompleted", System.currentTimeMillis())
                .putLong("trainingReminded", 0).apply();
        schedule(context, true);
        context.getSystemService(NotificationManager.class).cancel(NOTIFICATION);
    }

    @NonNull @Override public Result doWork() {
        // Same lock as the static synchronized methods, so a run cannot interleave with started or
        // completed in this process.
        synchronized (TrainingReminder.class) {
        Context context = getApplicationContext();
        long now = System.currentTimeMillis();
        // due is false when origin is 0, so an early or extra run just succeeds without notifying.
        if (!TrainingClock.due(origin(context), Prefs.get(context).getLong("trainingReminded", 0), now))
            return Result.success();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Without the notification permission (API 33 and up) or with notifications off, the run
        // succeeds without recording trainingReminded, so the next periodic run tries again.
        if ((Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) || !manager.areNotificationsEnabled())
            return Result.success();
        // The channel is created on every notification; recreating an existing id keeps the user's
        // changed settings.
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                L10n.literal(context, "Promemoria esercitazione"), NotificationManager.IMPORTANCE_DEFAULT);
        channel.setSound(null, null); channel.enableVibration(false); manager.createNotificationChannel(channel);
        // Tapping opens the practice screen without the autoStart extra, so nothing begins until
        // the user presses start.
        PendingIntent open = PendingIntent.getActivity(context, NOTIFICATION,
                new Intent(context, TrainingActivity.class).putExtra("enroll", false),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // VISIBILITY_PRIVATE hides the text on a secure lock screen, and auto-cancel clears the
        // notification when tapped.
        manager.notify(NOTIFICATION, new Notification.Builder(context, CHANNEL).setSmallIcon(R.drawable.shield)
                .setContentTitle(L10n.literal(context, "È il momento della prova"))
                .setContentText(L10n.literal(context, "Ripassa il codice vocale. L’esercitazione non invia chiamate o SMS."))
                .setVisibility(Notification.VISIBILITY_PRIVATE).setContentIntent(open).setAutoCancel(true).build());
        // Recording now makes the next due time now plus 15 days.
        Prefs.get(context).edit().putLong("trainingReminded", now).apply();
        return Result.success();
        }
    }
}
