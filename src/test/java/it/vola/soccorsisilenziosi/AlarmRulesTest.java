/*
 * Robolectric tests for the rules the alarm depends on: recipient normalisation and
 * de-duplication, the screen dimming for the fire brigade number, the generation gate on sending,
 * the voice verification policy, and how SMS part results build up in preferences. The SMS test
 * seeds preferences for recipient 2, then drives SmsResultReceiver with ordered broadcasts, so the
 * order of the deliver calls matters.
 */
package it.vola.soccorsisilenziosi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the alarm rests on: who is reached, when a session may send, what the SMS did. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {
    @Test public void recipientsAreValidatedAndARepeatedNumberIsDropped() {
        // The "0039" prefix becomes "+39", and spaces, brackets, dashes and dots are removed.
        assertEquals("+393331234567", RecipientPlan.normalize(" 0039 (333) 123-45.67 "));
        assertTrue(RecipientPlan.valid("112"));
        assertFalse(RecipientPlan.valid("+39333123456789012"));
        assertFalse(RecipientPlan.valid("333-abc"));
        assertFalse(RecipientPlan.valid(""));

        // Two different recipients give two targets; only the first is a call target, and the
        // second has slot 2.
        List<RecipientPlan.Target> both = RecipientPlan.create("+39 333 1234567", "333 7654321");
        assertEquals(2, both.size());
        assertEquals(2, both.get(1).slot);
        assertEquals(1, RecipientPlan.callTargets(both).size());
        assertEquals("+393331234567", RecipientPlan.callTargets(both).get(0).number);

        // Both entries normalise to the same number, so only one target remains.
        List<RecipientPlan.Target> repeated = RecipientPlan.create("+39 333 1234567", "0039333-1234567");
        assertEquals(1, repeated.size());
        assertTrue(RecipientPlan.create("abc", "").isEmpty());
        assertEquals("positionSms2", RecipientPlan.smsPrefix("position", 2));
        assertEquals("sms", RecipientPlan.smsPrefix("alarm", 1));
    }

    @Test public void theFireBrigadeNumberDimsTheScreenForThePhoneApp() {
        Context app = RuntimeEnvironment.getApplication();
        // The phone role is granted first, because the expected message is the one for the phone
        // app.
        DialerJobsTest.holdThePhoneRole(app);
        assertEquals("Schermo oscurato al minimo per la chiamata di emergenza",
                new EmergencyDisplayController(app).begin("115"));
    }

    @Test public void onlyTheCurrentLiveGenerationMaySend() {
        SessionState session = new SessionState();
        // Before any mode is entered, no generation can send; -1 is used as a probe.
        assertFalse(session.canSend(-1));
        session.enter(SessionState.Mode.PRACTICE_CODE);
        long practice = session.generation();
        // A practice generation never sends.
        assertFalse(session.canSend(practice));
        assertTrue(session.advance(practice, SessionState.Mode.PRACTICE_DANGER));
        // The first advance starts a new generation, so a second advance with the old number is
        // refused.
        assertFalse("an old generation does not advance", session.advance(practice, SessionState.Mode.LIVE));
        session.enter(SessionState.Mode.LIVE);
        long live = session.generation();
        assertTrue(session.canSend(live));
        session.enter(SessionState.Mode.LIVE);
        assertFalse("re-entering the same mode starts a new generation", session.canSend(live));
    }

    @Test public void voiceIsVerifiedForEnrollmentAndWhenRequired() {
        // ENROLL verifies whatever the flags say, and PRACTICE_DANGER never does, even with both
        // flags set.
        assertTrue(WakePolicy.verifyVoice(SessionState.Mode.ENROLL, false, false));
        assertFalse(WakePolicy.verifyVoice(SessionState.Mode.LIVE, false, false));
        assertTrue(WakePolicy.verifyVoice(SessionState.Mode.LIVE, true, false));
        assertFalse(WakePolicy.verifyVoice(SessionState.Mode.PRACTICE_CODE, false, false));
        assertTrue(WakePolicy.verifyVoice(SessionState.Mode.PRACTICE_CODE, false, true));
        assertFalse(WakePolicy.verifyVoice(SessionState.Mode.PRACTICE_DANGER, true, true));
    }

    @Test public void smsStatusIsWrittenOnceEveryPartIsIn() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = Prefs.get(context);
        // Event send-1 expects two parts, with no errors and no parts done yet.
        prefs.edit().putString("sms2Event", "send-1").putInt("sms2Parts", 2).putInt("sms2Errors", 0)
                .putStringSet("sms2Done", new HashSet<>()).putString("sms2Status", "in attesa").commit();

        // A result for another event changes nothing.
        deliver(context, "stale", 0, Activity.RESULT_OK);
        assertTrue(prefs.getStringSet("sms2Done", null).isEmpty());
        deliver(context, "send-1", 0, Activity.RESULT_OK);
        // One of two parts is in, so the status is not written yet.
        assertEquals("in attesa", prefs.getString("sms2Status", ""));
        // Result code 4 on the second part counts as one error, and now that both parts are in,
        // the status names the code.
        deliver(context, "send-1", 1, 4);
        assertEquals(1, prefs.getInt("sms2Errors", 0));
        assertEquals("SMS non inviato: errore 4", prefs.getString("sms2Status", ""));
    }

    /** As the radio reports a sent part: an ordered broadcast to the manifest's receiver. */
    private static void deliver(Context context, String event, int part, int result) {
        // The action carries the event and the part, so each part gets its own intent.
        Intent intent = new Intent(context, SmsResultReceiver.class)
                .setAction(context.getPackageName() + ".SMS_SENT." + event + "." + part)
                .putExtra("event", event).putExtra("part", part)
                .putExtra("channel", "alarm").putExtra("recipient", 2);
        // The given result becomes the ordered broadcast's initial result code, which the receiver
        // reads as the radio's outcome.
        context.sendOrderedBroadcast(intent, null, null, null, result, null, null);
        // The receiver runs on the main looper, so it is idled before the preferences are
        // asserted.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }
}
