/*
 * Gets an IVoiceProbe for playing a voice message and reports the outcome to a Listener. If
 * LocalVoiceSupport rejects the device, connect() creates an in-process LocalVoiceService
 * directly. Otherwise it binds LocalVoiceService as a Shizuku user service, runs its diagnostics
 * off the main thread, and calls ready() only when the text confirms the link. Binder death,
 * disconnection, 15 s with no connection, or any setup exception each become a failed() call.
 * close() stops playback, unbinds, and mutes every later callback.
 */
package it.vola.soccorsisilenziosi;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;

import rikka.shizuku.Shizuku;

final class LocalVoiceBridge implements AutoCloseable {
    /**
     * In the in-process path, and for setup exceptions, callbacks arrive on the thread that called
     * connect(). All other callbacks arrive on the main thread. failed() can arrive more than
     * once, because fail() suppresses calls only after close().
     */
    interface Listener {
        void ready(@NonNull IVoiceProbe probe, @NonNull String status);
        void failed(@NonNull String message);
    }

    private final Context appContext;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Shizuku.UserServiceArgs args;
    /**
     * Posted to the main thread so that this failure is ordered with the other connection
     * callbacks.
     */
    private final Shizuku.OnBinderDeadListener death =
            () -> main.post(() -> fail("Shizuku si è fermato. Riavvialo per riattivare il vocale."));
    private IVoiceProbe remote;
    private boolean binding;
    private boolean closed;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            main.post(() -> {
                if (closed) return;
                remote = IVoiceProbe.Stub.asInterface(service);
                IVoiceProbe target = remote;
                // diagnostics() is a blocking remote call, so it runs on its own thread. The
                // target snapshot lets the result be matched against remote afterwards.
                new Thread(() -> {
                    String diagnostics;
                    try { diagnostics = target.diagnostics(); }
                    catch (Exception e) { diagnostics = "Collegamento non pronto: " + e.getClass().getSimpleName() + ": " + e.getMessage(); }
                    final String result = diagnostics;
                    main.post(() -> {
                        // Drops a result from an older binding, or one that arrives after close().
                        if (closed || remote != target) return;
                        // The prefix is the success text that LocalVoiceService.diagnostics()
                        // returns. Its failure text, or the exception text built above, goes to
                        // failed().
                        if (result.startsWith("Collegamento locale autorizzato")) listener.ready(target, result);
                        else fail(result);
                    });
                }, "alarm-voice-connect").start();
            });
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            main.post(() -> fail("Collegamento vocale locale interrotto."));
        }
    };

    LocalVoiceBridge(@NonNull Context context, @NonNull String channel,
            @NonNull Listener listener) {
        this.appContext = context.getApplicationContext();
        this.listener = listener;
        // The tag and process name both include channel, so each channel gets its own distinct
        // service identity and process.
        args = new Shizuku.UserServiceArgs(new ComponentName(context, LocalVoiceService.class))
                .tag("stop-violenza-voice-" + channel).version(1)
                .daemon(false).processNameSuffix("voice" + channel).debuggable(false);
    }

    void connect() {
        try {
            // On an unsupported device the probe runs in this process with the app's own
            // AudioManager and no Shizuku, and it is reported ready at once.
            if (!LocalVoiceSupport.supported()) {
                AudioManager audio = appContext.getSystemService(AudioManager.class);
                if (audio == null) { fail("Servizio audio assente su questo telefono."); return; }
                LocalVoiceService local = new LocalVoiceService(appContext, audio);
                remote = local;
                listener.ready(local, "Invio dal telefono tramite uscita audio SIM, da verificare in chiamata.");
                return;
            }
            // Goes to the catch below when the Shizuku binder is not alive or this app lacks its
            // permission.
            if (!Shizuku.pingBinder() || Shizuku.checkSelfPermission() != PackageManager.PERMISSION_GRANTED)
                throw new IllegalStateException("Apri Messaggio vocale e autorizza H24-24 in Shizuku");
            Shizuku.addBinderDeadListener(death);
            // Set before binding, so close() still unbinds even if no connection ever arrives.
            binding = true;
            Shizuku.bindUserService(args, connection);
            // remote is set as soon as the service connects, so this timeout fires only when no
            // connection came, not when diagnostics are slow.
            main.postDelayed(() -> { if (!closed && remote == null) fail("Il collegamento vocale non risponde."); }, 15_000);
        } catch (Exception e) {
            fail(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    private void fail(@NonNull String message) { if (!closed) listener.failed(message); }

    @Override public void close() {
        if (closed) return;
        closed = true;
        // Removes pending posts, such as the timeout and queued results, before tearing down.
        main.removeCallbacksAndMessages(null);
        Shizuku.removeBinderDeadListener(death);
        // stop() cancels any playing job. Errors are ignored because the remote may already be
        // dead.
        try { if (remote != null) remote.stop(); } catch (Exception ignored) {}
        // The true argument also removes the user service rather than only unbinding.
        try { if (binding) Shizuku.unbindUserService(args, connection, true); } catch (Exception ignored) {}
        remote = null;
    }
}
