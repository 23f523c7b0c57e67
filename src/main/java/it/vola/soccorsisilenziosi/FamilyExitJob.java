/*
 * Runs as a periodic background job that fetches contacts' zone-exit events and shows one
 * notification per event. The work runs on its own thread. Each event is acknowledged to the
 * server after its notification is posted. onStopJob sets a shared flag that the thread checks
 * between events.
 */
package it.vola.soccorsisilenziosi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FamilyExitJob extends JobService {
    private static final String CHANNEL = "private_contact_exits";
    private AtomicBoolean stopRequested;

    static void schedule(Context context) {
        // Job id 8297 is kept across reboots and runs every 15 minutes when any network is
        // available; scheduling with the same id replaces the earlier job.
        context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(8297,
                new ComponentName(context, FamilyExitJob.class)).setPersisted(true)
                .setPeriodic(15L * 60L * 1000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // Each run gets a new flag, so stopping one run cannot affect the thread of a later one.
        AtomicBoolean stop = stopRequested = new AtomicBoolean();
        new Thread(() -> {
            try {
                NotificationManager manager = getSystemService(NotificationManager.class);
                String type = FamilyText.t(this, "exitAlert");
                manager.createNotificationChannel(new NotificationChannel(CHANNEL, type, NotificationManager.IMPORTANCE_DEFAULT));
                // If notifications are off or this channel is blocked, no events are fetched or
                // acknowledged.
                if (!manager.areNotificationsEnabled() || manager.getNotificationChannel(CHANNEL).getImportance() == NotificationManager.IMPORTANCE_NONE) return;
                JSONObject result = FamilyApi.authenticated(this, "/rest/v1/rpc/h24_family_zone",
                        FamilyApi.args("op", "events", "arg", new JSONObject()));
                // When the server does not report can_view_others as true, local access state is
                // reset and nothing is shown.
                if (!Boolean.TRUE.equals(result.opt("can_view_others"))) {
                    FamilyAccess.reset(this);
                    return;
                }
                JSONArray events = result.getJSONArray("events");
                for (int index = 0; index < events.length(); index++) {
                    if (stop.get()) return;
                    JSONObject event = events.getJSONObject(index);
                    String eventId = event.getString("event_id");
                    // The offset timestamp is converted to the device's time zone and shown as
                    // hours and minutes.
                    String time = OffsetDateTime.parse(event.getString("occurred"))
                            .toInstant().atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"));
                    // The event id is the notification tag, so each event has its own notification
                    // and posting the same event again replaces it.
                    manager.notify(eventId, 1, new Notification.Builder(this, CHANNEL)
                            .setSmallIcon(android.R.drawable.ic_dialog_map).setContentTitle(type)
                            .setContentText(event.getString("sender_name") + " · "
                                    + FamilyText.t(this, "exitTime") + " " + time)
                            .setOnlyAlertOnce(true).setAutoCancel(true).build());
                    // If an ack fails, the exception ends the loop and the remaining events are
                    // not handled in this run.
                    FamilyApi.authenticated(this, "/rest/v1/rpc/h24_family_zone",
                            FamilyApi.args("op", "ack", "arg", FamilyApi.args("event_id", eventId)));
                }
            } catch (Exception ignored) { } finally {
                // After onStopJob the system has already ended the job, so jobFinished is called
                // only when no stop was requested.
                if (!stop.get()) jobFinished(parameters, false);
            }
        }, "contact-exit-notifications").start();
        // True tells the system the work goes on in the thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // Returning true asks the system to run the stopped job again.
        if (stopRequested != null) stopRequested.set(true);
        return true;
    }
}
