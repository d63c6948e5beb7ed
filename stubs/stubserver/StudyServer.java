/*
 * Stand-in for the study server, written for this project (not the real server).
 * A plain JDK HTTP server on 127.0.0.1 with in-memory state (StudyStore).
 *
 * To add an endpoint: write a handler method "void name(HttpExchange ex) throws IOException"
 * that answers with sendJson/sendData/sendError, and register it in registerRoutes().
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StudyServer {
    public static final String STUDY_TOKEN_HEADER = "X-STUDY-TOKEN";
    public static final String PARTICIPANT_TOKEN_HEADER = "X-PARTICIPANT-TOKEN";

    /** An endpoint handler; it must send exactly one reply. */
    public interface Handler {
        void handle(HttpExchange ex) throws IOException;
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Map<String, Handler> routes = new ConcurrentHashMap<String, Handler>();
    private final StudyStore store;
    private final HttpServer server;
    private final ExecutorService executor;

    private StudyServer(int port, StudyStore store) throws IOException {
        this.store = store;
        // Send small replies at once instead of waiting on Nagle/delayed ACK (read once per JVM).
        if (System.getProperty("sun.net.httpserver.nodelay") == null) {
            System.setProperty("sun.net.httpserver.nodelay", "true");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        registerRoutes();
    }

    private void registerRoutes() {
        route("POST", "/api/security/study/", this::securityStudy);
    }

    public static StudyServer start(int port) {
        try {
            StudyServer s = new StudyServer(port, StudyStore.fromConfig());
            // Warm up Gson and SecureRandom so the first reply is fast too.
            GSON.toJson(Collections.singletonMap("data", StudyStore.randomToken()));
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start stub study server on port " + port, e);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.parseInt(System.getProperty("stub.port", "8080"));
        StudyServer s = start(port);
        System.out.println(s.getApiUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getApiUrl() {
        return "http://127.0.0.1:" + getPort() + "/api";
    }

    public StudyStore getStore() {
        return store;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Registers a handler for one method and exact path. */
    public void route(String method, String path, Handler handler) {
        routes.put(method.toUpperCase() + " " + path, handler);
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Handler h = routes.get(ex.getRequestMethod().toUpperCase() + " " + path);
            if (h != null) {
                h.handle(ex);
            } else if (knownPath(path)) {
                sendError(ex, 405, "method not allowed");
            } else {
                sendError(ex, 404, "not found");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendError(ex, 500, "internal error: " + e);
        } finally {
            ex.close();
        }
    }

    private boolean knownPath(String path) {
        for (String key : routes.keySet()) {
            if (key.endsWith(" " + path)) {
                return true;
            }
        }
        return false;
    }

    // ---- endpoints ----

    /** POST /api/security/study/ with study_id and hash: issues a study token. */
    private void securityStudy(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String studyId = form.get("study_id");
        String hash = form.get("hash");
        if (studyId == null || studyId.isEmpty() || hash == null || hash.isEmpty()) {
            sendError(ex, 400, "study_id and hash are required");
        } else if (!studyId.trim().equals(store.getStudyId())) {
            sendError(ex, 404, "unknown study");
        } else if (!hash.trim().equals(store.expectedHash())) {
            sendError(ex, 403, "wrong hash");
        } else {
            sendData(ex, Collections.singletonMap("token", store.newStudyToken()));
        }
    }

    // ---- helpers ----

    /** Parses an application/x-www-form-urlencoded request body (empty pieces are skipped). */
    public static Map<String, String> form(HttpExchange ex) throws IOException {
        return parseForm(readBody(ex));
    }

    public static Map<String, String> parseForm(String body) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (body == null) {
            return out;
        }
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(k), decode(v));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    public static String readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A request header value (case-insensitive name), or null. */
    public static String header(HttpExchange ex, String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    public static String studyTokenHeader(HttpExchange ex) {
        return header(ex, STUDY_TOKEN_HEADER);
    }

    public static String participantTokenHeader(HttpExchange ex) {
        return header(ex, PARTICIPANT_TOKEN_HEADER);
    }

    /** Sends {"data": data}. */
    public static void sendData(HttpExchange ex, Object data) throws IOException {
        sendJson(ex, 200, Collections.singletonMap("data", data));
    }

    /** Sends {"error": message}. */
    public static void sendError(HttpExchange ex, int status, String message) throws IOException {
        sendJson(ex, status, Collections.singletonMap("error", message));
    }

    public static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Appends an e-mail-like message to the file named by stub.outbox (default target/stub-outbox.txt). */
    public static synchronized void writeOutbox(String to, String text) throws IOException {
        File f = new File(System.getProperty("stub.outbox", "target/stub-outbox.txt"));
        if (f.getAbsoluteFile().getParentFile() != null) {
            f.getAbsoluteFile().getParentFile().mkdirs();
        }
        Writer w = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8);
        try {
            w.write("To: " + to + "\n" + text + "\n----\n");
        } finally {
            w.close();
        }
    }
}
