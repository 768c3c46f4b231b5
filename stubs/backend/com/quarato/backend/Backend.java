// Stand-in for the app's own backend: a small REST server on the JDK HttpServer with Gson.
package com.quarato.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves /api/v1/driver/..., /api/v2/driver/... (DriverApi) and /mobile/api/v1/... (MobileApi) from an
 * in-memory copy of a seed file. Start: {@code java -cp ... com.quarato.backend.Backend [port] [seed]}
 * or {@link #start(int, String)} in-process. Handlers run one at a time (the server's single thread).
 */
public final class Backend {
    static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    private final DriverApi drivers = new DriverApi(this);
    JsonObject db;                                          // the seed, changed in place by the rules
    final Map<String, String> tokens = new HashMap<>();     // token -> driver _id
    final Map<String, JsonObject> otps = new HashMap<>();   // otpAuthKey -> {code, driver, purpose, countryCode, phoneNumber}
    final Map<String, byte[]> files = new HashMap<>();      // "uploads/..." -> bytes
    final Set<String> links = new HashSet<>();              // upload paths handed out by profile/pic/link
    private final Map<String, String> sent = new HashMap<>(); // phone -> last code sent
    final Random random = new SecureRandom();
    private long offset;
    private String lastOtp;
    private int seq;

    private Backend(int port, String seedPath) throws IOException {
        reset(seedPath);
        drivers.register();
        new MobileApi(this).register();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    // ---- in-process API (tests, the app's launcher) ----

    /** Starts a server on 127.0.0.1 (port 0 = a free port) with the state of the given seed file. */
    public static Backend start(int port, String seedPath) throws IOException {
        return new Backend(port, seedPath);
    }

    /** "http://127.0.0.1:PORT/": the base of both of the app's base URLs. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Reloads the state from a seed file in place: sessions, codes, files and the clock start over. */
    public synchronized void reset(String seedPath) {
        try {
            db = (JsonObject) relative(JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        tokens.clear(); otps.clear(); files.clear(); links.clear(); sent.clear();
        offset = 0; lastOtp = null; seq = 1000;
        for (JsonElement d : arr("drivers")) {
            JsonElement key = d.getAsJsonObject().remove("authKey");
            if (key != null) tokens.put(key.getAsString(), id(d.getAsJsonObject()));
        }
        if (db.has("files"))
            for (Map.Entry<String, JsonElement> f : db.getAsJsonObject("files").entrySet())
                files.put(f.getKey(), Base64.getDecoder().decode(f.getValue().getAsString()));
    }

    public synchronized String lastOtp() { return lastOtp; }

    /** The last code sent to a phone, given as countryCode+phoneNumber ("+573001112233") or the bare number. */
    public synchronized String otpFor(String phone) { return sent.get(phone); }

    /** Moves the server's clock forward (waiting, team and ride requests expire by it). */
    public synchronized void advance(long millis) { offset += millis; }

    /** The back office's approval of a driver's application (sign-up drivers start unverified). */
    public synchronized void verify(String phone) { driverByPhone(phone).addProperty("isVerified", true); }

    public synchronized JsonObject driver(String phone) { drivers.sweep(); return copy(driverByPhone(phone)); }

    /** The stored ride, with its rideCode (which the app never receives). */
    public synchronized JsonObject ride(String id) { drivers.sweep(); return copy(find("rides", "_id", id)); }

    public synchronized JsonObject mobilization(int id) { return copy(find("mobilizations", "id", id)); }

    public synchronized JsonArray news(int mobilizationId) {
        JsonArray r = new JsonArray();
        for (JsonElement n : arr("news"))
            if (n.getAsJsonObject().get("mobilizationId").getAsInt() == mobilizationId) r.add(n.deepCopy());
        return r;
    }

    /** Stored bytes by path, e.g. "uploads/d1/photo.png" or "uploads/news/7/a.jpg". */
    public synchronized byte[] file(String name) { return files.get(name); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "stubs/seed.json");
        System.out.println("Backend stand-in listening on " + b.url());
    }

    // ---- HTTP ----

    interface Handler { Object run(Req q); }

    private static final class Route {
        final String method; final Pattern path; final boolean open; final Handler h;
        Route(String method, String path, boolean open, Handler h) {
            this.method = method; this.path = Pattern.compile(path); this.open = open; this.h = h;
        }
    }

    /** A route that needs a valid token; path is a regex whose groups become the request's args. */
    void on(String method, String path, Handler h) { routes.add(new Route(method, path, false, h)); }

    /** A route open before login. */
    void open(String method, String path, Handler h) { routes.add(new Route(method, path, true, h)); }

    /** A failed rule: HTTP 200 with success false (code 200), or another status with {message}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    static Fail fail(String message) { return new Fail(200, message); }

    static final class Part {
        String name, filename, type;
        byte[] data;
        String text() {
            String t = new String(data, StandardCharsets.UTF_8);
            return type != null && type.contains("json") ? JsonParser.parseString(t).getAsString() : t;
        }
    }

    static final class Req {
        String[] args; String token; JsonObject me; JsonObject body = new JsonObject();
        Map<String, String> query = new HashMap<>();
        Map<String, Part> parts = new HashMap<>();
        String str(String k) { return s(body, k); }
        int num(int i) { return Integer.parseInt(args[i]); }
        String part(String k) {
            Part p = parts.get(k);
            return p == null ? null : p.text();
        }
    }

    private void exchange(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            Object res;
            synchronized (this) {
                try {
                    res = handle(ex, raw);
                    if (res instanceof Reply) {
                        code = ((Reply) res).code; type = ((Reply) res).type; res = ((Reply) res).body;
                    }
                } catch (Fail f) {
                    code = f.code;
                    res = o("success", false, "error", f.getMessage());
                    if (code != 200) ((JsonObject) res).addProperty("message", f.getMessage());
                }
                if (res instanceof JsonObject) envelope((JsonObject) res);
            }
            out = res instanceof byte[] ? (byte[]) res : GSON.toJson((JsonElement) res).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            if (!(e instanceof JsonParseException)) e.printStackTrace();
            code = e instanceof JsonParseException ? 400 : 500;
            out = GSON.toJson(o("success", false, "error", String.valueOf(e), "message", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static final class Reply {
        final int code; final String type; final Object body;
        Reply(int code, String type, Object body) { this.code = code; this.type = type; this.body = body; }
    }

    private Object handle(HttpExchange ex, byte[] raw) {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath().substring(1);
        if (path.startsWith("uploads/")) {              // the signed link of profile/pic/link, and the stored files
            if (method.equals("PUT") && links.remove(path)) {
                files.put(path, raw);
                return new Reply(200, "text/plain", new byte[0]);
            }
            byte[] f = method.equals("GET") ? files.get(path) : null;
            if (f == null) throw new Fail(method.equals("GET") ? 404 : 403, "No encontrado");
            return new Reply(200, path.endsWith(".png") ? "image/png" : "image/jpeg", f);
        }
        JsonObject pages = db.getAsJsonObject("pages");
        if (method.equals("GET") && pages != null && pages.has(path))
            return new Reply(200, "text/html; charset=utf-8", pages.get(path).getAsString().getBytes(StandardCharsets.UTF_8));
        for (Route r : routes) {
            Matcher m = r.path.matcher(path);
            if (!r.method.equals(method) || !m.matches()) continue;
            Req q = new Req();
            q.args = new String[m.groupCount()];
            for (int i = 0; i < q.args.length; i++) q.args[i] = m.group(i + 1);
            q.token = ex.getRequestHeaders().getFirst("Authorization");
            String owner = q.token == null ? null : tokens.get(q.token);
            q.me = owner == null ? null : find("drivers", "_id", owner);
            if (!r.open && q.me == null) throw new Fail(401, "Tu sesión expiró");
            String query = ex.getRequestURI().getRawQuery();
            if (query != null)
                for (String kv : query.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) q.query.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
                }
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (ct.startsWith("multipart/")) q.parts = multipart(raw, ct);
            else if (raw.length > 0) {
                JsonElement b = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                if (b.isJsonObject()) q.body = b.getAsJsonObject();
            }
            drivers.sweep();
            Object res = r.h.run(q);
            return res == null ? new JsonObject() : res;
        }
        throw new Fail(404, "No encontrado: " + method + " /" + path);
    }

    private void envelope(JsonObject res) {
        if (!res.has("success")) res.addProperty("success", true);
        res.addProperty("timestamp", ts(now()));
        res.add("versionBackend", db.get("versionBackend").deepCopy());
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    /** multipart/form-data: each part's name, file name, content type and bytes. */
    static Map<String, Part> multipart(byte[] raw, String contentType) {
        Map<String, Part> parts = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (!b.find()) return parts;
        byte[] delim = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = new byte[raw.length + 2];
        all[0] = '\r'; all[1] = '\n';
        System.arraycopy(raw, 0, all, 2, raw.length);
        int at = indexOf(all, delim, 0);
        while (at >= 0 && at + delim.length + 2 <= all.length && all[at + delim.length] != '-') {
            int start = at + delim.length + 2, next = indexOf(all, delim, start);
            int head = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || head < 0 || head > next) break;
            String headers = new String(all, start, head - start, StandardCharsets.UTF_8);
            Part p = new Part();
            p.name = group(headers, "[; ]name=\"([^\"]*)\"");
            p.filename = group(headers, "filename=\"([^\"]*)\"");
            p.type = group(headers, "(?i)content-type:\\s*(\\S+)");
            p.data = Arrays.copyOfRange(all, head + 4, next);
            if (p.name != null) parts.put(p.name, p);
            at = next;
        }
        return parts;
    }

    private static String group(String s, String regex) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] a, byte[] k, int from) {
        outer:
        for (int i = from; i <= a.length - k.length; i++) {
            for (int j = 0; j < k.length; j++) if (a[i + j] != k[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- state helpers ----

    /** The URL this stand-in serves a stored file from (path segments encoded). */
    String fileUrl(String path) {
        StringBuilder r = new StringBuilder(url());
        for (String seg : path.split("/")) r.append(r.charAt(r.length() - 1) == '/' ? "" : "/").append(URLEncoder.encode(seg, StandardCharsets.UTF_8).replace("+", "%20"));
        return r.toString();
    }

    long now() { return System.currentTimeMillis() + offset; }

    static String ts(long ms) { return TS.format(Instant.ofEpochMilli(ms)); }

    static long ms(String ts) { return Instant.parse(ts).toEpochMilli(); }

    long setting(String key) { return db.getAsJsonObject("settings").get(key).getAsLong(); }

    double rate(String key) { return db.getAsJsonObject("settings").get(key).getAsDouble(); }

    String newId(String prefix) { return prefix + (++seq); }

    JsonArray arr(String key) {
        if (!db.has(key)) db.add(key, new JsonArray());
        return db.getAsJsonArray(key);
    }

    int nextId(String key) {
        int max = 0;
        for (JsonElement e : arr(key)) max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
        return max + 1;
    }

    JsonObject find(String key, String field, Object value) {
        for (JsonElement e : arr(key))
            if (String.valueOf(value).equals(s(e.getAsJsonObject(), field))) return e.getAsJsonObject();
        return null;
    }

    /** By countryCode+phoneNumber or the bare number, comparing digits only. */
    JsonObject driverByPhone(String phone) {
        String digits = phone.replaceAll("\\D", "");
        for (JsonElement e : arr("drivers")) {
            JsonObject d = e.getAsJsonObject();
            String num = String.valueOf(s(d, "phoneNumber")).replaceAll("\\D", "");
            if (digits.equals(String.valueOf(s(d, "countryCode")).replaceAll("\\D", "") + num) || digits.equals(num)) return d;
        }
        return null;
    }

    /** A new 4-digit code, "sent" by SMS (printed), bound to a fresh otpAuthKey. */
    String sendOtp(JsonObject driver, String purpose, String countryCode, String phoneNumber) {
        String key = UUID.randomUUID().toString();
        otps.put(key, o("driver", id(driver), "purpose", purpose, "countryCode", countryCode, "phoneNumber", phoneNumber));
        sms(otps.get(key));
        return key;
    }

    void sms(JsonObject otp) {
        String code = String.format("%04d", random.nextInt(10000));
        otp.addProperty("code", code);
        lastOtp = code;
        sent.put(s(otp, "phoneNumber"), code);
        sent.put(s(otp, "countryCode") + s(otp, "phoneNumber"), code);
        System.out.println("SMS to " + s(otp, "countryCode") + s(otp, "phoneNumber") + ": " + code);
    }

    /** Strings such as "+P1DT2H" or "-PT30M" in a seed become timestamps relative to the load time. */
    private JsonElement relative(JsonElement e) {
        if (e.isJsonObject()) for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) x.setValue(relative(x.getValue()));
        else if (e.isJsonArray()) for (int i = 0; i < e.getAsJsonArray().size(); i++) e.getAsJsonArray().set(i, relative(e.getAsJsonArray().get(i)));
        else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().matches("[+-]P[0-9DTHMS.]+"))
            return new JsonPrimitive(ts(now() + Duration.parse(e.getAsString()).toMillis()));
        return e;
    }

    static JsonObject copy(JsonObject o) { return o == null ? null : o.deepCopy(); }

    static String id(JsonObject o) { return s(o, "_id"); }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static double num(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    static boolean bool(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    /** A JSON object from key/value pairs (values: strings, numbers, booleans, JSON, null). */
    static JsonObject o(Object... kv) {
        JsonObject r = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) r.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return r;
    }
}
