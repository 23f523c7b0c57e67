/*
 * Exercises AssistantClient, SpeechModels and ItalianVoice against the server that Stubs.start
 * launches before each test. The assistant test registers, chats, and repeats a search until the
 * server answers 429, then checks that only a 401 drops the link. The download tests check how a
 * model download moves through its states, and that an altered voice download is refused without
 * leaving its model file behind.
 */
package it.vola.soccorsisilenziosi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The online parts against the stub server: the assistant's failures, the model and voice downloads. */
@RunWith(RobolectricTestRunner.class)
public class OnlineRulesTest {
    private Context context;

    @Before public void start() {
        Stubs.start();
        context = RuntimeEnvironment.getApplication();
    }

    @Test public void a429IsABusyProviderAndA401DropsTheLink() throws Exception {
        AssistantClient.register(context, AssistantClient.version());
        assertTrue(AssistantClient.linked(context));
        // The server's reply echoes the message it received, which proves the chat reached it.
        JSONObject answer = AssistantClient.chat(context, "che ore sono", new JSONArray(), () -> true);
        assertTrue(answer.getString("reply"), answer.getString("reply").contains("che ore sono"));
        AssistantClient.Failure busy = null;
        // Up to eight searches are made, keeping the first failure. If none fails, busy stays null
        // and the status check throws.
        for (int i = 0; i < 8 && busy == null; i++) {
            try {
                AssistantClient.search(context, "meteo domani", "web", () -> true);
            } catch (AssistantClient.Failure failure) {
                busy = failure;
            }
        }
        assertEquals(429, busy.status);
        // A 429 is a short retry with a positive delay of at most 10 seconds, and it leaves the
        // link in place.
        assertTrue(busy.shortRetry() && busy.retrySeconds > 0 && busy.retrySeconds <= 10);
        assertTrue("a busy provider keeps the link", AssistantClient.linked(context));

        int before = AssistantClient.version();
        // Overwriting the stored credential makes the next call use a token the server refuses
        // with 401.
        AssistantVault.write(context, AssistantVault.Slot.AUTH, new JSONObject().put("token", "revoked"));
        try {
            AssistantClient.chat(context, "sei ancora lì", new JSONArray(), () -> true);
            fail("a revoked credential is refused");
        } catch (AssistantClient.Failure expired) {
            assertEquals(401, expired.status);
        }
        assertFalse(AssistantClient.linked(context));
        // A 401 both unlinks and changes the version read before the call.
        assertNotEquals(before, AssistantClient.version());
    }

    @Test public void aModelDownloadRunsThenInstallsOrFails() throws Exception {
        assertEquals(SpeechModels.State.IDLE, SpeechModels.state("en"));
        // start switches the state to RUNNING before it returns, and the download then runs in the
        // background.
        SpeechModels.start(context, "en");
        assertEquals(SpeechModels.State.RUNNING, SpeechModels.state("en"));
        waitWhileRunning("en");
        assertTrue(SpeechModels.installed(context, "en"));
        assertEquals(SpeechModels.State.IDLE, SpeechModels.state("en"));
        // An installed model's folder holds the downloaded file, and the state is back to IDLE.
        assertTrue(new File(ConversationMic.modelFolder(context, "en"), "stand-in.txt").isFile());

        assertFalse(SpeechModels.available("ar"));
        SpeechModels.start(context, "ar");
        // For a language with no model, start does nothing and the state stays IDLE.
        assertEquals("no model for the language: nothing starts", SpeechModels.State.IDLE, SpeechModels.state("ar"));
        try {
            // Asking for the folder of a model that is not installed throws an IOException instead
            // of returning a path.
            ConversationMic.modelFolder(context, "fr");
            fail("a model that is not installed is an IOException");
        } catch (java.io.IOException expected) {
        }
    }

    @Test public void aVoiceWhoseModelMissesItsPinnedHashIsRefused() throws Exception {
        // Switched back off in finally, so the altered host cannot leak into other tests.
        Stubs.voiceHostAlters(true);
        try {
            ItalianVoice.prepare(context, "female");
            fail("an altered voice model is refused");
        } catch (java.io.IOException expected) {
            assertEquals("Incomplete voice resource", expected.getMessage());
        } finally {
            Stubs.voiceHostAlters(false);
        }
        assertFalse(ItalianVoice.installed(context, "female"));
        // After the refusal, the voice is not installed and no model file is left in its
        // directory.
        assertFalse(new File(ItalianVoice.directory(context, "female"), "voice.onnx").exists());
    }

    /**
     * Waits at most 200 times 50 ms, which is 10 seconds, and returns silently if the download is
     * still running, leaving the caller's assertions to fail.
     */
    private static void waitWhileRunning(String language) throws InterruptedException {
        for (int i = 0; i < 200 && SpeechModels.state(language) == SpeechModels.State.RUNNING; i++)
            Thread.sleep(50);
    }
}
