package it.vola.soccorsisilenziosi;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the online assistant (BuildConfig.ASSISTANT_URL), in FamilyApi's transport style.
 * The device credential from register is kept in AssistantVault.Slot.AUTH; version() changes
 * whenever the link is made or dropped, so late results of an older link are ignored.
 */
final class AssistantClient {
    private static final AtomicInteger VERSION = new AtomicInteger();
    private static final ExecutorService CALLS = Executors.newCachedThreadPool();

    private AssistantClient() {
    }

    static boolean configured() {
        return !BuildConfig.ASSISTANT_URL.isEmpty();
    }

    static boolean linked(Context context) {
        return AssistantVault.present(context, AssistantVault.Slot.AUTH);
    }

    static int version() {
        return VERSION.get();
    }

    static boolean current(Context context, int connection) {
        return version() == connection;
    }

    static void register(Context context, int connection) throws Exception {
        AssistantVault.prepare(context, AssistantVault.Slot.AUTH);
        JSONObject reply = request("POST", "/register",
                new JSONObject().put("device", AssistantInfo.device()), null, () -> true);
        String token = reply.getString("token");
        synchronized (AssistantClient.class) {
            if (!current(context, connection)) return;
            AssistantVault.write(context, AssistantVault.Slot.AUTH, new JSONObject().put("token", token));
            VERSION.incrementAndGet();
        }
    }

    static synchronized void forget(Context context) {
        AssistantVault.clear(context, AssistantVault.Slot.AUTH);
        VERSION.incrementAndGet();
    }

    /** An answer: a local greeting, else the assistant's reply to the question. */
    static JSONObject chat(Context context, String question, JSONArray history,
            BooleanSupplier stillWanted) throws Exception {
        JSONObject greeting = DialogGreeting.local(context, question, null, stillWanted);
        if (greeting != null) return greeting;
        JSONObject body = new JSONObject().put("message", question).put("history", history)
                .put("language", CompanionLanguage.code(context));
        if (Prefs.get(context).getBoolean("assistantRememberSituation", false)) {
            String situation = AssistantMemory.situation(context);
            if (!situation.isEmpty()) body.put("memory", situation);
        }
        return authorized(context, "/chat", body, stillWanted);
    }

    /** A web or news search, kind "web" or "news". */
    static JSONObject search(Context context, String query, String kind,
            BooleanSupplier stillWanted) throws Exception {
        JSONObject body = new JSONObject().put("query", FootballQuestion.forGateway(query))
                .put("kind", kind).put("language", CompanionLanguage.code(context));
        return authorized(context, "/search", body, stillWanted);
    }

    static JSONObject health() throws Exception {
        return request("GET", "/health", null, null, () -> true);
    }

    static String clip(String text, int maxChars) {
        String value = text == null ? "" : text.trim();
        return value.length() <= maxChars ? value : value.substring(0, maxChars - 1).trim() + "\u2026";
    }

    private static JSONObject authorized(Context context, String path, JSONObject body,
            BooleanSupplier stillWanted) throws Exception {
        int connection = version();
        String token = AssistantVault.read(context, AssistantVault.Slot.AUTH).optString("token");
        if (token.isEmpty()) throw new Failure(401, "", 0);
        try {
            return request("POST", path, body, token, stillWanted);
        } catch (Failure failure) {
            // An expired credential drops the link, unless a newer link was made meanwhile.
            if (failure.status == 401) synchronized (AssistantClient.class) {
                if (current(context, connection)) forget(context);
            }
            throw failure;
        }
    }

    /** Runs one HTTP exchange, and stops waiting once stillWanted turns false. */
    private static JSONObject request(String method, String path, JSONObject body, String token,
            BooleanSupplier stillWanted) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(BuildConfig.ASSISTANT_URL + path).openConnection();
        Future<JSONObject> exchange = CALLS.submit(() -> exchange(connection, method, body, token));
        try {
            while (true) {
                if (!stillWanted.getAsBoolean()) {
                    exchange.cancel(true);
                    throw new IOException("request no longer wanted");
                }
                try {
                    return exchange.get(200, TimeUnit.MILLISECONDS);
                } catch (TimeoutException waiting) {
                    // poll stillWanted again
                } catch (java.util.concurrent.ExecutionException failed) {
                    Throwable cause = failed.getCause();
                    throw cause instanceof Exception ? (Exception) cause : new IOException(cause);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private static JSONObject exchange(HttpURLConnection connection, String method, JSONObject body,
            String token) throws Exception {
        connection.setRequestMethod(method);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(45000);
        connection.setInstanceFollowRedirects(false);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            JSONObject error = read(connection.getErrorStream());
            long retry = error.optLong("retryAfter", 0);
            String header = connection.getHeaderField("Retry-After");
            if (retry <= 0 && header != null) try {
                retry = Long.parseLong(header.trim());
            } catch (NumberFormatException ignored) { }
            throw new Failure(status, error.optString("code", ""), retry);
        }
        return read(connection.getInputStream());
    }

    private static JSONObject read(InputStream stream) throws Exception {
        if (stream == null) return new JSONObject();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
                if (text.length() > 256 * 1024) throw new IOException("response size");
            }
            String value = text.toString().trim();
            return value.startsWith("{") ? new JSONObject(value) : new JSONObject();
        }
    }

    static final class Failure extends IOException {
        final int status;
        final String code;
        final long retrySeconds;

        Failure(int status, String code, long retrySeconds) {
            super("HTTP " + status + (code.isEmpty() ? "" : " " + code));
            this.status = status;
            this.code = code;
            this.retrySeconds = retrySeconds;
        }

        /** A provider that is busy for a moment, not the day's quota. */
        boolean shortRetry() {
            return (status == 429 || status == 503) && !"daily_quota_exhausted".equals(code)
                    && retrySeconds > 0;
        }
    }
}
