/*
 * Talks to the managed license service over HTTPS and keeps the resulting license state in a
 * private preferences file. LicensePolicy reads that state to decide whether protection may run.
 * Enrolment and registration create a random installation id and bearer token, save them before
 * the first request, and store the checked response through accept. Refresh then rechecks status
 * using the token. A shared busy flag lets only one of enroll, register or refresh run at a time
 * on the single worker thread, and their completion callbacks are posted to the main thread. Alarm
 * reports go out on a separate thread and leave the stored state as it is.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** License client. Leases are measured by elapsed time and the boot counter. */
final class LicenseClient {
    private LicenseClient() {}
    // Minimum time between unforced status checks.
    private static final long MIN_CHECK_INTERVAL_MS = 60000;
    // Base address of the managed service; empty means no managed service.
    private static final String BASE_URL = "";

    static boolean managed() {
        return !BASE_URL.isEmpty();
    }

    /**
     * One thread for license requests and another for alarms, so an alarm report never waits
     * behind a slow status check.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final ExecutorService ALARM = Executors.newSingleThreadExecutor();
    /**
     * Set by compareAndSet when refresh, enroll or register starts; cleared in their finally
     * blocks or on the failed-save paths.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean();
    /**
     * Starts at minus the interval, so the first unforced refresh after startup passes: for any
     * non-negative now, now + 60000 ≥ 60000.
     */
    private static volatile long lastAttempt =
            -MIN_CHECK_INTERVAL_MS;
    private static final android.os.Handler MAIN =
            new android.os.Handler(android.os.Looper.getMainLooper());

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("h24-license", Context.MODE_PRIVATE);
    }

    /**
     * Settings.Global boot count, or -1 where it is unavailable; stored with each accepted
     * response so that a reboot can be detected.
     */
    private static int boot(Context c) {
        return android.provider.Settings.Global.getInt(
                c.getContentResolver(), android.provider.Settings.Global.BOOT_COUNT, -1);
    }

    /**
     * Recomputed on every call from stored fields plus the current boot count and elapsed time;
     * checkedElapsed and leaseMillis are on the elapsedRealtime clock, which restarts at boot.
     */
    static LicensePolicy.State state(Context c) {
        SharedPreferences p = prefs(c);
        return LicensePolicy.state(managed(), !p.getString("licenseId", "").isEmpty(),
                p.getString("state", ""), p.getLong("checkedElapsed", 0),
                p.getLong("leaseMillis", 0), p.getInt("boot", -1), boot(c),
                SystemClock.elapsedRealtime());
    }

    static boolean allowed(Context c) {
        return LicensePolicy.allowed(state(c));
    }

    /**
     * Returns Italian phrases that the caller translates, for example through L10n.text; default
     * covers the remaining states.
     */
    static String status(Context c) {
        return switch (state(c)) {
            case STANDALONE -> "Prototipo autonomo: gestione clienti non collegata";
            case ACTIVE -> "Licenza attiva";
            case SUSPENDED -> "Servizio H24-24 sospeso dal gestore. Contatta l’assistenza. "
                    + "Le chiamate normali restano disponibili.";
            case UNREGISTERED -> "Attiva la licenza per usare la protezione H24-24.";
            case PENDING -> "Richiesta inviata. Il gestore deve approvarla: poi tocca Verifica stato.";
            default -> "Verifica online della licenza necessaria. "
                    + "Protezione H24-24 non disponibile; le chiamate normali restano disponibili.";
        };
    }

    /** Requests refreshed state from the managed service. */
    static void refresh(Context context, boolean interactive, Runnable onDone) {
        // Uses the application context so queued work does not hold on to an activity.
        Context c = context.getApplicationContext();
        SharedPreferences p = prefs(c);
        // Without a service, consent or license id, no request is made and the callback is posted
        // at once.
        if (!managed() || !p.getBoolean("consent", false)
                || p.getString("licenseId", "").isEmpty()) {
            if (onDone != null) MAIN.post(onDone);
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // An unforced call within a minute of the last attempt returns with no request and does
        // not post onDone.
        if (!interactive && now - lastAttempt < MIN_CHECK_INTERVAL_MS) return;
        // While another request runs, the callback is posted at once so the screen can redraw.
        if (!BUSY.compareAndSet(false, true)) {
            if (onDone != null) MAIN.post(onDone);
            return;
        }
        // Recorded only when a request actually starts.
        lastAttempt = now;
        WORKER.execute(() -> {
            try {
                JSONObject body = new JSONObject();
                // Empty body: the bearer token alone identifies the device.
                JSONObject response = request("/api/status", body,
                        p.getString("deviceToken", ""));
                accept(c, response);
                p.edit().putString("error", "").apply();
            } catch (Denied expected) {
                if ("pending".equals(p.getString("state", ""))) {
                    p.edit().remove("licenseId").remove("state").remove("revision")
                            .putLong("leaseMillis", 0)
                            .putString("error", "Richiesta non approvata dal gestore. Contatta l’assistenza.")
                            .apply();
                } else {
                    p.edit().putString("state", "suspended").putLong("leaseMillis", 0)
                            .putString("error", "Accesso del dispositivo revocato o non valido. "
                                    + "Contatta l’assistenza.").apply();
                }
            } catch (Exception transient_) {
                p.edit().putString("error", "Controllo non riuscito. "
                        + "Verifica la connessione e riprova.").apply();
            } finally {
                // Cleared before the callback is posted, so the redrawn screen can start a new
                // request at once.
                BUSY.set(false);
                if (onDone != null) MAIN.post(onDone);
            }
        });
    }

    /** Registers this installation with an activation code and the licensee's consent. */
    static void enroll(Context context, String activationCode, Runnable onDone) {
        Context c = context.getApplicationContext();
        if (!managed() || !BUSY.compareAndSet(false, true)) {
            MAIN.post(onDone);
            return;
        }
        SharedPreferences p = prefs(c);
        String installationId = p.getString("installationId", "");
        String token = p.getString("deviceToken", "");
        // Existing values are reused so repeated attempts keep one installation: 16 random bytes
        // give 32 hex characters, and 32 give 64.
        if (installationId.isEmpty()) installationId = randomHex(16);
        if (token.isEmpty()) token = randomHex(32);
        // Saved synchronously before the first request carries the token.
        if (!p.edit().putString("installationId", installationId)
                .putString("deviceToken", token).putBoolean("consent", true).commit()) {
            // If the save fails, no request is sent, and the busy flag is released so later
            // attempts can run.
            BUSY.set(false);
            MAIN.post(onDone);
            return;
        }
        String useInstallation = installationId;
        String useToken = token;
        // Counts as an attempt, so an unforced refresh within the next minute is skipped.
        lastAttempt = SystemClock.elapsedRealtime();
        WORKER.execute(() -> {
            try {
                JSONObject body = new JSONObject().put("activation_code", activationCode)
                        .put("installation_id", useInstallation)
                        .put("device_token", useToken);
                // Sent without an Authorization header, with the token in the body; newEnrollment
                // lets the response carry a different license id from the stored one.
                accept(c, request("/api/enroll", body, ""), true);
                p.edit().putString("error", "").apply();
            } catch (Exception ignored) {
                p.edit().putString("error", "Attivazione non riuscita: verifica codice, "
                        + "connessione o contatta l’assistenza.").apply();
            } finally {
                BUSY.set(false);
                MAIN.post(onDone);
            }
        });
    }

    /** Sends a licensee request for the manager to approve. */
    static void register(Context context, String name, Runnable onDone) {
        // Same steps as enroll, sending the name in place of the activation code to /api/register.
        Context c = context.getApplicationContext();
        if (!managed() || !BUSY.compareAndSet(false, true)) {
            MAIN.post(onDone);
            return;
        }
        SharedPreferences p = prefs(c);
        String installationId = p.getString("installationId", "");
        String token = p.getString("deviceToken", "");
        if (installationId.isEmpty()) installationId = randomHex(16);
        if (token.isEmpty()) token = randomHex(32);
        if (!p.edit().putString("installationId", installationId)
                .putString("deviceToken", token).putBoolean("consent", true).commit()) {
            BUSY.set(false);
            MAIN.post(onDone);
            return;
        }
        String useInstallation = installationId;
        String useToken = token;
        lastAttempt = SystemClock.elapsedRealtime();
        WORKER.execute(() -> {
            try {
                JSONObject body = new JSONObject().put("name", name)
                        .put("installation_id", useInstallation)
                        .put("device_token", useToken);
                accept(c, request("/api/register", body, ""), true);
                p.edit().putString("error", "").apply();
            } catch (Exception ignored) {
                p.edit().putString("error", "Richiesta non inviata: verifica la connessione e riprova.")
                        .apply();
            } finally {
                BUSY.set(false);
                MAIN.post(onDone);
            }
        });
    }

    /** Builds the alarm report, or null when there is no active managed license. */
    static JSONObject alarmReport(Context c, String trigger, android.location.Location location,
            String address) throws JSONException {
        // Returns null unless a managed service is set, the state is ACTIVE and a device token
        // exists.
        if (!managed() || state(c) != LicensePolicy.State.ACTIVE
                || prefs(c).getString("deviceToken", "").isEmpty()) return null;
        return alarmBody(trigger, location, address);
    }

    /** The report body; the end event carries no position. */
    static JSONObject alarmBody(String trigger, android.location.Location location,
            String address) throws JSONException {
        JSONObject body = new JSONObject().put("event", trigger);
        // The end event carries no position. Accuracy is added only when the fix has it, and the
        // address is trimmed and cut to 200 characters, so a 250-character address sends its first
        // 200.
        if (location != null && !"end".equals(trigger)) {
            body.put("lat", location.getLatitude()).put("lon", location.getLongitude());
            if (location.hasAccuracy()) body.put("accuracy", location.getAccuracy());
            String place = address == null ? "" : address.trim();
            if (!place.isEmpty()) body.put("address",
                    place.length() > 200 ? place.substring(0, 200) : place);
        }
        return body;
    }

    /** Sends one small alarm state report in the background. */
    static void alarm(Context context, String trigger, android.location.Location location,
            String address) {
        Context c = context.getApplicationContext();
        // Any failure, here or on the alarm thread, is dropped, so a caller raising an alarm never
        // sees an exception.
        try {
            JSONObject report = alarmReport(c, trigger, location, address);
            if (report == null) return;
            // Read now on the caller's thread, so the report uses the token stored at this moment.
            String token = prefs(c).getString("deviceToken", "");
            ALARM.execute(() -> {
                try {
                    request("/api/alarm", report, token);
                } catch (Exception ignored) {
                    // Reporting is best effort only.
                }
            });
        } catch (Exception ignored) {
            // Best effort.
        }
    }

    private static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        new java.security.SecureRandom().nextBytes(data);
        StringBuilder out = new StringBuilder();
        // b & 255 turns the signed byte into 0 to 255, so -1 prints as "ff"; Locale.ROOT keeps the
        // digits ASCII.
        for (byte b : data) out.append(String.format(Locale.ROOT, "%02x", b & 255));
        return out.toString();
    }

    static void accept(Context c, JSONObject response) throws Exception {
        accept(c, response, false);
    }

    /**
     * A response is stored only if the protocol is 1, the license id is 32 lowercase hex
     * characters, and the installation id echoes ours. A refresh must also return the stored
     * license id. The revision must be at least 1 and not lower than the stored one, except when a
     * new enrolment brings a different id. The status must be active, suspended or pending. An
     * active lease must be 1 to 86400 seconds, and any other status must have a lease of 0.
     * Example: stored revision 5, refresh returns 4, rejected.
     */
    static void accept(Context c, JSONObject response, boolean newEnrollment) throws Exception {
        SharedPreferences p = prefs(c);
        String installationId = p.getString("installationId", "");
        String expectedId = p.getString("licenseId", "");
        String id = response.getString("license_id");
        String service = response.getString("status");
        long revision = response.getLong("revision");
        long leaseSeconds = response.getLong("lease_seconds");
        boolean knownState = "active".equals(service) || "suspended".equals(service)
                || "pending".equals(service);
        if (response.getInt("protocol") != 1
                || !id.matches("[0-9a-f]{32}") || installationId.isEmpty()
                || !installationId.equals(response.getString("installation_id"))
                || (!newEnrollment && !expectedId.isEmpty() && !expectedId.equals(id))
                || revision < 1
                || ((!newEnrollment || expectedId.equals(id))
                        && revision < p.getLong("revision", 0))
                || !knownState
                || ("active".equals(service) && (leaseSeconds < 1 || leaseSeconds > 86400))
                || (!"active".equals(service) && leaseSeconds != 0)) {
            throw new java.io.IOException("Invalid license response");
        }
        // All fields go in one synchronous commit with the current elapsed time and boot count;
        // the lease is kept in milliseconds, so 86400 seconds becomes 86,400,000.
        if (!p.edit().putString("licenseId", id).putString("state", service)
                .putLong("revision", revision)
                .putLong("checkedElapsed", SystemClock.elapsedRealtime())
                .putLong("leaseMillis", leaseSeconds * 1000L).putInt("boot", boot(c)).commit()) {
            throw new java.io.IOException("License not saved"); // fail closed
        }
    }

    /**
     * Lets refresh tell a refusal by the service apart from a transient failure.
     */
    private static final class Denied extends java.io.IOException {}

    private static JSONObject request(String path, JSONObject body, String token)
            throws Exception {
        URL url = new URL(BASE_URL + path);
        // Refuses any address that is not https or that carries user info.
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) {
            throw new java.io.IOException("HTTPS required");
        }
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            // No redirects and no caching.
            connection.setInstanceFollowRedirects(false);
            // Six-second connect and read timeouts bound how long a worker thread can block.
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json");
            if (!token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // The body length is known in advance, so it is sent with a fixed length.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
            int code = connection.getResponseCode();
            // 401 or 403 raises Denied; any other status except 200, including an unfollowed
            // redirect, is a plain IOException.
            if (code == HttpsURLConnection.HTTP_FORBIDDEN
                    || code == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                throw new Denied();
            }
            if (code != HttpsURLConnection.HTTP_OK) throw new java.io.IOException("Service unavailable");
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Stops reading once the body would exceed 8192 bytes.
                    if (response.size() + read > 8192) throw new java.io.IOException("Response too large");
                    response.write(buffer, 0, read);
                }
            }
            return new JSONObject(response.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
