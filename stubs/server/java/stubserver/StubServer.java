/*
 * Stub server for the outside services GlobalChat talks to (used by the tests and the start command; it is
 * not part of the app). One JVM program on com.sun.net.httpserver, data in memory, seeded from
 * stubs/server/seed.json (or -Dstubserver.seed=<file>):
 *  - http://127.0.0.1:18080/api/...    the app's REST API that ApiClient calls (see Api)
 *  - http://127.0.0.1:18080/images/... the image host AWSClient uploads to: PUT stores, GET serves; the seed's
 *                                      image and video catalogues are served as small generated PNG/JPEG images
 *  - http://127.0.0.1:18080/admin/status {"status":503|403|409|200}, /admin/reset, GET /admin/adlog  test controls
 *  - https://127.0.0.1:443  www.googleapis.com, www.google.co.jp and adlog.example (see Outside), with the key
 *    store named by -Djavax.net.ssl.trustStore (PKCS12, password changeit).
 * start() is idempotent and returns once both listeners are bound; main() runs the server until killed.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    static final int HTTP_PORT = 18080;
    static final int HTTPS_PORT = 443;
    static final String BASE_URL = "http://localhost:" + HTTP_PORT + "/";
    private static final String RUNNING_PROPERTY = "stubserver.running";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static HttpServer http;
    private static HttpsServer https;

    private StubServer() {
    }

    /** Also a no-op when a copy of this class in another class loader of this JVM (a Robolectric sandbox)
     * already started the server; the system property marks that. */
    public static synchronized void start() throws IOException {
        if (http != null || System.getProperty(RUNNING_PROPERTY) != null) {
            return;
        }
        synchronized (Store.class) {
            Store.reset();
        }
        SSLContext ssl = sslContext();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer plain;
        try {
            plain = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
        } catch (IOException e) {
            throw new IOException("StubServer: cannot listen on 127.0.0.1:" + HTTP_PORT + " (" + e + ")", e);
        }
        HttpsServer tls;
        try {
            tls = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 0);
        } catch (IOException e) {
            plain.stop(0);
            throw new IOException("StubServer: cannot listen on 127.0.0.1:" + HTTPS_PORT
                    + " (binding a port below 1024 needs root or CAP_NET_BIND_SERVICE): " + e, e);
        }
        tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
        plain.createContext("/", ex -> handle(ex, false));
        tls.createContext("/", ex -> handle(ex, true));
        plain.setExecutor(Executors.newFixedThreadPool(4, StubServer::daemon));
        tls.setExecutor(Executors.newFixedThreadPool(2, StubServer::daemon));
        plain.start();
        tls.start();
        http = plain;
        https = tls;
        System.setProperty(RUNNING_PROPERTY, "true");
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("StubServer listening on 127.0.0.1:" + HTTP_PORT + " and 127.0.0.1:" + HTTPS_PORT);
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stubserver");
        t.setDaemon(true);
        return t;
    }

    private static SSLContext sslContext() throws IOException {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path == null) {
            throw new IOException("StubServer: -Djavax.net.ssl.trustStore must name the stub's PKCS12 key store");
        }
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            // Initialises the JDK's TLS classes now, before Robolectric puts Conscrypt first among the
            // providers: their static set-up fails on Conscrypt's EC parameters (binary curves).
            context.createSSLEngine();
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("StubServer: cannot use key store " + path + ": " + e, e);
        }
    }

    private static void handle(HttpExchange ex, boolean tls) throws IOException {
        Reply reply;
        try {
            Req req = new Req(ex);
            synchronized (Store.class) {
                reply = tls ? Outside.route(req) : route(req);
            }
        } catch (Fail f) {
            reply = Reply.error(f.status, f.getMessage());
        } catch (RuntimeException e) {
            reply = Reply.error(500, e.toString());
        }
        reply.send(ex);
    }

    private static Reply route(Req req) {
        String[] s = req.seg;
        String first = s.length > 0 ? s[0] : "";
        switch (first) {
            case "api":
                return Api.route(req, Arrays.copyOfRange(s, 1, s.length));
            case "images":
                return images(req, req.path.substring(Math.min(req.path.length(), "/images/".length())));
            case "admin":
                if (s.length == 2 && s[1].equals("status") && req.method.equals("POST")) {
                    int status = Req.integer(req.json(), "status");
                    if (status != 200 && status != 403 && status != 409 && status != 503) {
                        throw new Fail(422, "status must be 200, 403, 409 or 503");
                    }
                    Store.status = status;
                    JsonObject o = new JsonObject();
                    o.addProperty("status", status);
                    return Reply.json(200, o);
                }
                if (s.length == 2 && s[1].equals("reset") && req.method.equals("POST")) {
                    Store.reset();
                    return Reply.json(200, new JsonObject());
                }
                if (s.length == 2 && s[1].equals("adlog") && req.method.equals("GET")) {
                    JsonArray a = new JsonArray();
                    Store.adlog.forEach(a::add);
                    return Reply.json(200, a);
                }
                break;
            default:
                break;
        }
        throw new Fail(404, "no route for " + req.method + " " + req.path);
    }

    /** Uploaded bytes first, then the generated catalogue images (thumbs/<path> is a quarter-size copy). */
    private static Reply images(Req req, String path) {
        if (req.method.equals("PUT")) {
            if (path.isEmpty() || req.body.length == 0) {
                throw new Fail(400, "PUT needs a path and a body");
            }
            String type = req.header("Content-Type");
            Store.uploads.put(path, req.body);
            Store.uploadTypes.put(path, type == null ? "application/octet-stream" : type);
            JsonObject o = new JsonObject();
            o.addProperty("url", BASE_URL + "images/" + path);
            return Reply.json(201, o);
        }
        if (!req.method.equals("GET")) {
            throw new Fail(405, "images take PUT and GET");
        }
        byte[] stored = Store.uploads.get(path);
        if (stored != null) {
            return new Reply(200, Store.uploadTypes.get(path), stored);
        }
        boolean thumb = path.startsWith("thumbs/");
        int[] spec = Store.generatedImage(thumb ? path.substring("thumbs/".length()) : path);
        if (spec == null) {
            throw new Fail(404, "no image " + path);
        }
        int w = thumb ? Math.max(32, spec[1] / 4) : spec[1];
        int h = thumb ? Math.max(32, spec[2] / 4) : spec[2];
        boolean png = path.endsWith(".png");
        return new Reply(200, png ? "image/png" : "image/jpeg", picture(spec[0], w, h, png ? "png" : "jpg"));
    }

    /** A plain picture: the colour with a lighter diagonal band, so images differ visibly. */
    static byte[] picture(int rgb, int w, int h, String format) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color c = new Color(rgb);
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        g.setColor(c.brighter());
        g.fillPolygon(new int[]{0, w / 3, w, w - w / 3}, new int[]{h, h, 0, 0}, 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** An error answered as {"error": message} with the given status. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One request: method, decoded path and segments, query parameters, body. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final String[] seg;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            List<String> parts = new ArrayList<>();
            for (String p : path.split("/")) {
                if (!p.isEmpty()) {
                    parts.add(p);
                }
            }
            seg = parts.toArray(new String[0]);
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        List<String> list(String name) {
            String v = param(name);
            return v == null ? null : Arrays.asList(v.split(","));
        }

        int intParam(String name, int fallback) {
            String v = param(name);
            try {
                return v == null ? fallback : Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw new Fail(400, name + " must be a number");
            }
        }

        JsonObject json() {
            if (body.length == 0) {
                return new JsonObject();
            }
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (e.isJsonObject()) {
                    return e.getAsJsonObject();
                }
            } catch (JsonSyntaxException ignored) {
                // answered below
            }
            throw new Fail(400, "body must be a JSON object");
        }

        static long id(String s) {
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                throw new Fail(404, "no such id " + s);
            }
        }

        static String string(JsonObject o, String key) {
            JsonElement e = o.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        /** A number or numeric string; a missing key fails with 422. */
        static int integer(JsonObject o, String key) {
            return (int) number(o, key);
        }

        static long number(JsonObject o, String key) {
            String s = string(o, key);
            if (s == null) {
                throw new Fail(422, key + " is required");
            }
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                throw new Fail(422, key + " must be a number");
            }
        }

        static boolean bool(JsonObject o, String key) {
            String s = string(o, key);
            if (s == null) {
                throw new Fail(422, key + " is required");
            }
            return s.equals("true") || s.equals("1");
        }
    }

    /** One answer: status, content type, extra headers, body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JsonElement e) {
            return new Reply(status, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
        }

        static Reply error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("error", message);
            return json(status, o);
        }

        void send(HttpExchange ex) throws IOException {
            ex.getResponseHeaders().set("Content-Type", type);
            headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
