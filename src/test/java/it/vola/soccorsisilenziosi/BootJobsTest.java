/*
 * Checks that, with setup completed and a family pairing stored, a boot-completed broadcast posts
 * the protection notice (id 2) and the family resume notice (id 8296). It also checks that the
 * broadcast sets the status text and leaves exactly one enqueued "voice-practice" job. All work is
 * cancelled first, so the job counted can only come from the boot handling.
 */
package it.vola.soccorsisilenziosi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** After a reboot: the protection's notice, the practice reminder and the family's resume notice. */
@RunWith(RobolectricTestRunner.class)
public class BootJobsTest {
    @Test public void aRebootPostsTheNoticesAndKeepsThePracticeReminder() throws Exception {
        Stubs.start();
        Application app = RuntimeEnvironment.getApplication();
        OnboardingJobsTest.completeSetup(app);
        FamilyLocationService.state(app).edit().putString("pairing", "p1").commit();
        // get() blocks until the cancellation has finished, so old work cannot be counted.
        WorkManager.getInstance(app).cancelAllWork().getResult().get();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Receivers run on the main looper, which is idled before the notices are read.
        ShadowLooper.idleMainLooper();

        NotificationManager notices = app.getSystemService(NotificationManager.class);
        Notification protection = shadowOf(notices).getNotification(2);
        assertEquals("Apri per riattivare la protezione",
                protection.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Riapri l’app per riattivare il microfono dopo il riavvio.", Prefs.get(app).getString("status", ""));
        Notification family = shadowOf(notices).getNotification(8296);
        assertEquals(FamilyText.t(app, "resume"), family.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<WorkInfo> reminder = WorkManager.getInstance(app).getWorkInfosForUniqueWork("voice-practice").get();
        assertEquals(1, reminder.size());
        assertTrue(reminder.get(0).getState() == WorkInfo.State.ENQUEUED);
    }
}
