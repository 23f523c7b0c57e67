package it.vola.soccorsisilenziosi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.speech.tts.TextToSpeech;
import android.system.ErrnoException;

import com.k2fsa.sherpa.onnx.ToneAlphabet;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/**
 * The user's voice at the microphone (Robolectric's AudioRecord source): phrases are spoken with
 * the tone alphabet that the Vosk stand-in hears; between them the room is silent. Also the
 * phone's own offline voice, and what it has said; and the host's part for the neural voice.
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

    /** The phone has this offline voice, and its media volume is up. */
    static void phoneVoice(Context context, String name, Locale locale) {
        context.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        ShadowTextToSpeech.addVoice(new android.speech.tts.Voice(name, locale,
                android.speech.tts.Voice.QUALITY_HIGH, android.speech.tts.Voice.LATENCY_NORMAL, false, Set.of("embeddedTts")));
    }

    /** The shared memory of each neural voice reply, as the client received it. */
    static final List<SharedMemory> REPLIES = new CopyOnWriteArrayList<>();

    /**
     * The host's part for the Italian neural voice: Android binds ItalianVoiceService, which runs
     * in its own process, so each reply's shared memory reaches the client as its own copy, made
     * when the service sends it; and the phone's player decodes the WAV (one second of audio).
     */
    static void neuralVoice(Application app) {
        REPLIES.clear();
        Intent bind = new Intent(app, ItalianVoiceService.class);
        Messenger service = new Messenger(Robolectric.buildService(ItalianVoiceService.class, bind).create().get().onBind(bind));
        Messenger boundary = across(service, request -> request.replyTo = across(request.replyTo, Voice::copyAudio));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), boundary.getBinder());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("MediaDataSource"),
                new ShadowMediaPlayer.MediaInfo(1_000, 0));
    }

    /** A binder between two processes: it hands each message on at once, on the sender's thread. */
    private static Messenger across(Messenger target, Consumer<Message> crossing) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                crossing.accept(message);
                try {
                    target.send(message);
                    return true;
                } catch (RemoteException e) {
                    return false;
                }
            }
        });
    }

    private static void copyAudio(Message reply) {
        SharedMemory audio = reply.getData().getParcelable("audio", SharedMemory.class);
        if (audio == null) return;
        try {
            SharedMemory copy = SharedMemory.create("h24-speech", audio.getSize());
            ByteBuffer from = audio.mapReadOnly();
            ByteBuffer to = copy.mapReadWrite();
            to.put(from);
            SharedMemory.unmap(from);
            SharedMemory.unmap(to);
            reply.getData().putParcelable("audio", copy);
            REPLIES.add(copy);
        } catch (ErrnoException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the phone's voice has said, once its engine is up. */
    static String heard() {
        ShadowLooper.idleMainLooper();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();
        return String.join(" ", shadowOf(tts).getSpokenTextList());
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
