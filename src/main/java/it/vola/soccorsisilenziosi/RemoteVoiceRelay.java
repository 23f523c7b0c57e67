/*
 * Sends a relay request for one automated voice message. start() builds a JSON body with the
 * number and the message text, then posts it on a new thread using the build's bearer key. It
 * hands the outcome to the callback on the main thread. The connection in flight is kept in
 * pending, so cancel() can cut it from any thread.
 */
package it.vola.soccorsisilenziosi;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Optional automated voice message placed by a relay service before the silent call. Used only
 * when the build names a relay (BuildConfig.VOICE_RELAY_URL and VOICE_RELAY_KEY).
 */
final class RemoteVoiceRelay {
    interface Callback {
        void done(boolean success, String status);
    }

    /**
     * Volatile, so a cancel() on another thread sees the connection most recently opened.
     */
    private static volatile HttpURLConnection pending;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private RemoteVoiceRelay() {
    }

    static boolean configured() {
        return !BuildConfig.VOICE_RELAY_URL.isEmpty() && !BuildConfig.VOICE_RELAY_KEY.isEmpty();
    }

    /** Posts the message off the main thread; the callback runs once, on the main thread. */
    static void start(String number, String person, AlarmVoiceMessage.Fix fix, String address,
            Callback callback) {
        new Thread(() -> {
            boolean success = false;
            String status;
            try {
                // An unconfigured build lands in the catch below, so the callback still reports a
                // failure.
                if (!configured()) throw new IllegalStateException("relay non configurato");
                JSONObject body = new JSONObject().put("to", number)
                        .put("message", AlarmVoiceMessage.text(person, fix, address == null ? "" : address,
                                SystemClock.elapsedRealtimeNanos()));
                HttpURLConnection connection =
                        (HttpURLConnection) new URL(BuildConfig.VOICE_RELAY_URL).openConnection();
                // Published before any network step, so a cancel() during connect, write or read
                // disconnects it and the blocking call throws into the catch.
                pending = connection;
                try {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(15000);
                    // Redirects are not followed, so a 3xx reply counts as a failure with its
                    // code, just as a 500 does.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Authorization", "Bearer " + BuildConfig.VOICE_RELAY_KEY);
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int code = connection.getResponseCode();
                    // Only a 2xx code is success: 200 or 204 succeed, while 401 gives the HTTP 401
                    // failure text.
                    success = code >= 200 && code < 300;
                    status = success ? "Messaggio vocale automatico inviato"
                            : "Messaggio vocale automatico non riuscito: HTTP " + code;
                } finally { connection.disconnect(); }
            } catch (Exception e) {
                // Only the exception's class name is shown, for example SocketTimeoutException
                // after the 15 s read timeout.
                status = "Messaggio vocale automatico non riuscito: " + e.getClass().getSimpleName();
            }
            boolean result = success;
            String text = status;
            MAIN.post(() -> callback.done(result, text));
        }, "voice-relay").start();
    }

    /** Aborts the pending request; its callback still runs once, as a failure. */
    static void cancel() {
        HttpURLConnection connection = pending;
        if (connection != null) connection.disconnect();
    }
}
