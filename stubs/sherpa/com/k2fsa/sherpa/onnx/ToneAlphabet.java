// Stand-in, not sherpa-onnx: the plain tone alphabet that the stand-in speech engines share.
// OfflineTts (stand-in) speaks text with it and the Vosk stand-in (test class path) hears it back.
package com.k2fsa.sherpa.onnx;

/**
 * One 80 ms sine tone per character at 500 + 50 * index Hz, 20 ms of silence after each, 160 ms
 * between words and 700 ms after the text, all at 16 kHz.
 */
public final class ToneAlphabet {
    public static final int RATE = 16_000;
    public static final String LETTERS = "abcdefghijklmnopqrstuvwxyz0123456789àèéìòù'";
    public static final int TONE = RATE * 80 / 1000;
    public static final int GAP = RATE * 20 / 1000;
    public static final int WORD_GAP = RATE * 160 / 1000;
    public static final int END = RATE * 700 / 1000;

    private ToneAlphabet() {
    }

    public static double frequency(int index) {
        return 500 + 50.0 * index;
    }

    public static float[] speak(String text) {
        String[] words = text.toLowerCase().trim().split("[^" + LETTERS + "]+");
        int length = END;
        for (String word : words) length += word.length() * (TONE + GAP) + WORD_GAP;
        float[] samples = new float[length];
        int at = 0;
        for (String word : words) {
            for (char c : word.toCharArray()) {
                double f = frequency(LETTERS.indexOf(c));
                for (int i = 0; i < TONE; i++)
                    samples[at + i] = (float) (0.5 * Math.sin(2 * Math.PI * f * i / RATE));
                at += TONE + GAP;
            }
            at += WORD_GAP;
        }
        return samples;
    }

    /** The character a tone window of TONE samples stands for, from its zero crossings. */
    public static char hear(short[] window) {
        int crossings = 0;
        for (int i = 1; i < window.length; i++)
            if ((window[i - 1] < 0) != (window[i] < 0)) crossings++;
        double f = crossings * RATE / (2.0 * window.length);
        int index = (int) Math.round((f - 500) / 50);
        return index >= 0 && index < LETTERS.length() ? LETTERS.charAt(index) : '?';
    }
}
