// The stub server (stubs/, not the app): one small HTTPS server, JDK only, state in memory, standing
// in for the hosts H24-24 reaches and that can't be had here. By the Host header it answers as
//  - family-backend.example: the family backend (Supabase-style auth, the h24_family_* RPCs) and
//    the private portal's RPCs (register_profile, portal_event) with an operator switch;
//  - relay.example: the online assistant relay (an AI chat service, not rebuilt: its answers are
//    built from the question and its search sources from the query);
//  - alphacephei.com: the Vosk model site, serving a stand-in model archive;
//  - huggingface.co: the host of the piper voices for sherpa-onnx, serving stand-in voice files.
// Runs point those names at 127.0.0.1 with -Djdk.net.hosts.file and trust its certificate with
// -Djavax.net.ssl.trustStore (stubs/keys.sh makes both into target/stub at run time).
package h24.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ASSISTANT = "/functions/v1/amico-h24";

    /** Starts the server once per JVM, whichever class loader asks (Robolectric has several). */
    public static void ensureStarted(String keystore, String password, int port) throws Exception {
        synchronized (System.class) {
            if (System.getProperty("h24.stubs.server") != null) return;
            new StubServer().start(keystore, password, port);
            System.setProperty("h24.stubs.server", String.valueOf(port));
        }
    }

    public static void main(String[] args) throws Exception {
        new StubServer().start(args[0], args[1], args.length > 2 ? Integer.parseInt(args[2]) : 443);
        System.out.println("stub server on 127.0.0.1:" + (args.length > 2 ? args[2] : "443"));
    }

    private void start(String keystore, String password, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { keys.load(in, password.toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    private static final class Reply extends Exception {
        final int status;
        final Object body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        Map<String, String> headers = new HashMap<>();
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                if (host.equals("alphacephei.com")) {
                    model(exchange, path);
                    return;
                }
                if (host.equals("huggingface.co") && path.equals("/operator/alter")) {
                    // A test's switch: the host serves altered voice models (same length, other bytes).
                    voiceAltered = Boolean.TRUE.equals(Json.object(raw).get("altered"));
                    body = Json.map("ok", true, "altered", voiceAltered);
                } else if (host.equals("huggingface.co")) {
                    voice(exchange, path);
                    return;
                } else if (host.equals("relay.example") && path.startsWith(ASSISTANT))
                    body = assistant(exchange, path.substring(ASSISTANT.length()), raw);
                else if (host.equals("family-backend.example")) body = backend(exchange, path, raw);
                else throw new Reply(404, Json.map("error", "not_found"));
            }
        } catch (Reply reply) {
            status = reply.status;
            body = reply.body;
            headers = reply.headers;
        } catch (RuntimeException bad) {
            status = 400;
            body = Json.map("error", "bad_request", "message", String.valueOf(bad.getMessage()));
        }
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        headers.forEach((k, v) -> exchange.getResponseHeaders().set(k, v));
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static String token() {
        byte[] bytes = new byte[18];
        RANDOM.nextBytes(bytes);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String bearer(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    // ----- The Vosk model site -----

    private static void model(HttpExchange exchange, String path) throws IOException {
        String prefix = "/vosk/models/";
        // Any path under /vosk/models/ that ends in .zip and uses only lowercase letters, digits,
        // dots, slashes, underscores and hyphens gets an archive made on the spot. So a model name
        // the real site does not offer still downloads here instead of failing with 404. Every
        // other path gets a bare 404 with no body.
        if (!path.startsWith(prefix) || !path.endsWith(".zip") || !path.matches("[a-z0-9./_-]+")) {
            send(exchange, null, null);
            return;
        }
        String name = path.substring(prefix.length(), path.length() - 4);
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            // The archive holds only the name/ folder and one text file. It has none of the
            // acoustic model, graph and configuration files that a real Vosk model unpacks to, so
            // a real Vosk recognizer could not load it.
            zip.putNextEntry(new ZipEntry(name + "/"));
            zip.putNextEntry(new ZipEntry(name + "/stand-in.txt"));
            zip.write(("Stand-in Vosk model " + name + ": the test Recognizer hears the tone alphabet of "
                    + "the sherpa-onnx stand-in. No real speech model is served here.\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        send(exchange, "application/zip", archive.toByteArray());
    }

    /** Sends the bytes, or 404 where there are none. */
    private static void send(HttpExchange exchange, String type, byte[] bytes) throws IOException {
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    // ----- The voice host: piper voices for sherpa-onnx -----

    private static final java.util.regex.Pattern VOICE = java.util.regex.Pattern.compile(
            "/csukuangfj/vits-piper-([A-Za-z0-9_-]+)/resolve/([0-9a-f]{40})/([A-Za-z0-9_.-]+(?:/[A-Za-z0-9_.-]+)*)");

    private boolean voiceAltered;

    /**
     * Small stand-in files, each saying what it is: the model (voice.onnx, served as <voice>.onnx)
     * names its revision, so its SHA-256 pins both; tokens.txt and the espeak-ng-data files.
     */
    private void voice(HttpExchange exchange, String path) throws IOException {
        // Only files of vits-piper-<voice> repositories under the one owner written in VOICE are
        // served, and only the voice's .onnx file, tokens.txt and files under espeak-ng-data/; any
        // other name gets 404. The 40-hex revision is never checked against a commit, so every
        // such hash answers, and the model text changes with it. The real host serves the
        // repository's actual files at that commit and answers 404 for an unknown revision.
        java.util.regex.Matcher file = VOICE.matcher(path);
        String text = null;
        if (file.matches()) {
            String voice = file.group(1), name = file.group(3);
            if (name.equals(voice + ".onnx"))
                text = "Stand-in piper voice " + voice + " at revision " + file.group(2)
                        + ": no neural voice is served here; the sherpa-onnx stand-in speaks the tone alphabet.\n";
            else if (name.equals("tokens.txt")) text = "Stand-in tokens of the piper voice " + voice + ".\n";
            else if (name.startsWith("espeak-ng-data/"))
                text = "Stand-in espeak-ng data file " + name.substring(15) + " of the piper voice " + voice + ".\n";
        }
        if (text != null && voiceAltered) text = text.replace("Stand-in", "Altered!");
        send(exchange, "application/octet-stream", text == null ? null : text.getBytes(StandardCharsets.UTF_8));
    }

    // ----- The assistant relay -----

    private final Map<String, List<Long>> assistantCalls = new HashMap<>();
    static final int BURST = 6;
    static final long BURST_WINDOW_MS = 10_000;
    static final int DAILY = 60;

    private Object assistant(HttpExchange exchange, String path, String raw) throws Reply {
        if (path.equals("/health")) return Json.map("services", Json.map("chat", Json.map("configured", true)));
        if (path.equals("/register")) {
            String token = token();
            assistantCalls.put(token, new ArrayList<>());
            return Json.map("token", token);
        }
        List<Long> calls = assistantCalls.get(bearer(exchange));
        if (calls == null) throw new Reply(401, Json.map("code", "unauthorized"));
        long now = System.currentTimeMillis();
        calls.removeIf(at -> at < now - 86_400_000L);
        if (calls.size() >= DAILY) throw busy("daily_quota_exhausted", 0);
        long recent = calls.stream().filter(at -> at > now - BURST_WINDOW_MS).count();
        if (recent >= BURST) {
            long oldest = calls.stream().filter(at -> at > now - BURST_WINDOW_MS).min(Long::compare).orElse(now);
            throw busy("provider_busy", Math.max(1, (oldest + BURST_WINDOW_MS - now + 999) / 1000));
        }
        calls.add(now);
        Map<String, Object> request = Json.object(raw);
        String language = String.valueOf(request.getOrDefault("language", "it"));
        if (path.equals("/chat")) return chat(request, language);
        if (path.equals("/search")) return search(request, language);
        throw new Reply(404, Json.map("error", "not_found"));
    }

    private static Reply busy(String code, long seconds) {
        Reply reply = new Reply(429, Json.map("code", code, "retryAfter", (double) seconds));
        if (seconds > 0) reply.headers.put("Retry-After", Long.toString(seconds));
        return reply;
    }

    private static final Map<String, String[]> PHRASES = Map.ofEntries(
            Map.entry("it", new String[] {"Hai chiesto", "Ricordo che", "Risultati per"}),
            Map.entry("en", new String[] {"You asked", "I remember that", "Results for"}),
            Map.entry("fr", new String[] {"Vous avez demandé", "Je me souviens que", "Résultats pour"}),
            Map.entry("de", new String[] {"Du hast gefragt", "Ich erinnere mich, dass", "Ergebnisse für"}),
            Map.entry("es", new String[] {"Has preguntado", "Recuerdo que", "Resultados para"}),
            Map.entry("pt", new String[] {"Perguntaste", "Lembro-me de que", "Resultados para"}),
            Map.entry("ro", new String[] {"Ai întrebat", "Îmi amintesc că", "Rezultate pentru"}),
            Map.entry("pl", new String[] {"Zapytałeś", "Pamiętam, że", "Wyniki dla"}),
            Map.entry("uk", new String[] {"Ви запитали", "Я пам’ятаю, що", "Результати для"}),
            Map.entry("ru", new String[] {"Вы спросили", "Я помню, что", "Результаты для"}),
            Map.entry("ar", new String[] {"لقد سألت", "أتذكر أن", "نتائج"}),
            Map.entry("zh", new String[] {"你问的是", "我记得", "搜索结果"}));

    private static String[] phrases(String language) {
        return PHRASES.getOrDefault(language, PHRASES.get("it"));
    }

    private static Object chat(Map<String, Object> request, String language) {
        String question = String.valueOf(request.getOrDefault("message", "")).trim();
        String[] words = phrases(language);
        StringBuilder reply = new StringBuilder(words[0]).append(": «").append(question).append("».");
        int turns = request.get("history") instanceof List ? ((List<?>) request.get("history")).size() / 2 : 0;
        if (turns > 0) reply.append(" (").append(turns).append(")");
        Object memory = request.get("memory");
        if (memory != null) reply.append(' ').append(words[1]).append(' ').append(memory).append('.');
        String lower = question.toLowerCase(Locale.ROOT);
        // A situation the user tells ("ricorda che ...") comes back as a summary to remember.
        Object remembered = lower.startsWith("ricorda che ") ? "Situazione riferita: " + question.substring(12).trim() : null;
        return Json.map("reply", reply.toString(), "provider", "stub-relay", "memory", remembered,
                "liveFacts", Json.map("searched", false), "sources", new ArrayList<>());
    }

    private static Object search(Map<String, Object> request, String language) {
        String query = String.valueOf(request.getOrDefault("query", "")).trim();
        String kind = "news".equals(request.get("kind")) ? "news" : "web";
        String slug = query.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "-").replaceAll("(^-|-$)", "");
        String checked = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
        List<Object> sources = new ArrayList<>();
        for (int i = 1; i <= 2; i++)
            sources.add(Json.map("url", "https://" + kind + ".example.org/" + slug + "/" + i,
                    "title", query + " (" + i + ")", "published", checked));
        return Json.map("reply", phrases(language)[2] + " «" + query + "»: " + sources.size() + ".",
                "provider", "h24-" + kind, "memory", null,
                "liveFacts", Json.map("searched", true, "checkedAt", checked), "sources", sources);
    }

    // ----- The family backend and the portal -----

    private static final class User {
        final String id;
        String refresh;
        Map<String, Object> profile;
        boolean blocked;
        final List<Map<String, Object>> events = new ArrayList<>();
        int failures;
        long lockedUntil;

        User(String id) { this.id = id; }
    }

    private static final class Invite {
        String viewer, viewerName, pin;
        long expires;
    }

    private static final class Pairing {
        final String id = token();
        String sender, senderName, viewer, viewerName, pin;
        boolean routeAllowed, routeEnabled;
        Map<String, Object> point;
        final List<Object> points = new ArrayList<>();
        int radius;
        double[] centre;
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> access = new HashMap<>();
    private final Map<String, Invite> invites = new HashMap<>();
    private final List<Pairing> pairings = new ArrayList<>();
    private final List<Map<String, Object>> portalEvents = new ArrayList<>();

    private Object backend(HttpExchange exchange, String path, String raw) throws Reply {
        Map<String, Object> body = Json.object(raw);
        if (path.equals("/auth/v1/signup")) return session(new User(token()));
        // Neither the grant_type of the query string nor any other field is read here. Every
        // request to this path is handled as a refresh and matched by the refresh token alone.
        if (path.equals("/auth/v1/token")) {
            for (User user : users.values())
                if (user.refresh != null && user.refresh.equals(body.get("refresh_token"))) return session(user);
            throw new Reply(400, Json.map("error", "invalid_grant"));
        }
        if (path.equals("/operator/block")) {
            // The portal's operator console: suspends or restores automatic alarms of every profile.
            boolean blocked = Boolean.TRUE.equals(body.get("blocked"));
            for (User user : users.values()) if (user.profile != null) user.blocked = blocked;
            return Json.map("ok", true, "blocked", blocked);
        }
        if (path.equals("/operator/events")) return Json.map("events", new ArrayList<>(portalEvents));
        User user = users.get(access.get(bearer(exchange)));
        // Any missing or unknown bearer token gets 401 with the message "JWT expired". A token
        // once issued stays valid for the life of the JVM, although expires_in says 3600 seconds,
        // because entries are only ever added to the access map. A real backend instead checks the
        // JWT's signature and expiry.
        if (user == null) throw new Reply(401, Json.map("message", "JWT expired"));
        switch (path) {
            case "/rest/v1/rpc/register_profile": return registerProfile(user, body);
            case "/rest/v1/rpc/portal_event": {
                if (user.profile == null) throw new Reply(400, Json.map("error", "no_profile"));
                Map<String, Object> event = new HashMap<>(body);
                event.put("profile", user.profile.get("p_first_name"));
                portalEvents.add(event);
                return Json.map("ok", true, "account_blocked", user.blocked);
            }
            case "/rest/v1/rpc/h24_family_v1": return family(user, str(body, "op"), arg(body));
            case "/rest/v1/rpc/h24_family_route": return route(user, str(body, "op"), arg(body));
            case "/rest/v1/rpc/h24_family_zone": return zone(user, str(body, "op"), arg(body));
            default: throw new Reply(404, Json.map("message", "function not found"));
        }
    }

    private Object session(User user) {
        users.put(user.id, user);
        String token = token();
        user.refresh = token();
        access.put(token, user.id);
        return Json.map("access_token", token, "refresh_token", user.refresh, "expires_in", 3600.0,
                "token_type", "bearer");
    }

    private static Object registerProfile(User user, Map<String, Object> body) throws Reply {
        String first = str(body, "p_first_name").trim(), last = str(body, "p_last_name").trim();
        String birth = str(body, "p_birth_date"), lang = str(body, "p_lang");
        boolean valid = !first.isEmpty() && !last.isEmpty() && first.length() <= 100 && last.length() <= 100
                && lang.matches("[a-z]{2,3}");
        try {
            java.time.LocalDate date = java.time.LocalDate.parse(birth);
            valid &= date.isBefore(java.time.LocalDate.now()) && date.getYear() > 1900;
        } catch (RuntimeException e) {
            valid = false;
        }
        if (!valid) throw new Reply(400, Json.map("code", "invalid_profile", "profile_complete", false));
        user.profile = new HashMap<>(body);
        return Json.map("profile_complete", true, "account_blocked", user.blocked);
    }

    private static String str(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> arg(Map<String, Object> body) {
        Object arg = body.get("arg");
        return arg instanceof Map ? (Map<String, Object>) arg : new HashMap<>();
    }

    private Pairing asSender(User user) {
        for (Pairing p : pairings) if (p.sender.equals(user.id)) return p;
        return null;
    }

    private Pairing byPairing(Map<String, Object> arg) {
        for (Pairing p : pairings) if (p.id.equals(str(arg, "pairing"))) return p;
        return null;
    }

    private Pairing member(User viewer, Map<String, Object> arg) {
        for (Pairing p : pairings) if (p.id.equals(str(arg, "id")) && p.viewer.equals(viewer.id)) return p;
        return null;
    }

    private static Object error(String code) {
        return Json.map("error", code);
    }

    private Object family(User user, String op, Map<String, Object> arg) {
        long now = System.currentTimeMillis();
        switch (op) {
            case "status": {
                Pairing own = asSender(user);
                List<Object> members = new ArrayList<>();
                for (Pairing p : pairings)
                    if (p.viewer.equals(user.id))
                        members.add(Json.map("id", p.id, "name", p.senderName, "managed", p.pin != null,
                                "point", p.point));
                return Json.map("sharing", own != null, "pairing", own == null ? "" : own.id,
                        "viewer", own == null ? "" : own.viewerName, "managed", own != null && own.pin != null,
                        "can_view_others", true, "members", members);
            }
            case "invite": {
                Invite invite = new Invite();
                invite.viewer = user.id;
                invite.viewerName = str(arg, "name");
                invite.pin = arg.containsKey("pin") ? str(arg, "pin") : null;
                invite.expires = now + 15 * 60_000L;
                String code = token().replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ROOT);
                code = (code + "ABCDEFGH").substring(0, 8);
                invites.put(code, invite);
                return Json.map("code", code);
            }
            case "preview":
            case "accept": {
                if (user.lockedUntil > now) return error("locked");
                String code = str(arg, "code").replaceAll("[^A-Za-z]", "").toUpperCase(Locale.ROOT);
                Invite invite = invites.get(code);
                if (invite == null) {
                    if (++user.failures >= 5) { user.lockedUntil = now + 15 * 60_000L; user.failures = 0; }
                    return error("invalid");
                }
                if (invite.expires < now) return error("expired");
                if (op.equals("preview")) return Json.map("viewer", invite.viewerName, "managed", invite.pin != null);
                invites.remove(code);
                Pairing old = asSender(user);
                if (old != null) pairings.remove(old);
                Pairing p = new Pairing();
                p.sender = user.id;
                p.senderName = str(arg, "name");
                p.viewer = invite.viewer;
                p.viewerName = invite.viewerName;
                p.pin = invite.pin;
                pairings.add(p);
                return Json.map("pairing", p.id);
            }
            case "stop": {
                Pairing p = byPairing(arg);
                if (p == null || !p.sender.equals(user.id)) return Json.map("ok", true);
                if (p.pin != null && !p.pin.equals(str(arg, "pin"))) return error("pin");
                pairings.remove(p);
                return Json.map("ok", true);
            }
            case "remove": {
                Pairing p = member(user, arg);
                if (p == null) return error("invalid");
                if (p.pin != null && !p.pin.equals(str(arg, "pin"))) return error("pin");
                pairings.remove(p);
                return Json.map("ok", true);
            }
            case "publish": {
                Pairing p = byPairing(arg);
                if (p == null || !p.sender.equals(user.id)) return error("unpaired");
                double lat = ((Number) arg.get("lat")).doubleValue(), lng = ((Number) arg.get("lng")).doubleValue();
                p.point = Json.map("lat", lat, "lng", lng, "accuracy", arg.get("accuracy"), "time", arg.get("time"));
                if (p.routeAllowed && p.routeEnabled) {
                    p.points.add(List.of(arg.get("time"), lat, lng));
                    long cutoff = now / 1000 - 86_400;
                    p.points.removeIf(point -> ((Number) ((List<?>) point).get(0)).longValue() < cutoff);
                }
                if (p.radius > 0 && p.centre != null && distance(p.centre[0], p.centre[1], lat, lng) > p.radius) {
                    User viewer = users.get(p.viewer);
                    if (viewer != null) viewer.events.add(Json.map("event_id", token(),
                            "occurred", OffsetDateTime.now(ZoneOffset.UTC).toString(),
                            "sender_name", p.senderName));
                    p.centre = new double[] {lat, lng};
                }
                return Json.map("ok", true);
            }
            default:
                return error("unknown_op");
        }
    }

    private Object route(User user, String op, Map<String, Object> arg) {
        switch (op) {
            case "sender": {
                Pairing p = byPairing(arg);
                if (p == null || !p.sender.equals(user.id)) return error("unpaired");
                return Json.map("allowed", p.routeAllowed, "enabled", p.routeEnabled);
            }
            case "allow":
            case "deny": {
                Pairing p = byPairing(arg);
                if (p == null || !p.sender.equals(user.id)) return error("unpaired");
                p.routeAllowed = op.equals("allow");
                if (!p.routeAllowed) p.points.clear();
                return Json.map("ok", true);
            }
            default: {
                Pairing p = member(user, arg);
                if (p == null) return error("invalid");
                if (op.equals("viewer")) return Json.map("allowed", p.routeAllowed, "enabled", p.routeEnabled);
                if (op.equals("points")) return Json.map("points", p.routeAllowed ? p.points : new ArrayList<>());
                if (op.equals("on") || op.equals("off")) {
                    p.routeEnabled = op.equals("on");
                    if (!p.routeEnabled) p.points.clear();
                    return Json.map("ok", true);
                }
                return error("unknown_op");
            }
        }
    }

    private Object zone(User user, String op, Map<String, Object> arg) {
        if (op.equals("events")) {
            List<Object> open = new ArrayList<>();
            for (Map<String, Object> event : user.events) if (!Boolean.TRUE.equals(event.get("acked"))) {
                Map<String, Object> copy = new HashMap<>(event);
                copy.remove("acked");
                open.add(copy);
            }
            return Json.map("can_view_others", true, "events", open);
        }
        if (op.equals("ack")) {
            for (Map<String, Object> event : user.events)
                if (event.get("event_id").equals(str(arg, "event_id"))) event.put("acked", true);
            return Json.map("ok", true);
        }
        Pairing p = member(user, arg);
        if (p == null) return error("invalid");
        if (op.equals("get")) return Json.map("radius", (double) p.radius);
        if (op.equals("on")) {
            if (p.point == null) return error("location");
            int radius = ((Number) arg.getOrDefault("radius", 0.0)).intValue();
            if (radius < 100 || radius > 50_000) return error("invalid");
            p.radius = radius;
            p.centre = new double[] {((Number) p.point.get("lat")).doubleValue(), ((Number) p.point.get("lng")).doubleValue()};
            return Json.map("ok", true);
        }
        if (op.equals("off")) {
            p.radius = 0;
            p.centre = null;
            return Json.map("ok", true);
        }
        return error("unknown_op");
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6_371_000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }
}
