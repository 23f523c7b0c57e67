package it.vola.soccorsisilenziosi;

import h24.stubs.AndroidKeyStoreStandIn;
import h24.stubs.StubServer;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/** The stand-ins of stubs/ for a test: the keystore provider and the stub server. */
final class Stubs {
    private Stubs() {
    }

    static void start() {
        // Robolectric runs no manifest provider: start androidx.startup (WorkManager) as the system would.
        org.robolectric.Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
                "it.vola.soccorsisilenziosi.androidx-startup");
        // The phone has a SIM for SMS (Robolectric's has none).
        org.robolectric.shadows.ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        AndroidKeyStoreStandIn.install();
        try {
            StubServer.ensureStarted("target/stub/server.p12", "h24stub", 443);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The phone's GPS finds a fix now. */
    static void gps(android.content.Context context, double latitude, double longitude, float accuracy) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        org.robolectric.Shadows.shadowOf(context.getSystemService(android.location.LocationManager.class)).simulateLocation(fix);
    }

    /** What the portal has received (its operator's view). */
    static String portalEvents() throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL("https://family-backend.example/operator/events").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The portal operator suspends (or restores) automatic alarms. */
    static void operatorBlocks(boolean blocked) throws Exception {
        operator("https://family-backend.example/operator/block", "{\"blocked\":" + blocked + "}");
    }

    /** The voice host serves altered voice models (or the genuine ones again). */
    static void voiceHostAlters(boolean altered) throws Exception {
        operator("https://huggingface.co/operator/alter", "{\"altered\":" + altered + "}");
    }

    private static void operator(String url, String body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() != 200) throw new IllegalStateException("operator");
    }

    /** Another phone of the family, a plain client of the stub backend. */
    static final class Peer {
        private final String token;

        Peer() throws Exception {
            token = new org.json.JSONObject(post("/auth/v1/signup", "{}", null)).getString("access_token");
        }

        /** Accepts an invitation code under this name; the pairing. */
        String accept(String name, String code) throws Exception {
            return rpc("h24_family_v1", "accept", new org.json.JSONObject().put("name", name)
                    .put("code", code).put("consent", true)).getString("pairing");
        }

        /** Publishes this phone's position now. */
        void publish(String pairing, double lat, double lng) throws Exception {
            rpc("h24_family_v1", "publish", new org.json.JSONObject().put("pairing", pairing)
                    .put("lat", lat).put("lng", lng).put("accuracy", 10.0).put("time", System.currentTimeMillis() / 1000));
        }

        org.json.JSONObject rpc(String path, String op, org.json.JSONObject arg) throws Exception {
            String body = new org.json.JSONObject().put("op", op).put("arg", arg).toString();
            return new org.json.JSONObject(post("/rest/v1/rpc/" + path, body, token));
        }

        private static String post(String path, String body, String token) throws Exception {
            HttpsURLConnection connection = (HttpsURLConnection)
                    new URL("https://family-backend.example" + path).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
