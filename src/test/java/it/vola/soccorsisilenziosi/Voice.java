package it.vola.soccorsisilenziosi;

import com.k2fsa.sherpa.onnx.ToneAlphabet;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The user's voice at the microphone (Robolectric's AudioRecord source): phrases are spoken with
 * the tone alphabet that the Vosk stand-in hears; between them the room is silent.
 */
final class Voice {
    private static final ConcurrentLinkedQueue<short[]> SPOKEN = new ConcurrentLinkedQueue<>();
    private static short[] current;
    private static int at;

    private Voice() {
    }

    static void install() {
        SPOKEN.clear();
        current = null;
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                return read(data, offset, size);
            }
        });
    }

    static void say(String phrase) {
        float[] samples = ToneAlphabet.speak(phrase);
        short[] pcm = new short[samples.length];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) Math.round(samples[i] * 32767);
        SPOKEN.add(pcm);
    }

    private static volatile long stalledUntil;

    /** The microphone delivers nothing for a while (real time), as a stalled recorder does. */
    static void stall(long ms) {
        stalledUntil = System.nanoTime() + ms * 1_000_000L;
    }

    private static int read(short[] data, int offset, int size) {
        while (System.nanoTime() < stalledUntil) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        return fill(data, offset, size);
    }

    private static synchronized int fill(short[] data, int offset, int size) {
        for (int i = 0; i < size; i++) {
            if (current == null || at == current.length) {
                current = SPOKEN.poll();
                at = 0;
            }
            data[offset + i] = current == null ? 0 : current[at++];
        }
        try {
            Thread.sleep(2); // a little pacing, so the worker does not spin on silence
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }
}
