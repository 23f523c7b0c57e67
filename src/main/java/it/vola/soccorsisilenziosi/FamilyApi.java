/*
 * Sends JSON requests to one backend and returns the parsed JSON reply, adding a bearer token kept
 * per FamilyVault slot. post does a single HTTP exchange, token reuses, refreshes or newly signs
 * up a session, and authenticated joins the two with one retry on 401. rpc sits on top: it checks
 * viewer access, picks the endpoint from an operation prefix and passes "status" replies through
 * FamilyAccess.
 */
package it.vola.soccorsisilenziosi;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class FamilyApi {
    private static final String PUBLIC = "YOUR_SUPABASE_PUBLISHABLE_KEY";
    private static final String ORIGIN = "https://family-backend.example";

    /**
     * Reads the arguments as alternating key and value, so args("op", "x", "arg", a) gives
     * {"op":"x","arg":a}; an odd count fails on pairs[index + 1], and a key that is not a String
     * fails the cast.
     */
    static JSONObject args(Object... pairs) throws Exception {
        JSONObject out = new JSONObject();
        for (int index = 0; index < pairs.length; index += 2) out.put((String) pairs[index], pairs[index + 1]);
        return out;
    }

    /**
     * Returns the whole 2xx body parsed as one JSON object. Any other status, including 3xx
     * because redirects are not followed, throws Failure with that code. The connection is
     * disconnected in every case.
     */
    static JSONObject post(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("apikey", PUBLIC);
            // A null token sends no Authorization header, as token does for signup and refresh.
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // The status is checked before the body is read, because getInputStream throws on
            // error codes.
            if (status < 200 || status >= 300) throw new Failure(status);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line);
                    // The limit counts characters after readLine strips line breaks, so a body
                    // over 131072 characters is refused.
                    if (text.length() > 128 * 1024) throw new IOException("response size");
                }
                return new JSONObject(text.toString());
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Synchronized on the class, so only one thread at a time reads, renews and stores a slot's
     * session. The cached token is reused only if it is not the rejected one and expires_at is
     * over 90 seconds away: with expires_at 1000, it is reused at second 905 (905 + 90 = 995) and
     * renewed at second 911 (1001).
     */
    private static synchronized String token(Context context, String rejected, FamilyVault.Slot slot) throws Exception {
        JSONObject session = FamilyVault.read(context, slot);
        String cached = session.optString("access_token");
        // Reuse the stored token unless it was rejected or expires within 90 seconds.
        if (!cached.isEmpty() && !cached.equals(rejected) && session.optLong("expires_at") > System.currentTimeMillis() / 1000L + 90)
            return cached;
        // A session with no refresh_token is treated as having none, so an empty signup request
        // creates a new session in its place.
        boolean anonymous = !session.has("refresh_token");
        if (anonymous) FamilyVault.prepare(context, slot);
        JSONObject response = post(anonymous ? "/auth/v1/signup" : "/auth/v1/token?grant_type=refresh_token",
                anonymous ? new JSONObject() : args("refresh_token", session.getString("refresh_token")), null);
        String access = response.getString("access_token");
        FamilyVault.write(context, slot, args("access_token", access,
            "refresh_token", response.getString("refresh_token"), "expires_at", System.currentTimeMillis()/1000L + response.getLong("expires_in")));
        return access;
    }

    static JSONObject authenticated(Context context, String path, JSONObject body) throws Exception {
        // Uses the AUTH slot.
        return authenticated(context, FamilyVault.Slot.AUTH, path, body);
    }

    /** The same backend for another session: the portal keeps its own in Slot.PORTAL. */
    static JSONObject authenticated(Context context, FamilyVault.Slot slot, String path, JSONObject body) throws Exception {
        // On a 401 the token just used is passed as rejected, which forces a fresh one even if it
        // has not expired, and the request is sent once more. Any other failure, or a second 401,
        // reaches the caller.
        String token = token(context, null, slot);
        try { return post(path, body, token); }
        catch (Failure failure) {
            if (failure.status != 401) throw failure;
            return post(path, body, token(context, token, slot));
        }
    }

    /**
     * If the viewer check fails, rpc returns {"error":"viewer_age"} without a request. "route:"
     * and "zone:" prefixes are stripped and choose other endpoints, so "zone:events" sends op
     * "events" to h24_family_zone. For "status" only, a failure resets FamilyAccess before it is
     * rethrown, and a success is returned through FamilyAccess.status.
     */
    static JSONObject rpc(Context context, String operation, JSONObject argument) throws Exception {
        boolean status = operation.equals("status");
        if (FamilyAccess.viewerOperation(operation) && !FamilyAccess.canView(context)) return args("error", "viewer_age");
        String path = "/rest/v1/rpc/h24_family_v1";
        if (operation.startsWith("route:")) { operation = operation.substring(6); path = "/rest/v1/rpc/h24_family_route"; }
        if (operation.startsWith("zone:")) { operation = operation.substring(5); path = "/rest/v1/rpc/h24_family_zone"; }
        JSONObject request = args("op", operation, "arg", argument);
        JSONObject response;
        try {
            response = authenticated(context, path, request);
        }
        catch (Exception failure) {
            if (status) FamilyAccess.reset(context);
            throw failure;
        }
        return status ? FamilyAccess.status(context, response) : response;
    }

    /**
     * Carries the HTTP status so callers can tell a 401 from other errors.
     */
    static final class Failure extends IOException {
        final int status;
        Failure(int status) { super("HTTP " + status); this.status = status; }
    }
}
