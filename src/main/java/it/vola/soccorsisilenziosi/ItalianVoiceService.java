/*
 * Bound service that receives synthesis requests from ItalianVoiceClient on the main thread and
 * runs each one on a static single worker thread. For each request it sends a PREPARING stage and
 * makes sure the voice files are installed. It then loads or reuses the native engine, sends
 * SYNTHESIZING, and renders 16-bit PCM WAV into read-only SharedMemory for the reply. On any
 * failure it replies with an empty bundle instead. The engine and active voice persist between
 * requests; they are released on failure or destroy, and closing makes queued work stop early.
 */
package it.vola.soccorsisilenziosi;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Bound service that synthesizes Italian speech with the native engine. */
public final class ItalianVoiceService extends Service {
    /**
     * Single-threaded, so requests are processed in order and the engine is only touched on this
     * thread.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Messenger inbox = new Messenger(
            new Handler(Looper.getMainLooper(), this::receive));
    private OfflineTts engine;
    private String activeVoice;
    /**
     * Written on the main thread in onDestroy and read by the worker, hence volatile.
     */
    private volatile boolean closing;

    @Override
    public IBinder onBind(Intent intent) {
        return inbox.getBinder();
    }

    /**
     * Drops requests that have no reply target, and always returns true to mark the message as
     * handled.
     */
    private boolean receive(Message request) {
        if (closing || request.replyTo == null) {
            return true;
        }
        Messenger recipient = request.replyTo;
        int id = request.arg1;
        String voice = request.getData().getString("voice", "");
        String text = request.getData().getString("text", "");
        // Sent before queueing, so the client moves to the longer preparing timeout even while an
        // earlier request is still running.
        stage(recipient, id, ItalianVoiceClient.PREPARING);
        worker.execute(() -> {
            // Skips the work if the service is shutting down or the client's binder has died.
            if (closing || !recipient.getBinder().isBinderAlive()) {
                return;
            }
            SharedMemory audio = null;
            long started = SystemClock.elapsedRealtime();
            String phase = "open";
            try {
                // Accepts only known voices, text of 1 to 210 characters, and voices that are
                // installed or bundled. Anything else falls through to an empty reply.
                if (("male".equals(voice) || "female".equals(voice))
                        && !text.isEmpty() && text.length() <= 210
                        && (ItalianVoice.installed(this, voice)
                        || ItalianVoice.bundled(this, voice))) {
                    Log.i("H24Voice", "native request " + id + " opening model");
                    loadVoice(voice);
                    if (closing) {
                        return;
                    }
                    long modelReady = SystemClock.elapsedRealtime();
                    Log.i("H24Voice", "native model ready in "
                            + (modelReady - started) + "ms");
                    stage(recipient, id, ItalianVoiceClient.SYNTHESIZING);
                    phase = "synthesize";
                    // The arguments are speaker id 0 and speed 1.0.
                    GeneratedAudio generated = engine.generate(text, 0, 1.0F);
                    phase = "write WAV";
                    if (!closing) {
                        audio = toWave(generated);
                    }
                    Log.i("H24Voice",
                            "native WAV bytes=" + (audio == null ? 0 : audio.getSize())
                                    + " generation="
                                    + (SystemClock.elapsedRealtime()
                                    - modelReady) + "ms");
                }
            } catch (Exception | LinkageError error) {
                // LinkageError is caught as well, so a failed native load yields an empty reply.
                // The engine is released so the next request builds a new one.
                Log.e("H24Voice", "native " + phase + " failed: "
                        + error.getClass().getSimpleName());
                releaseEngine();
            }
            // The reply is sent even after a failure, so the client can finish without waiting for
            // its timeout.
            try {
                if (!closing) {
                    Message reply = Message.obtain();
                    reply.arg1 = id;
                    Bundle data = new Bundle();
                    if (audio != null) {
                        data.putParcelable("audio", audio);
                    }
                    reply.setData(data);
                    recipient.send(reply);
                }
            } catch (RemoteException ignored) {
            } finally {
                // The service's reference is closed whether or not the send succeeded.
                if (audio != null) {
                    audio.close();
                }
            }
        });
        return true;
    }

    private static void stage(Messenger recipient, int id, int phase) {
        Message message = Message.obtain();
        message.arg1 = id;
        message.what = phase;
        try {
            recipient.send(message);
        } catch (RemoteException ignored) {
        }
    }

    /**
     * Reuses the engine for the same voice. Switching voice releases the old engine first, then
     * prepare may extract or download files before a new two-thread engine is built.
     */
    private void loadVoice(String voice) throws Exception {
        if (voice.equals(activeVoice) && engine != null) {
            return;
        }
        releaseEngine();
        ItalianVoice.prepare(this, voice);
        // Shutdown during a long prepare skips building the engine.
        if (closing) {
            return;
        }
        File directory = ItalianVoice.directory(this, voice);
        OfflineTtsConfig config = new OfflineTtsConfig();
        config.getModel().setNumThreads(2);
        config.getModel().getVits().setModel(new File(directory, "voice.onnx").getPath());
        config.getModel().getVits().setTokens(new File(directory, "tokens.txt").getPath());
        config.getModel().getVits().setDataDir(new File(directory, "espeak-ng-data").getPath());
        engine = new OfflineTts(null, config);
        activeVoice = voice;
    }

    /**
     * Returns null for empty audio or a non-positive rate. Otherwise the buffer holds a 44-byte
     * header plus 2 bytes per sample: for example, 22050 samples give 44100 PCM bytes and a
     * 44144-byte buffer. The long multiply keeps the two-minute check from overflowing.
     */
    private static SharedMemory toWave(GeneratedAudio audio) throws ErrnoException {
        if (audio == null) {
            return null;
        }
        float[] samples = audio.getSamples();
        int sampleRate = audio.getSampleRate();
        // Never create more than a two-minute WAV.
        if (samples.length == 0 || sampleRate <= 0 || samples.length > sampleRate * 120L) {
            return null;
        }
        int pcmBytes = samples.length * 2;
        SharedMemory shared = SharedMemory.create("h24-speech", pcmBytes + 44);
        boolean complete = false;
        try {
            ByteBuffer out = shared.mapReadWrite().order(ByteOrder.LITTLE_ENDIAN);
            try {
                out.putInt(0x46464952).putInt(pcmBytes + 36).putInt(0x45564157);
                out.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1);
                out.putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16);
                out.putInt(0x61746164).putInt(pcmBytes);
                for (float value : samples) {
                    // Values beyond ±1 are clamped first; for example, 0.5 becomes round(0.5 ×
                    // 32767) = 16384.
                    float clipped = Math.max(-1f, Math.min(1f, value));
                    out.putShort((short) Math.round(clipped * Short.MAX_VALUE));
                }
            } finally {
                SharedMemory.unmap(out);
            }
            // Make the shared buffer read-only before handing it over.
            complete = shared.setProtect(OsConstants.PROT_READ);
            return complete ? shared : null;
        } finally {
            // If anything fails before protection succeeds, the memory is closed so it does not
            // leak.
            if (!complete) {
                shared.close();
            }
        }
    }

    private void releaseEngine() {
        if (engine != null) {
            engine.release();
        }
        engine = null;
        // Clearing activeVoice makes the next loadVoice rebuild even for the same voice.
        activeVoice = null;
    }

    @Override
    public void onDestroy() {
        closing = true;
        // Runs on the worker, after any running request, because that is the only thread that uses
        // the engine.
        worker.execute(this::releaseEngine);
        super.onDestroy();
    }
}
