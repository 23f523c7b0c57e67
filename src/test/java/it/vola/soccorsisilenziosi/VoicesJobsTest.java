package it.vola.soccorsisilenziosi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.k2fsa.sherpa.onnx.ToneAlphabet;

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
        // The host's part: Android binds the voice service, and the phone's player decodes its WAV.
        Intent bind = new Intent(app, ItalianVoiceService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(ItalianVoiceService.class, bind).create().get().onBind(bind));
        ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource("MediaDataSource"),
                new ShadowMediaPlayer.MediaInfo(1_000, 0));
        listenToTheGuide();
        Flow.await("the neural voice", () -> logged().stream().anyMatch(line -> line.startsWith("player started")));
        String first = GuideVoice.split(AssistantInfo.spokenSummary(app) + ". "
                + SetupWizardActivity.guideStep(6)).get(0);
        assertTrue(logged().contains("client received WAV bytes=" + (44 + 2 * ToneAlphabet.speak(first).length)));
        assertEquals("the phone's voice stays silent", null, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    /** The voice's log lines. */
    private static List<String> logged() {
        return ShadowLog.getLogsForTag("H24Voice").stream().map(item -> item.msg).toList();
    }
}
