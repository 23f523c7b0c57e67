package it.vola.soccorsisilenziosi;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * The protection's recognizer: an ordinary open-vocabulary Vosk recognizer that also ends the
 * utterance as soon as the partial result holds the secret code, so the code is handled without
 * waiting for a pause.
 */
final class WakeRecognizer extends Recognizer {
    private final String code;
    private String result = "";

    WakeRecognizer(Model model, float sampleRate, String code) throws IOException {
        super(model, sampleRate);
        this.code = code == null ? "" : code;
    }

    /** True when a final result is ready; result() then gives it. */
    boolean feed(short[] pcm, int count) {
        if (acceptWaveForm(pcm, count)) {
            result = getResult();
            return true;
        }
        if (code.trim().isEmpty()) return false;
        String partial;
        try {
            partial = new JSONObject(getPartialResult()).optString("partial", "");
        } catch (JSONException malformed) {
            return false;
        }
        if (!Detector.hasCode(partial, code)) return false;
        result = getFinalResult();
        return true;
    }

    String result() {
        return result;
    }
}
