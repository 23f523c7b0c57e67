/*
 * Runs ProtectionService end to end on the stubs. `start()` completes onboarding, drops services
 * that setup started, and installs Voice so tests can speak phrases. Each test starts the service
 * through `protect()`, which waits until the service reports audio. It then feeds phrases with
 * `Voice.say`, accelerometer samples with `shake`, or main-looper time, and polls preferences with
 * `Flow.await` for the status strings the service writes. Sent SMS and calls are read from the
 * SmsManager and TelecomManager shadows. `stop()` destroys the service and joins the
 * offline-listener thread between tests.
 */
package it.vola.soccorsisilenziosi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Protection: the spoken code, then danger, raises the alarm. */
@RunWith(RobolectricTestRunner.class)
public class ProtectionJobsTest {
    private Application app;
    /**
     * Set by `protect()`; it stays null in tests that never start the service.
     */
    private ServiceController<ProtectionService> service;

    @Before public void start() throws Exception {
        Stubs.start();
        app = RuntimeEnvironment.getApplication();
        OnboardingJobsTest.completeSetup(app);
        // Clears services that setup may have started, so `getNextStartedService` returns only
        // what the test itself triggers.
        shadowOf(app).clearStartedServices();
        Voice.install();
    }

    @After public void stop() throws InterruptedException {
        if (service != null) service.destroy();
        // As when the process goes: the listener thread has ended before the next test starts.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("offline-listener")) thread.join(10_000);
    }

    private void protect() {
        protect(ProtectionService.RESUME);
    }

    private void protect(String action) {
        // `lastAudioAt` is static, so without this reset it would keep the previous test's value
        // and the await below would pass before this service heard anything.
        ProtectionService.lastAudioAt = 0; // as in a new process: nothing heard yet
        service = Robolectric.buildService(ProtectionService.class,
                new Intent(action).setClass(app, ProtectionService.class));
        service.create().startCommand(0, 1);
        Flow.await("listening", () -> ProtectionService.lastAudioAt > 0);
    }

    @Test public void theSpokenCodeThenDangerSendsTheAlarm() throws Exception {
        protect();
        Voice.say("luna viola");
        // Danger only raises the alarm after the code, so the code's status is awaited before the
        // danger phrase is spoken.
        Flow.await("the code", () -> Prefs.get(app).getString("status", "").startsWith("Codice riconosciuto"));
        Voice.say("non farmi male");
        Flow.await("the alarm SMS", () -> !Prefs.get(app).getString("smsStatus", "").isEmpty());
        android.content.SharedPreferences prefs = Prefs.get(app);
        assertEquals("SMS richiesto • attesa esito della rete", prefs.getString("sms2Status", ""));
        assertTrue(prefs.getBoolean("positionTrackingActive", false));
        // The alarm SMS: name and danger, to recipient 1 and 2; the radio accepts each part.
        org.robolectric.shadows.ShadowSmsManager.TextMultipartParams sms = shadowOf(service.get()
                .getSystemService(android.telephony.SmsManager.class).createForSubscriptionId(1))
                .getLastSentMultipartTextMessageParams();
        // Either recipient may have been sent to last on subscription 1, so the destination is
        // accepted from both.
        assertTrue(String.join("", sms.getParts()), String.join("", sms.getParts()).contains("Maria Rossi"));
        assertTrue(java.util.List.of("+393331234567", "+393337654321").contains(sms.getDestinationAddress()));
        // Firing each part's sent intent with RESULT_OK acts as the radio accepting it. Recipient
        // 2's result lands in sms2Status and recipient 1's in smsStatus.
        for (android.app.PendingIntent part : sms.getSentIntents()) part.send(app, android.app.Activity.RESULT_OK, null);
        String slot = sms.getDestinationAddress().endsWith("7654321") ? "sms2" : "sms";
        Flow.await("the SMS result", () -> prefs.getString(slot + "Status", "").equals("SMS inviato alla rete"));
        // The silent call: recipient 1 only, marked as the alarm call.
        java.util.List<org.robolectric.shadows.ShadowTelecomManager.OutgoingCallRecord> calls =
                shadowOf(app.getSystemService(android.telecom.TelecomManager.class)).getAllOutgoingCalls();
        // Exactly one call is placed, however many SMS recipients there are.
        assertEquals(1, calls.size());
        assertEquals("+393331234567", calls.get(0).address.getSchemeSpecificPart());
        assertEquals("+393331234567", prefs.getString("alarmCallNumber", ""));
        assertTrue(Stubs.portalEvents().contains("alarm_started"));
        // Telecom hands the alarm call to the app's InCallService: it is recognised as the quiet call.
        QuietInCallService inCall = PhoneCallJobsTest.bindAsTelecom();
        // The call is built from the recorded outgoing call, with the same address and the same
        // intent extras, so the service sees the call the app itself placed.
        android.telecom.ParcelableCall placed = new android.telecom.ParcelableCall.ParcelableCallBuilder()
                .setId("alarm").setState(android.telecom.Call.STATE_DIALING).setHandle(calls.get(0).address)
                .setHandlePresentation(android.telecom.TelecomManager.PRESENTATION_ALLOWED)
                .setCallDirection(android.telecom.Call.Details.DIRECTION_OUTGOING)
                .setIntentExtras(calls.get(0).extras).setExtras(new android.os.Bundle())
                .setCannedSmsResponses(new java.util.ArrayList<>()).setChildCallIds(new java.util.ArrayList<>())
                .setConferenceableCallIds(new java.util.ArrayList<>()).setDisconnectCause(new android.telecom.DisconnectCause(0))
                .setCreationTimeMillis(System.currentTimeMillis()).createParcelableCall();
        shadowOf(inCall).addCall(placed);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(prefs.getString("callUiStatus", "").startsWith("Chiamata di allarme identificata"));
        // Passes if any posted notice uses the alarm_call_hidden channel.
        boolean hidden = false;
        for (android.app.Notification n : shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications())
            hidden |= "alarm_call_hidden".equals(n.getChannelId());
        assertTrue("the alarm call's notice is the hidden one", hidden);
        // Skips other started activities until the emergency shade turns up; null means it was
        // never started.
        Intent shade;
        do shade = shadowOf(app).getNextStartedActivity();
        while (shade != null && !EmergencyShadeActivity.class.getName().equals(shade.getComponent().getClassName()));
        assertTrue("the black shade covers the screen", shade != null);
        // The call ends: the phone reports it idle and the screen is given back.
        shadowOf(inCall).removeCall(inCall.getCalls().get(0));
        app.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(android.telephony.TelephonyManager.EXTRA_STATE, android.telephony.TelephonyManager.EXTRA_STATE_IDLE));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("Luminosità precedente ripristinata", prefs.getString("callScreenStatus", ""));

