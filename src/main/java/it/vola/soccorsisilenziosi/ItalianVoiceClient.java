/*
 * Keeps one bound connection to ItalianVoiceService and runs one synthesis request at a time over
 * Messenger. generate stores the callback and builds a Message tagged with a new request id. It
 * sends the message now, or once the binding connects. Stage replies from the service reset a
 * main-thread timeout, and the final reply carries SharedMemory audio or nothing. finish hands the
 * result to the callback at most once, and close increments the id so late replies are discarded.
 */
package it.vola.soccorsisilenziosi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.util.Log;

import java.util.function.Consumer;

/** One reusable channel to the Italian voice service. */
final class ItalianVoiceClient {
    /**
     * Stage codes the service sends while working; a reply with any other what value is treated as
     * the final result.
     */
    static final int PREPARING = 1;
    static final int SYNTHESIZING = 2;
    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Consumer<SharedMemory> callback;
    private ServiceConnection binding;
    private Messenger service;
    private Message pending;
    /**
     * Stage name used only in the timeout log message.
     */
    private String phase = "binding";
    /**
     * Incremented for each request and on close; replies whose arg1 differs belong to an older
     * request.
     */
    private int requestId;
    /**
     * Reports failure through finish, which also unbinds, when a stage takes too long.
     */
    private final Runnable timeout = () -> {
        Log.w("H24Voice", "native request timed out while " + phase);
        finish(null);
    };
    /**
     * Replies are handled on the main thread, like the timeout and ServiceConnection callbacks, so
     * these fields are touched from one thread.
     */
    private final Messenger inbox = new Messenger(
            new Handler(Looper.getMainLooper(), this::receive));

    ItalianVoiceClient(Context context) {
        app = context.getApplicationContext();
    }

    /**
     * Starting a new request while one is active closes the old binding, and the old callback is
     * never called.
     */
    void generate(String key, String text, Consumer<SharedMemory> callback) {
        if (this.callback != null) {
            close();
        }
        this.callback = callback;
        pending = Message.obtain();
        pending.arg1 = ++requestId;
        pending.replyTo = inbox;
        Bundle data = new Bundle();
        data.putString("voice", key);
        data.putString("text", text);
        pending.setData(data);
        // The timeout is 12 s to bind and get the first stage reply, then 30 s while preparing and
        // 22 s while synthesizing.
        waitFor("binding", 12_000);
        // Reuses a binding kept from an earlier successful request.
        if (service != null) {
            sendPending();
            return;
        }
        binding = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                // Ignores callbacks from a connection that close or a newer generate has replaced.
                if (binding != this) {
                    return;
                }
                service = new Messenger(binder);
                sendPending();
            }
            @Override public void onServiceDisconnected(ComponentName name) {
                lost();
            }
            @Override public void onBindingDied(ComponentName name) {
                lost();
            }
            @Override public void onNullBinding(ComponentName name) {
                lost();
            }
            private void lost() {
                if (binding == this) {
                    Log.w("H24Voice", "native service connection lost");
                    finish(null);
                }
            }
        };
        try {
            // The request fails at once if bindService returns false or throws.
            if (!app.bindService(new Intent(app, ItalianVoiceService.class), binding,
                    Context.BIND_AUTO_CREATE)) {
                finish(null);
            }
        } catch (RuntimeException ignored) {
            finish(null);
        }
    }

    private void sendPending() {
        if (pending == null) {
            return;
        }
        try {
            service.send(pending);
            // Clearing pending after a successful send stops a later onServiceConnected from
            // sending it again.
            pending = null;
        } catch (RemoteException ignored) {
            finish(null);
        }
    }

    private void waitFor(String stage, long millis) {
        phase = stage;
        main.removeCallbacks(timeout);
        main.postDelayed(timeout, millis);
    }

    private boolean receive(Message result) {
        if (result.what == PREPARING || result.what == SYNTHESIZING) {
            if (result.arg1 == requestId && callback != null) {
                waitFor(result.what == PREPARING ? "preparing the model"
                        : "synthesizing the phrase", result.what == PREPARING ? 30_000 : 22_000);
            }
            return true;
        }
        SharedMemory audio = (SharedMemory) result.getData().getParcelable("audio");
        // Audio for a stale or cancelled request is closed here so its shared memory is freed.
        if (result.arg1 != requestId || callback == null) {
            if (audio != null) {
                audio.close();
            }
            return true;
        }
        Log.i("H24Voice", "client received WAV bytes=" + (audio == null ? 0 : audio.getSize()));
        finish(audio);
        return true;
    }

    /**
     * Clears state before calling back, so the callback may start another generate. On success the
     * binding is kept for reuse; on failure it is dropped so the next request rebinds.
     */
    private void finish(SharedMemory audio) {
        Consumer<SharedMemory> done = callback;
        main.removeCallbacks(timeout);
        callback = null;
        pending = null;
        if (audio == null) {
            close();
        }
        if (done != null) {
            done.accept(audio);
        }
    }

    /** Discards the pending request, if any. */
    void cancelPending() {
        if (callback != null) {
            close();
        }
    }

    void close() {
        requestId++;
        main.removeCallbacks(timeout);
        callback = null;
        pending = null;
        ServiceConnection old = binding;
        binding = null;
        service = null;
        if (old != null) {
            try {
                // An IllegalArgumentException for a connection that is already unbound is ignored.
                app.unbindService(old);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }
}
