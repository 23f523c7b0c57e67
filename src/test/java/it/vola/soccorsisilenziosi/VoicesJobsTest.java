/*
 * Runs the setup guide's "listen to the next step" action two ways under Robolectric and checks
 * what is spoken. One test reads back the phone's text-to-speech output. The other downloads the
 * male neural voice from the companion screen and routes the voice service through
 * Voice.neuralVoice. It then lets each spoken chunk play out on the main looper and checks the
 * H24Voice log lines and the shared memory of each reply.
 */
package it.vola.soccorsisilenziosi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SharedMemory;
import android.view.View;

import com.k2fsa.sherpa.onnx.ToneAlphabet;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The guide's voice: the phone's own offline voice, or the Italian neural voice once it is
 * downloaded (the stand-in voice files of the stub server, spoken by the sherpa-onnx stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class VoicesJobsTest {
    private Application app;

    @Before public void start() {
        Stubs.start();
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the flag is stored before any activity is built.
        Prefs.get(app).edit().putBoolean(SetupGuideControl.PREFERENCE, true).commit();
    }

    private void listenToTheGuide() {
        android.app.Activity guide = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        Screens.tap(guide.getWindow().getDecorView(), "Ascolta il prossimo passo");
    }

    @Test public void theGuideSpeaksThroughThePhonesVoice() {
        Voice.phoneVoice(app, "it-it-x-female-local", Locale.ITALY);
        listenToTheGuide();
        String spoken = Voice.heard();
        assertTrue(spoken, spoken.startsWith("Protezione: "));
    }

    @Test public void aDownloadedVoiceSpeaksTheGuide() {
        Voice.phoneVoice(app, "it-it-x-female-local", Locale.ITALY);
        CompanionActivity companion = Robolectric.buildActivity(CompanionActivity.class).setup().windowFocusChanged(true).get();
        View root = companion.getWindow().getDecorView();
        Screens.tap(root, "Voce e memoria  +");
        Screens.tap(root, "Scarica la voce per il dialogo · Uomo (31 MB)");
        Flow.await("the voice download", () -> ItalianVoice.installed(app, "male"));
        // Must come after the download and before the tap, because the service binding is
        // registered here.
        Voice.neuralVoice(app);
        listenToTheGuide();
        List<String> phrase = GuideVoice.split(AssistantInfo.spokenSummary(app) + ". "
                + SetupWizardActivity.guideStep(SetupWizardActivity.PERMISSIONS));
        for (int chunk = 1; chunk <= phrase.size(); chunk++) {
            // One chunk at a time: wait until the player has started as many times as this chunk's
            // number. Then run the main looper for one second, the length given to the media in
            // Voice.neuralVoice, so the chunk completes and the next one can start.
            int started = chunk;
            Flow.await("the neural voice", () -> count("player started") == started);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the chunk plays to its end
        }
        // A 44-byte WAV header plus two bytes per sample of the first chunk: a chunk of 1,000
        // samples would log bytes=2044.
        assertTrue(logged().contains("client received WAV bytes=" + (44 + 2 * ToneAlphabet.speak(phrase.get(0)).length)));
        assertEquals(phrase.size(), count("player completed"));
        assertEquals("the phone's voice stays silent", null, ShadowTextToSpeech.getLastTextToSpeechInstance());
        for (SharedMemory played : Voice.REPLIES) {
            // SharedMemory.getSize throws IllegalStateException once the memory is closed, so this
            // checks that the client closed every reply it played.
            assertThrows("a played chunk's memory is closed", IllegalStateException.class, played::getSize);
        }
    }

    /** The voice's log lines. */
    private static List<String> logged() {
        return ShadowLog.getLogsForTag("H24Voice").stream().map(item -> item.msg).toList();
    }

    private static long count(String start) {
        return logged().stream().filter(line -> line.startsWith(start)).count();
    }
}
