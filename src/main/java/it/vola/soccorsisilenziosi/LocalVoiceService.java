/*
 * Plays a WAV message twice into the uplink of an ongoing SIM call, through an AudioTrack routed
 * to the telephony output, and reports progress as IVoiceStatus states 1 to 5. It runs either in a
 * shell-uid Shizuku process (public constructor) or inside the app (package-private constructor,
 * appProcess true). play() admits one Job at a time under the object lock and hands it to a worker
 * thread running run(). stop(), destroy() and the client's binder death cancel the current Job,
 * and run() polls that flag and ensure() between writes.
 */
package it.vola.soccorsisilenziosi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LocalVoiceService extends IVoiceProbe.Stub {
    /**
     * The only uid checkCaller() accepts: the package's own uid in the shell process, or this
     * process's uid in app mode.
     */
    private final int appUid;
    private final AudioManager audio;
    /**
     * Holds the message of any setup exception from the public constructor. ready() rethrows it on
     * every use, so diagnostics() can report it as text.
     */
    private final String preparationError;
    private Context shell;
    private boolean appProcess;
    /**
     * Volatile so that stop() and destroy(), which are not synchronized, see the Job that play()
     * set.
     */
    private volatile Job current;

    public LocalVoiceService(@NonNull Context appContext) throws Exception {
        appUid = appContext.getPackageManager()
                .getApplicationInfo("it.vola.soccorsisilenziosi", 0).uid;
        Context context = null;
        AudioManager am = null;
        String error = "";
        try {
            // Only the shell uid 2000 is accepted, and a root-started service is rejected with its
            // own message. This and the SDK check land in preparationError instead of escaping the
            // constructor.
            if (Process.myUid() != 2000) throw new SecurityException("Questa prova richiede Shizuku avviato con ADB, non root");
            if (!VoiceTransportPolicy.supportedSdk(Build.VERSION.SDK_INT))
                throw new IllegalStateException("Prova dedicata ad Android 12");
            context = ShellAudioContext.create(appContext);
            am = context.getSystemService(AudioManager.class);
        } catch (Exception e) { error = message(e); }
        shell = context;
        audio = am;
        preparationError = error;
    }

    private void checkCaller() {
        if (Binder.getCallingUid() != appUid) throw new SecurityException("Client non autorizzato");
    }

    /**
     * In app mode the shell context and the MODIFY_PHONE_STATE check are skipped. In the shell
     * process both are required.
     */
    private void ready() {
        if (!preparationError.isEmpty()) throw new IllegalStateException(preparationError);
        if (audio == null || (!appProcess && shell == null))
            throw new IllegalStateException("Servizio audio non disponibile");
        if (appProcess) return;
        if (shell.checkSelfPermission(Manifest.permission.MODIFY_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Privilegio telefonico assente sul dispositivo");
    }

    /**
     * Returns the first output sink of type TYPE_TELEPHONY, or null when none is listed or audio
     * is missing.
     */
    private AudioDeviceInfo telephony() {
        if (audio == null) return null;
        for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
            if (d.isSink() && d.getType() == AudioDeviceInfo.TYPE_TELEPHONY) return d;
        return null;
    }

    /**
     * Only the caller check throws. Every other problem comes back as text, whose prefix
     * LocalVoiceBridge tests to decide readiness.
     */
    @Override public String diagnostics() {
        checkCaller();
        try {
            ready();
            return "Collegamento locale autorizzato.\nAndroid " + Build.VERSION.RELEASE
                    + " · " + Build.MODEL + "\nUscita telefonica: "
                    + (telephony() != null ? "rilevata" : "non rilevata; ricontrollare durante la chiamata")
                    + ".\nAscolto del destinatario: ancora da verificare.";
        } catch (Exception e) { return "Collegamento non pronto: " + message(e); }
    }

    /**
     * Synchronized with run()'s final reset of current, so at most one Job exists at a time. A
     * request made while one is running gets state 4.
     */
    @Override public synchronized void play(ParcelFileDescriptor input, IVoiceStatus callback) {
        try {
            checkCaller();
            if (input == null || callback == null) { close(input); return; }
            if (current != null) {
                // In app mode the descriptor is the caller's own object, so it is left open for
                // the caller.
                if (!appProcess) close(input);
                send(callback, 4, "Una prova è già in corso"); return;
            }
            // In app mode run() reads and closes a duplicate. In the shell process the received
            // descriptor belongs to this call.
            ParcelFileDescriptor audio = appProcess ? input.dup() : input;
            Job job = new Job(callback);
            current = job;
            new Thread(() -> run(job, audio), "voice-uplink-probe").start();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private void run(@NonNull Job job, ParcelFileDescriptor file) {
        AudioTrack track = null;
        // If the client process dies, the job is cancelled the same way stop() would cancel it.
        IBinder.DeathRecipient death = () -> cancel(job);
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(file)) {
            job.callback.asBinder().linkToDeath(death, 0);
            ready();
            // Playback needs an active call, and ensure() keeps rechecking the mode while writing.
            if (audio.getMode() != AudioManager.MODE_IN_CALL)
                throw new IllegalStateException("Prima avvia una chiamata SIM e rispondi sull’altro telefono");
            AudioDeviceInfo sco = telephony();
            if (sco == null) throw new IllegalStateException("Il telefono non espone l’uscita audio della chiamata");
            // wav.pcm is written unchanged into the fixed 16 kHz mono 16-bit track below, so its
            // bytes play as samples in that format.
            WavData wav = WavData.read(in);
            if (job.canceled.get()) throw new InterruptedException();
            AudioFormat format = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(16000)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build();
            int min = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            if (min <= 0) throw new IllegalStateException("Formato audio non supportato");
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(Math.max(min, 0xC80))
                    .setTransferMode(AudioTrack.MODE_STREAM).build();
            // Published before the state checks, so cancel() on another thread can already pause
            // it.
            job.track = track;
            if (track.getState() != AudioTrack.STATE_INITIALIZED)
                throw new IllegalStateException("Canale audio non inizializzato");
            if (!track.setPreferredDevice(sco))
                throw new IllegalStateException("Il sistema rifiuta l’uscita telefonica");
            // 640 zero bytes are 320 frames, or 20 ms of silence. They start the track so it can
            // be routed before any message audio plays.
            byte[] warm = new byte[640];
            track.play();
            int warmed = track.write(warm, 0, warm.length, AudioTrack.WRITE_NON_BLOCKING);
            if (warmed < 0) throw new IllegalStateException("Avvio canale rifiutato: " + warmed);
            long start = SystemClock.elapsedRealtime();
            // Wait up to 1.5 s for the system to route the track to the call uplink.
            while (!routed(track) && SystemClock.elapsedRealtime() - start < 1500L) {
                if (job.canceled.get()) throw new InterruptedException();
                Thread.sleep(20L);
            }
            if (!routed(track))
                throw new IllegalStateException("Uscita telefonica non confermata; nessuna voce riprodotta");
            send(job.callback, 1, "Uscita telefonica rilevata. Lettura del messaggio in avvio.");
            // The playback head also counts the silence frames, so the target starts from them.
            // For example, 640 bytes written adds 320.
            long frames = Math.max(0, warmed) / 2L;
            for (int pass = 1; pass <= 2; pass++) {
                send(job.callback, 2, "Lettura " + pass + " di 2");
                // Writes 20 ms chunks without blocking, so cancellation, mode and routing are
                // checked between them. A return of 0 means the buffer is full, and the loop waits
                // 10 ms.
                for (int off = 0; off < wav.pcm.length; ) {
                    ensure(job, track, start);
                    int chunk = Math.min(640, wav.pcm.length - off);
                    int n = track.write(wav.pcm, off, chunk, AudioTrack.WRITE_NON_BLOCKING);
                    if (n < 0) throw new IOException("Trasmissione interrotta: " + n);
                    if (n == 0) { Thread.sleep(10L); continue; }
                    // frames is the total written over both passes, matching the cumulative
                    // playback head.
                    off += n; frames += n / 2L;
                }
                // The head is read as unsigned so it cannot turn negative after passing the int
                // range. Waiting until it reaches frames means each pass is fully played before
                // the pause or the final report.
                while (Integer.toUnsignedLong(track.getPlaybackHeadPosition()) < frames) {
                    ensure(job, track, start);
                    Thread.sleep(20L);
                }
                if (pass < 2) Thread.sleep(700L);
            }
            send(job.callback, 3, "Due letture completate localmente; chiamata aperta con il microfono. Ricezione da verificare sul destinatario.");
        } catch (Exception e) {
            // After cancellation, any exception, including ensure()'s IOException, is reported as
            // state 5 rather than 4.
            send(job.callback, job.canceled.get() ? 5 : 4,
                    job.canceled.get() ? "Prova vocale fermata. La chiamata resta aperta."
                            : "Prova non riuscita: " + message(e));
        } finally {
            close(file);
            if (track != null) {
                // Pause and flush discard any queued audio. release() still runs if either of them
                // throws.
                try { track.pause(); track.flush(); } catch (Exception ignored) {}
                track.release();
            }
            job.track = null;
            try { job.callback.asBinder().unlinkToDeath(death, 0); } catch (Exception ignored) {}
            // Clears current only if it still holds this job, under play()'s lock, so the next
            // play() is accepted.
            synchronized (this) { if (current == job) current = null; }
        }
    }

    /**
     * True only once the system has actually routed the track to a telephony device, not merely
     * accepted the preference.
     */
    private static boolean routed(@NonNull AudioTrack track) {
        AudioDeviceInfo device = track.getRoutedDevice();
        return device != null && device.getType() == AudioDeviceInfo.TYPE_TELEPHONY;
    }

    /**
     * Passes the cancel flag, the call mode, the routing, and the time since warm-up to
     * VoiceTransportPolicy.canWrite. A refusal ends the job through run()'s catch.
     */
    private void ensure(@NonNull Job job, @NonNull AudioTrack track, long start) throws IOException {
        if (!VoiceTransportPolicy.canWrite(job.canceled.get(),
                audio.getMode() == AudioManager.MODE_IN_CALL, routed(track),
                SystemClock.elapsedRealtime() - start))
            throw new IOException("Chiamata, instradamento o durata della prova cambiati");
    }

    /**
     * Runs on binder or death-notification threads. It only flags the job and silences the track,
     * and run() then notices the flag and cleans up.
     */
    private void cancel(Job job) {
        if (job == null) return;
        job.canceled.set(true);
        AudioTrack track = job.track;
        if (track != null) {
            try { track.pause(); track.flush(); }
            catch (Exception ignored) {}
        }
    }

    @Override public void stop() {
        checkCaller();
        cancel(current);
    }
    /**
     * Accepts the app uid or the shell uid. In the shell process it then ends the whole process;
     * in app mode it only cancels.
     */
    @Override public void destroy() {
        int caller = Binder.getCallingUid();
        if (caller != appUid && caller != 2000)
            throw new SecurityException("Client non autorizzato");
        cancel(current);
        if (!appProcess) System.exit(0);
    }

    /**
     * A failed status delivery is ignored, so a dead client cannot stop the worker's cleanup.
     */
    private static void send(IVoiceStatus callback, int state, String message) {
        try { callback.update(state, message); } catch (RemoteException ignored) {}
    }

    /**
     * Unwraps reflection wrappers to report the underlying cause.
     */
    private static String message(Throwable t) {
        while (t instanceof InvocationTargetException && t.getCause() != null) t = t.getCause();
        return t.getClass().getSimpleName() + ": "
                + (t.getMessage() == null ? "errore non specificato" : t.getMessage());
    }

    private static void close(ParcelFileDescriptor descriptor) {
        if (descriptor != null) {
            try { descriptor.close(); } catch (IOException ignored) {}
        }
    }

    // Rethrows a checked exception through a method that cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class Job {
        final IVoiceStatus callback;
        final AtomicBoolean canceled = new AtomicBoolean();
        /**
         * Volatile because cancel() reads it from other threads while run() sets and clears it.
         */
        volatile AudioTrack track;

        Job(IVoiceStatus callback) { this.callback = callback; }
    }

    LocalVoiceService(@NonNull Context appContext, @NonNull AudioManager audio) {
        // Binder.getCallingUid() returns this process's own uid for direct in-process calls, so
        // checkCaller() passes them.
        appUid = Process.myUid();
        this.audio = audio;
        preparationError = "";
        appProcess = true;
    }
}
