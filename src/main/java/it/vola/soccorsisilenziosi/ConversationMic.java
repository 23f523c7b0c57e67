package it.vola.soccorsisilenziosi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * The companion's own Vosk listener for one turn: it reads its own microphone, or, while the
 * protection holds the microphone, takes the frames the service hands on through frame(). Each
 * final phrase is offered to AssistantSession for that turn.
 */
final class ConversationMic {
    private final Context context;
    private final String language;
    private final int turn;
    private final boolean protectedVoice;
    private final CompanionAcoustics.Sample sample;
    private final Runnable ready;
    private final Runnable failed;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Model model;
    private Recognizer recognizer;
    private AudioRecord recorder;
    private volatile boolean closed;

    ConversationMic(Context context, String language, int turn, boolean protectedVoice,
            CompanionAcoustics.Sample sample, Runnable ready, Runnable failed) {
        this.context = context.getApplicationContext();
        this.language = language;
        this.turn = turn;
        this.protectedVoice = protectedVoice;
        this.sample = sample;
        this.ready = ready;
        this.failed = failed;
    }

    /** Loads the model off the main thread, then listens. */
    void start() {
        new Thread(() -> {
            try {
                Model loaded = new Model(modelFolder(context, language).getAbsolutePath());
                Recognizer created = new Recognizer(loaded, 16_000f);
                synchronized (this) {
                    if (closed) {
                        created.close();
                        loaded.close();
                        return;
                    }
                    model = loaded;
                    recognizer = created;
                    if (!protectedVoice) recorder = open();
                }
                main.post(ready);
                if (!protectedVoice) read();
            } catch (Exception e) {
                if (!closed) main.post(failed);
                close();
            }
        }, "conversation-mic").start();
    }

    private AudioRecord open() throws IOException {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) throw new SecurityException("microfono");
        int minimum = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord opened = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, 16_000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, 6_400));
        if (opened.getState() != AudioRecord.STATE_INITIALIZED) {
            opened.release();
            throw new IOException("Microfono non inizializzato");
        }
        opened.startRecording();
        return opened;
    }

    private void read() {
        short[] buffer = new short[1_600];
        while (!closed) {
            AudioRecord source = recorder;
            if (source == null) return;
            int n = source.read(buffer, 0, buffer.length);
            if (n < 0) {
                if (!closed) main.post(failed);
                close();
                return;
            }
            if (n > 0) frame(buffer, n);
        }
    }

    /** One 16 kHz mono frame, from this mic's thread or from the protection's worker. */
    synchronized void frame(short[] data, int count) {
        if (closed || recognizer == null) return;
        if (sample != null) sample.add(data, count);
        if (recognizer.acceptWaveForm(data, count)) {
            try {
                String text = new JSONObject(recognizer.getResult()).optString("text", "");
                if (!text.isEmpty()) AssistantSession.offer(turn, text);
            } catch (org.json.JSONException ignored) {
                // a malformed result carries no phrase
            }
        }
    }

    synchronized void close() {
        closed = true;
        if (recorder != null) {
            try { recorder.stop(); } catch (RuntimeException ignored) { }
            recorder.release();
            recorder = null;
        }
        if (recognizer != null) recognizer.close();
        recognizer = null;
        if (model != null) model.close();
        model = null;
    }

    /**
     * The unpacked model folder of a language: the copy SpeechModels installed, or for Italian
     * the copy bundled in the APK (assets vosk-it), unpacked on first use.
     */
    static File modelFolder(Context context, String language) throws IOException {
        File folder = SpeechModels.folder(context, language);
        if (SpeechModels.installed(context, language)) return folder;
        AssetManager assets = context.getAssets();
        String[] bundled = "it".equals(language) ? assets.list("vosk-it") : null;
        if (bundled == null || bundled.length == 0)
            throw new IOException("Modello vocale non installato: " + language);
        synchronized (ConversationMic.class) {
            if (!SpeechModels.installed(context, language)) {
                copy(assets, "vosk-it", folder);
                if (!new File(folder, "ready").createNewFile()) throw new IOException("ready");
            }
        }
        return folder;
    }

    private static void copy(AssetManager assets, String path, File target) throws IOException {
        String[] children = assets.list(path);
        if (children != null && children.length > 0) {
            target.mkdirs();
            for (String child : children) copy(assets, path + "/" + child, new File(target, child));
            return;
        }
        try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
            in.transferTo(out);
        }
    }
}