        // Every 30 s the position goes out again, now with the fix the phone found.
        String firstPosition = prefs.getString("positionSmsEvent", "");
        // 28 s here and 3 s below pass the 30 s interval after the first position SMS. The GPS fix
        // is set in between, so the next message carries it.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(28, java.util.concurrent.TimeUnit.SECONDS);
        Stubs.gps(app, 45.4642, 9.19, 10f);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        Flow.await("the next position SMS", () -> !prefs.getString("positionSmsEvent", "").equals(firstPosition));
        String update = String.join("", shadowOf(service.get().getSystemService(android.telephony.SmsManager.class)
                .createForSubscriptionId(1)).getLastSentMultipartTextMessageParams().getParts());
        // Coordinates are written with six decimals, so 9.19 appears as 9.190000.
        assertTrue(update, update.contains("https://maps.google.com/?q=45.464200,9.190000"));

        // STOP_ALARM goes to the already running service as start id 2.
        service.withIntent(new Intent(ProtectionService.STOP_ALARM).setClass(app, ProtectionService.class)).startCommand(0, 2);
        Flow.await("the stop", () -> !prefs.getBoolean("positionTrackingActive", true));
        assertEquals("Allarme fermato: nessun nuovo invio posizione", prefs.getString("positionStatus", ""));
        Flow.await("the portal's end report", () -> {
            // A failed read of the portal events counts as "not yet" and keeps the wait going.
            try { return Stubs.portalEvents().contains("alarm_ended"); } catch (Exception e) { return false; }
        });
    }

    @Test public void aCryForHelpArmsAndASecondOneAlarms() {
        protect();
        Voice.say("aiuto");
        Flow.await("the automatic arming", () -> Prefs.get(app).getString("status", "").startsWith("Richiesta di aiuto sentita"));
        assertTrue(Prefs.get(app).getString("smsStatus", "").isEmpty());
        // The clock moves 3 s between the two cries, so the second one comes at a later time than
        // the first.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(3));
        Voice.say("aiutatemi");
        Flow.await("the alarm", () -> !Prefs.get(app).getString("smsStatus", "").isEmpty());
        // The second cry must lead to the same single alarm call as the spoken-code path.
        assertEquals(1, shadowOf(app.getSystemService(android.telecom.TelecomManager.class)).getAllOutgoingCalls().size());
    }

    @Test public void practiceRunsItsStepsWithoutSending() {
        android.app.Activity training = Robolectric.buildActivity(TrainingActivity.class).setup().get();
        // Tapping start only requests the PRACTICE action. The test checks that request and then
        // starts the service itself with it.
        Screens.tap(training.getWindow().getDecorView(), "Avvia esercitazione");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ProtectionService.PRACTICE, started.getAction());
        protect(ProtectionService.PRACTICE);
        assertEquals("PRACTICE_CODE", Prefs.get(app).getString("sessionMode", ""));
        Voice.say("luna viola");
        Flow.await("the practice's danger step", () -> "PRACTICE_DANGER".equals(Prefs.get(app).getString("sessionMode", "")));
        Voice.say("non farmi male");
        Flow.await("the practice's end", () -> "PRACTICE_DONE".equals(Prefs.get(app).getString("sessionMode", "")));
        // Practice must send no SMS and place no call, and it must record a positive origin for
        // the training reminder.
        assertTrue(Prefs.get(app).getString("smsStatus", "").isEmpty());
        assertTrue(shadowOf(app.getSystemService(android.telecom.TelecomManager.class)).getAllOutgoingCalls().isEmpty());
        assertTrue(TrainingReminder.origin(app) > 0);
    }

    /** The phone's accelerometer: 50 Hz samples of one acceleration, from time t for ms. */
    private long shake(android.hardware.Sensor accelerometer, long t, long ms, double g) {
        // Sends one event every 20 ms with the given g on the z axis, as g × 9.80665 m/s².
        // Timestamps are in nanoseconds, so milliseconds are scaled by 1,000,000. The end time is
        // returned so calls chain: shake(s, 1000, 200, 0.1) sends 10 events and returns 1200.
        android.hardware.SensorManager sensors = app.getSystemService(android.hardware.SensorManager.class);
        for (long at = 0; at < ms; at += 20) {
            float value = (float) (g * 9.80665);
            shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder
                    .newBuilder(accelerometer, new float[] {0f, 0f, value}).setTimestamp((t + at) * 1_000_000L).build());
        }
        return t + ms;
    }

    @Test public void aFallIsCheckedStoBeneCancelsAndNoAnswerAlarms() throws Exception {
        android.hardware.Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
        shadowOf(app.getSystemService(android.hardware.SensorManager.class)).addSensor(accelerometer);
        protect();
        // Four seconds of looper time let fall detection start before any samples are sent.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("Rilevamento cadute attivo", Prefs.get(app).getString("fallStatus", ""));
        long t = shake(accelerometer, 1_000, 200, 0.1);   // free fall
        t = shake(accelerometer, t, 40, 3.0);               // impact
        // 6.5 s of stillness after the impact is enough to raise the check notice.
        t = shake(accelerometer, t, 6_500, 1.0);            // lying still
        Flow.await("the fall check", () -> {
            try { return shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(7) != null; }
            catch (RuntimeException e) { return false; }
        });
        // The check is the notice under id 7. Its first action must be Sto bene.
        android.app.Notification check = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(7);
        assertEquals("Sto bene", check.actions[0].title.toString());
        // Tapping Sto bene delivers the action's saved intent to the running service as start id
        // 2.
        service.withIntent(shadowOf(check.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertEquals("Hai confermato di stare bene: nessun allarme", Prefs.get(app).getString("fallStatus", ""));

        // A second fall 1 s later, this time followed by 33 s of stillness with no answer, must
        // end in the alarm.
        t = shake(accelerometer, t + 1_000, 200, 0.1);
        t = shake(accelerometer, t, 40, 3.0);
        shake(accelerometer, t, 33_000, 1.0);
        Flow.await("the fall alarm", () -> !Prefs.get(app).getString("smsStatus", "").isEmpty());
    }

    @Test public void wordStandbyWaitsForTheCodeWhileTheCompanionTalks() {
        CompanionActivity companion = Robolectric.buildActivity(CompanionActivity.class).setup().windowFocusChanged(true).get();
        android.view.View screen = companion.getWindow().getDecorView();
        // The question goes into the companion's first text field.
        Screens.fields(screen).get(0).setText("metti la protezione in attesa");
        Screens.tap(screen, "Invia domanda");
        Intent wait = shadowOf(app).getNextStartedService();
        // The companion turns this request into a WAIT_WORD start, which the test then delivers
        // itself.
        assertEquals("it.vola.soccorsisilenziosi.WAIT_WORD", wait.getAction());
        protect("it.vola.soccorsisilenziosi.WAIT_WORD");
        // The static flag is set by the WAIT_WORD start and must clear once the code is heard.
        assertTrue(ProtectionService.wordStandby);
        Voice.say("luna viola");
        Flow.await("the code", () -> Prefs.get(app).getString("status", "").startsWith("Codice riconosciuto"));
        Flow.await("the end of standby", () -> !ProtectionService.wordStandby);
    }

    @Test public void theWatchdogReportsAStalledMicrophone() {
        protect();
        // 12 s of normal listening first, so the watchdog has a baseline of fresh audio.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(12, java.util.concurrent.TimeUnit.SECONDS);
        Voice.stall(5_000);
        try {
            Thread.sleep(200); // the frame being read when the microphone stalls still arrives
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // 46 s more with no new microphone data lets the watchdog fire and write its status.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(46, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("Microfono senza nuovi dati: tentativo di ripristino", Prefs.get(app).getString("status", ""));
        // The health notice under id 2 must carry the interrupted-microphone text.
        android.app.Notification health = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(2);
        assertEquals("Microfono interrotto: verifica lo stato nell’app.",
                health.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
    }
}
