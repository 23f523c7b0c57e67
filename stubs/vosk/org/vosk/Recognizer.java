// Stand-in for Vosk's Recognizer (test class path only): it hears the plain tone alphabet that the
// sherpa-onnx stand-in speaks (com.k2fsa.sherpa.onnx.ToneAlphabet) and answers in Vosk's JSON:
// "partial" while a phrase goes on, then "text" with "result" word timings after 500 ms of silence.
package org.vosk;

import com.k2fsa.sherpa.onnx.ToneAlphabet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Recognizer implements AutoCloseable {
    private static final int THRESHOLD = 300;
    private static final int ENDPOINT = ToneAlphabet.RATE / 2;

    private final List<String> words = new ArrayList<>();
    private final List<double[]> times = new ArrayList<>();
    private final StringBuilder word = new StringBuilder();
    private short[] tone;
    private int toneFill;
    private long position;
    private long wordStart;
    private long lastToneEnd = -1;
    private String result = "{\"text\" : \"\"}";

    public Recognizer(Model model, float sampleRate) throws IOException {
        if (sampleRate != ToneAlphabet.RATE) throw new IOException("stand-in hears 16 kHz only");
    }

    /**
     * The flag is ignored and results always carry word timings under "result", whereas Vosk adds
     * them only after setWords(true).
     */
    public void setWords(boolean words) {
    }

    public boolean acceptWaveForm(short[] data, int length) {
        boolean endpoint = false;
        for (int i = 0; i < length; i++, position++) {
            short s = data[i];
            if (tone != null) {
                tone[toneFill++] = s;
                if (toneFill == tone.length) {
                    char heard = ToneAlphabet.hear(tone);
                    if (heard != '?') word.append(heard);
                    tone = null;
                    lastToneEnd = position + 1;
                }
                continue;
            }
            if (Math.abs(s) > THRESHOLD) {
                if (word.length() == 0) wordStart = position;
                else if (position - lastToneEnd >= ToneAlphabet.WORD_GAP * 3 / 4) {
                    endWord();
                    wordStart = position;
                }
                tone = new short[ToneAlphabet.TONE];
                toneFill = 0;
                tone[toneFill++] = s;
            } else if (lastToneEnd >= 0 && position - lastToneEnd >= ENDPOINT) {
                result = finish();
                endpoint = true;
            }
        }
        return endpoint;
    }

    private void endWord() {
        if (word.length() == 0) return;
        words.add(word.toString());
        times.add(new double[] {wordStart / (double) ToneAlphabet.RATE, lastToneEnd / (double) ToneAlphabet.RATE});
        word.setLength(0);
    }

    private String finish() {
        endWord();
        StringBuilder json = new StringBuilder("{\n  \"result\" : [");
        for (int i = 0; i < words.size(); i++) {
            // Every word gets a fixed confidence of 1.0, whereas Vosk reports the decoder's own
            // confidence for each word.
            json.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT,
                    "{\"conf\" : 1.0, \"end\" : %.3f, \"start\" : %.3f, \"word\" : \"%s\"}",
                    times.get(i)[1], times.get(i)[0], words.get(i)));
        }
        json.append("],\n  \"text\" : \"").append(String.join(" ", words)).append("\"\n}");
        words.clear();
        times.clear();
        lastToneEnd = -1;
        return json.toString();
    }

    public String getResult() {
        return result;
    }

    public String getPartialResult() {
        List<String> all = new ArrayList<>(words);
        if (word.length() > 0) all.add(word.toString());
        return "{\n  \"partial\" : \"" + String.join(" ", all) + "\"\n}";
    }

    public String getFinalResult() {
        result = finish();
        return result;
    }

    /**
     * Frees nothing, unlike Vosk, where close releases the native recognizer.
     */
    @Override public void close() {
    }
}
