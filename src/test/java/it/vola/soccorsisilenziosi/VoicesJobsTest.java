package it.vola.soccorsisilenziosi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The guide's voice. The Italian neural voice needs its piper files and their hashes
 * (companion/italian-voices.properties), which no registry serves: without them the guide speaks
 * with the phone's own offline voice, as here.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicesJobsTest {
    @Test public void theGuideSpeaksThroughThePhonesVoice() {
        Stubs.start();
        Application app = RuntimeEnvironment.getApplication();
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        ShadowTextToSpeech.addVoice(new Voice("it-it-x-female-local", Locale.ITALY, Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, false, Set.of("embeddedTts")));
        Prefs.get(app).edit().putBoolean(SetupGuideControl.PREFERENCE, true).commit();
        android.app.Activity guide = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        Screens.tap(guide.getWindow().getDecorView(), "Ascolta il prossimo passo");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();
        String spoken = shadowOf(tts).getSpokenTextList().get(0);
        assertTrue(spoken, spoken != null && spoken.startsWith("Protezione: "));
    }
}
