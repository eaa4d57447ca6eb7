// Stand-in for the app's backend (a replacement server for tests and the start command).
// Lifecycle, HTTP/HTTPS/UDP plumbing and the static API that tests use; the endpoints are in Api.
package org.welnedor.stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    private static HttpServer http;
    private static HttpsServer https;
    private static DatagramSocket udp;
    private static ExecutorService pool;
    private static volatile Api api = new Api();

    private BackendServer() {}

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend stand-in: http " + httpPort() + ", https " + httpsPort() + ", udp " + udpPort());
        new CountDownLatch(1).await();
    }

    /** Binds 127.0.0.1 on stub.http.port (80), stub.https.port (443) and stub.udp.port (4455); idempotent. */
    public static synchronized void start() {
        if (http != null) return;
        try {
            InetAddress lo = InetAddress.getByName("127.0.0.1");
            pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-backend"); t.setDaemon(true); return t; });
            http = HttpServer.create(new InetSocketAddress(lo, Integer.getInteger("stub.http.port", 80)), 64);
            http.createContext("/", BackendServer::exchange);
            http.setExecutor(pool);
            http.start();
            File ks = new File(System.getProperty("stub.keystore", "target/stub-keystore.p12"));
            if (ks.isFile()) {
                https = HttpsServer.create(new InetSocketAddress(lo, Integer.getInteger("stub.https.port", 443)), 64);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext(ks)));
                https.createContext("/", BackendServer::exchange);
                https.setExecutor(pool);
                https.start();
            } else {
                System.err.println("backend stand-in: no keystore at " + ks + ", https not started");
            }
            udp = new DatagramSocket(new InetSocketAddress(lo, Integer.getInteger("stub.udp.port", 4455)));
            Thread t = new Thread(BackendServer::udpLoop, "stub-backend-udp");
            t.setDaemon(true);
            t.start();
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("backend stand-in failed to start: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
        if (udp != null) udp.close();
        if (pool != null) pool.shutdownNow();
        http = null; https = null; udp = null; pool = null;
    }

    /** Clears all state and settings. */
    public static void reset() { api = new Api(); Api.clockOffset = 0; }

    /** The server's clock runs this many ms ahead of the machine's (negative: behind), e.g. for records made months ago. */
    public static void setClockOffset(long ms) { Api.clockOffset = ms; }

    public static int httpPort() { return http == null ? -1 : http.getAddress().getPort(); }
    public static int httpsPort() { return https == null ? -1 : https.getAddress().getPort(); }
    public static int udpPort() { return udp == null ? -1 : udp.getLocalPort(); }

    // ---- test API ----

    /** Removes and returns the pushes queued for an app id (user or driver); each map is the FCM data map. */
    public static List<Map<String, String>> takePushes(String recipientId) {
        Api a = api;
        synchronized (a) { List<Map<String, String>> l = a.outbox.remove(recipientId); return l == null ? new ArrayList<>() : l; }
    }

    public static List<Map<String, String>> peekPushes(String recipientId) {
        Api a = api;
        synchronized (a) { return new ArrayList<>(a.outbox.getOrDefault(recipientId, List.of())); }
    }

    /** The last SMS code sent to a phone number, or null. */
    public static String lastSmsCode(String phone) {
        Api a = api;
        synchronized (a) { return a.smsCodes.get(phone); }
    }

    /** The text of the last verification SMS sent to a phone (what the phone receives), or null. */
    public static String lastSms(String phone) {
        String code = lastSmsCode(phone);
        return code == null ? null : "[Findtaxi] Your verification code is " + code;
    }

    /** What the admin console sends: a push of a type with a text, to an app id or to "/topics/<topic>". */
    public static void adminPush(String to, String type, String msg) { Api a = api; synchronized (a) { a.adminPush(to, type, msg); } }

    /** A stored record as JSON text, private fields included: kind user, driver, instance, location, store or subscription; null if none. */
    public static String record(String kind, String id) { Api a = api; synchronized (a) { return a.record(kind, id); } }

    /** The task issues a driver reported about a passenger (JSON array text). */
    public static String issues(String uid) { Api a = api; synchronized (a) { return a.issuesOf(uid); } }

    /** The NPS answers (scores) a user sent, as a JSON array text. */
    public static String scores(String uid) { Api a = api; synchronized (a) { return a.scoresOf(uid); } }

    /** An SMS that a phone sent to the server (AOTP); true when it validated a pending AOTP request. */
    public static boolean receiveSms(String fromPhone, String text) {
        Api a = api;
        synchronized (a) { return a.receiveSms(fromPhone, text); }
    }

    /** The billing stand-in declines every card, Google Pay, LINE Pay and NewebPay charge unless this is true. */
    public static void setPaymentsAccepted(boolean accepted) { Api a = api; synchronized (a) { a.paymentsAccepted = accepted; } }

    /** When true, card payments answer 3D_REQUIRED with a payment_url page. */
    public static void setPayments3DRequired(boolean required) { Api a = api; synchronized (a) { a.threeD = required; } }

    /** Marks a driver's pending ATM/barcode/CVS donations paid; returns how many. */
    public static int settlePendingDonations(String driverId) { Api a = api; synchronized (a) { return a.settlePending(driverId); } }

    public static void addFeatureGroup(String id, String name, double lat, double lng, String... driverIds) {
        Api a = api;
        synchronized (a) { a.addFeatureGroup(id, name, lat, lng, driverIds); }
    }

    /** Adds a driver system message and pushes DRIVER_SYSTEM_MESSAGE to that driver. */
    public static void addSystemMessage(String driverId, String type, String message) {
        Api a = api;
        synchronized (a) { a.sysMessage(driverId, type, message, true); }
    }

    public static void setAppVersionGate(int forceUpdate, int notifyUpdate) {
        Api a = api;
        synchronized (a) { a.forceUpdate = forceUpdate; a.notifyUpdate = notifyUpdate; }
    }

    /** Handles one location datagram as if it came in on the UDP socket; returns the reply text. */
    public static String locationDatagram(String payload) { Api a = api; synchronized (a) { return a.location(payload); } }

    // ---- plumbing ----

    private static SSLContext sslContext(File f) throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void udpLoop() {
        DatagramSocket s = udp;
        byte[] buf = new byte[8192];
        while (s != null && !s.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                String reply = locationDatagram(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                s.send(new DatagramPacket(out, Math.min(out.length, 32), p.getSocketAddress()));
            } catch (Exception e) {
                if (s.isClosed()) return;
            }
        }
    }

    private static void exchange(HttpExchange ex) {
        try (ex) {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase();
            r.path = ex.getRequestURI().getPath();
            r.query = parseForm(ex.getRequestURI().getRawQuery());
            r.headers = ex.getRequestHeaders();
            r.body = ex.getRequestBody().readAllBytes();
            int status = 200;
            Object out;
            Api a = api;
            try {
                synchronized (a) { out = a.dispatch(r); }
            } catch (ApiError e) {
                status = e.status;
                out = e.body();
            } catch (RuntimeException e) {
                status = 500;
                out = ApiError.of(500, "INTERNAL_ERROR", String.valueOf(e)).body();
            }
            byte[] bytes;
            String type;
            if (out instanceof Raw) {
                bytes = ((Raw) out).bytes; type = ((Raw) out).type;
            } else if (out instanceof Html) {
                bytes = ((Html) out).text.getBytes(StandardCharsets.UTF_8); type = "text/html; charset=utf-8";
            } else {
                bytes = String.valueOf(out).getBytes(StandardCharsets.UTF_8); type = "application/json; charset=utf-8";
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) ex.getResponseBody().write(bytes);
        } catch (Exception ignored) {
            // connection dropped by the client
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** One HTTP request as the handlers see it. */
    static final class Req {
        String method, path, role, who;
        Map<String, String> query;
        com.sun.net.httpserver.Headers headers;
        byte[] body;
        String[] args;
        private JsonElement json;

        String arg(int i) { return args[i]; }
        String q(String k) { return query.get(k); }
        String header(String k) { return headers.getFirst(k); }

        JsonElement json() {
            if (json != null) return json;
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return json = new JsonObject();
            try {
                return json = JsonParser.parseString(text);
            } catch (RuntimeException e) {
                String ct = header("Content-Type");
                if (ct == null || !ct.startsWith("application/x-www-form-urlencoded")) throw ApiError.of(400, "INVALID_JSON", "request body is not JSON");
                JsonObject o = new JsonObject();
                parseForm(text).forEach(o::addProperty);
                return json = o;
            }
        }

        JsonObject obj() {
            JsonElement e = json();
            if (!e.isJsonObject()) throw ApiError.of(400, "INVALID_JSON", "a JSON object is expected");
            return e.getAsJsonObject();
        }

        Map<String, String> form() { return parseForm(new String(body, StandardCharsets.UTF_8)); }
    }

    /** An error answered as {"error":{"code","message",...}} with an HTTP status. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;
        final JsonObject extra = new JsonObject();

        ApiError(int status, String code, String message) { super(message); this.status = status; this.code = code; }

        static ApiError of(int status, String code, String message) { return new ApiError(status, code, message); }

        ApiError with(String k, JsonElement v) { extra.add(k, v); return this; }

        JsonObject body() {
            JsonObject e = new JsonObject();
            e.addProperty("code", code);
            e.addProperty("message", getMessage());
            extra.entrySet().forEach(x -> e.add(x.getKey(), x.getValue()));
            JsonObject o = new JsonObject();
            o.add("error", e);
            return o;
        }
    }

    static final class Html {
        final String text;
        Html(String text) { this.text = text; }
    }

    static final class Raw {
        final byte[] bytes;
        final String type;
        Raw(byte[] bytes, String type) { this.bytes = bytes; this.type = type; }
    }
}
