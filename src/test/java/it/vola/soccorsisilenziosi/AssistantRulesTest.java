/*
 * Robolectric tests for the static AssistantSession broker: turn numbers, one phrase delivered per
 * listen, audio streamed only to the current turn, the hold and its lapse, and the emergency
 * reset. Further tests cover the speech language defaults, local topic matching and the standby
 * offer. AssistantSession keeps static state, so within a test each call builds on the previous
 * ones.
 */
package it.vola.soccorsisilenziosi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** The conversation broker, and the recognition language the wizard rests on. */
@RunWith(RobolectricTestRunner.class)
public class AssistantRulesTest {
    @Test public void aTurnDeliversOncePerPhraseAndEndsWithEmergency() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> heard = new ArrayList<>();
        AssistantSession.listen(heard::add, 25_000);
        // Offers tagged with an older turn are ignored.
        int turn = AssistantSession.turn();
        assertTrue(AssistantSession.wantsWords());
        AssistantSession.offer(turn - 1, "vecchio turno");
        // Blank text is not delivered; the first real phrase ends the listen, so "ancora" is
        // dropped.
        AssistantSession.offer(turn, "  ");
        AssistantSession.offer(turn, "che tempo fa");
        AssistantSession.offer(turn, "ancora");
        // Delivery is posted to the main looper, so nothing reaches heard until it is idled.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("che tempo fa"), heard);
        assertFalse(AssistantSession.wantsWords());

        AssistantSession.listen(heard::add, 25_000);
        int next = AssistantSession.turn();
        // A sink is attached to the new turn, so streaming for the old turn is refused.
        AssistantSession.attach(next, (data, count) -> true);
        assertTrue(AssistantSession.stream(next, new short[1600], 1600));
        assertFalse(AssistantSession.stream(turn, new short[1600], 1600));
        AssistantSession.hold(context);
        AssistantSession.speakingFor(3_000);
        assertTrue(AssistantSession.active() && AssistantSession.speaking());
        // Emergency clears the hold, the speaking flag and the listen, and detaches the stream.
        AssistantSession.emergency();
        assertFalse(AssistantSession.active() || AssistantSession.speaking() || AssistantSession.wantsWords());
        assertFalse(AssistantSession.stream(next, new short[1600], 1600));
    }

    @Test public void theHoldLapsesWithoutItsHeartbeatAndAListenTimesOut() {
        Context context = RuntimeEnvironment.getApplication();
        AssistantSession.hold(context);
        // The listen has a 2 s limit; after 3 s it has lapsed while the hold stands, and after 6 s
        // without renewal the hold lapses too.
        AssistantSession.listen(text -> { }, 2_000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        assertTrue(AssistantSession.active());
        assertFalse(AssistantSession.wantsWords());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        assertFalse("the screen stopped renewing its hold", AssistantSession.active());
    }

    @Test public void recognitionIsReadyWheneverTheVoiceStepIsHidden() {
        Context context = RuntimeEnvironment.getApplication();
        // The UI is Italian (no language packs): the step is hidden and Italian is ready.
        assertFalse(SpeechLanguage.stepShown(context));
        assertTrue(SpeechLanguage.ready(context));
        assertEquals("it", SpeechLanguage.listening(context));
        // With no stored codeLanguage the code counts as Italian; storing "en" breaks the match.
        assertTrue("an older code counts as Italian", SpeechLanguage.codeMatches(context));
        Prefs.get(context).edit().putString("codeLanguage", "en").commit();
        assertFalse(SpeechLanguage.codeMatches(context));
    }

    @Test public void localAnswersFindTheirTopicAcrossLinesAndScripts() {
        // A word in a non-Latin script, and a question on a second line, both map to PERMISSIONS.
        assertEquals(CompanionSetup.Topic.PERMISSIONS, CompanionSetup.topic("\u0627\u0630\u0648\u0646\u0627\u062a"));
        assertEquals(CompanionSetup.Topic.PERMISSIONS, CompanionSetup.topic("ciao\ncome do le autorizzazioni"));
        // The fear on the second line is what the reply answers.
        String reply = new CompanionDialogue().reply("ciao\nho paura", "", "", "");
        assertTrue(reply, reply.startsWith("Mi dispiace"));
    }

    @Test public void aDangerReportOffersTheStandbyUnlessItIsItselfDenied() {
        // A sentence that denies danger gets no standby offer.
        assertTrue(CompanionActions.offerStandby("Non so cosa fare, mi sento seguita"));
        assertFalse(CompanionActions.offerStandby("Non mi sento in pericolo"));
    }
}
