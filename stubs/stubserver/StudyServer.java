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
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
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
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StudyServer {
    public static final String STUDY_TOKEN_HEADER = "X-STUDY-TOKEN";
    public static final String PARTICIPANT_TOKEN_HEADER = "X-PARTICIPANT-TOKEN";

    /** An endpoint handler; it must send exactly one reply. */
    public interface Handler {
        void handle(HttpExchange ex) throws IOException;
    }

    // Nulls are written, so a participant's werf_url shows as null until it is set.
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final Pattern SURVEY_PATH = Pattern.compile("/api/surveys/(\\d+)/observations/");

    private final Map<String, Handler> routes = new ConcurrentHashMap<String, Handler>();
    private final StudyStore store;
    private final HttpServer server;
    private final ExecutorService executor;
    private volatile boolean offline;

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
        route("POST", "/api/security/participant/", this::securityParticipant);
        route("POST", "/api/participants/", this::createParticipant);
        route("GET", "/api/participants/", this::getParticipant);
        route("PUT", "/api/participants/", this::updateParticipant);
        route("POST", "/api/participants/consent/", this::createConsent);
        route("PUT", "/api/participants/consent/", this::updateConsent);
        route("GET", "/api/participants/consent/document/", this::consentDocument);
        route("POST", "/api/getcode/", this::getCode);
        route("POST", "/api/verifycode/", this::verifyCode);
        route("POST", "/api/surveys/{id}/observations/", this::postObservations);
        route("GET", "/api/surveys/observations/", this::getObservations);
        route("GET", "/api/participant/citizenstats/", this::citizenStats);
        route("GET", "/api/participant/generate_auth/", this::generateAuth);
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

    /**
     * While offline, every request is read no further and its connection closed without a reply,
     * so a client sees a lost connection (Volley: NoConnectionError) as when the network is down.
     */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /** Registers a handler for one method and exact path; "{id}" stands for a number in it. */
    public void route(String method, String path, Handler handler) {
        routes.put(method.toUpperCase() + " " + path, handler);
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            if (offline) {
                return;
            }
            String path = ex.getRequestURI().getPath().replaceAll("/\\d+/", "/{id}/");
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

    /** POST /api/security/participant/ with participant_id (uuid) and hash: a participant token. */
    private void securityParticipant(HttpExchange ex) throws IOException {
        if (!studyOk(ex)) {
            return;
        }
        Map<String, String> form = form(ex);
        String uuid = form.get("participant_id");
        String hash = form.get("hash");
        StudyStore.Participant p = uuid == null ? null : store.findParticipantByUuid(uuid.trim());
        if (uuid == null || uuid.isEmpty() || hash == null || hash.isEmpty()) {
            sendError(ex, 400, "participant_id and hash are required");
        } else if (p == null) {
            sendError(ex, 404, "Unknown participant");
        } else if (!store.isParticipantHash(p.uuid, hash)) {
            sendError(ex, 403, "wrong hash");
        } else {
            sendData(ex, Collections.singletonMap("token", store.newParticipantToken(p)));
        }
    }

    /** POST /api/participants/: registers a participant; a known email is refused. */
    private void createParticipant(HttpExchange ex) throws IOException {
        if (!studyOk(ex)) {
            return;
        }
        StudyStore.Participant p = store.createParticipant(form(ex));
        if (p == null) {
            sendError(ex, 409, "participant exists");
            return;
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("id", p.id);
        data.put("uuid", p.uuid);
        sendJson(ex, 201, Collections.singletonMap("data", data));
    }

    /** GET /api/participants/: the participant of the tokens, werf_url included. */
    private void getParticipant(HttpExchange ex) throws IOException {
        StudyStore.Participant p = participant(ex);
        if (p != null) {
            sendParticipant(ex, p);
        }
    }

    /** PUT /api/participants/: updates names, reminder time and switch, app_os, is_participant. */
    private void updateParticipant(HttpExchange ex) throws IOException {
        StudyStore.Participant p = participant(ex);
        if (p != null) {
            store.updateParticipant(p, form(ex));
            sendParticipant(ex, p);
        }
    }

    private void sendParticipant(HttpExchange ex, StudyStore.Participant p) throws IOException {
        Map<String, Object> body;
        synchronized (store) {
            body = p.toMap();
        }
        sendJson(ex, 200, body);
    }

    /** POST /api/participants/consent/: stores the consent answers and signatures. */
    private void createConsent(HttpExchange ex) throws IOException {
        StudyStore.Participant p = participant(ex);
        if (p != null) {
            store.saveConsent(p, form(ex));
            sendJson(ex, 201, Collections.singletonMap("success", true));
        }
    }

    /** PUT /api/participants/consent/ with {"opt_out":bool}. */
    private void updateConsent(HttpExchange ex) throws IOException {
        StudyStore.Participant p = participant(ex);
        if (p == null) {
            return;
        }
        JsonObject body = jsonBody(ex);
        JsonElement optOut = body == null ? null : body.get("opt_out");
        if (optOut == null || !optOut.isJsonPrimitive() || !optOut.getAsJsonPrimitive().isBoolean()) {
            sendError(ex, 400, "opt_out (true or false) is required");
            return;
        }
        store.setConsentOptOut(p, optOut.getAsBoolean());
        sendData(ex, Collections.singletonMap("opt_out", optOut.getAsBoolean()));
    }

    /** GET /api/participants/consent/document/: the signed consent as a one-page PDF. */
    private void consentDocument(HttpExchange ex) throws IOException {
        StudyStore.Participant p = participant(ex);
        if (p == null) {
            return;
        }
        List<String> lines = new ArrayList<String>();
        synchronized (store) {
            StudyStore.Consent c = store.getConsent(p);
            if (c == null || c.signedAt == null) {
                sendError(ex, 404, "No consent on file");
                return;
            }
            lines.add("Informed consent");
            lines.add("");
            lines.add("Name: " + join(p.firstName, p.lastName));
            lines.add("Email: " + (p.email == null ? "" : p.email));
            lines.add("Participant: " + p.uuid);
            lines.add("");
            for (Map.Entry<String, String> a : c.answers.entrySet()) {
                String v = a.getKey().endsWith("signature")
                        ? (a.getValue().isEmpty() ? "not given" : "signed (image on file)") : a.getValue();
                lines.add(a.getKey().replace('_', ' ') + ": " + v);
            }
            if (c.optOut != null) {
                lines.add("opt out: " + (c.optOut ? "yes" : "no"));
            }
            lines.add("");
            lines.add("Date: " + StudyStore.formatDate(c.signedAt));
        }
        byte[] pdf = pdf(lines);
        ex.getResponseHeaders().set("Content-Type", "application/pdf");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, pdf.length);
        OutputStream out = ex.getResponseBody();
        out.write(pdf);
        out.close();
    }

    /** POST /api/getcode/ with email: mails a new one-time code to a registered address. */
    private void getCode(HttpExchange ex) throws IOException {
        if (!studyOk(ex)) {
            return;
        }
        String email = form(ex).get("email");
        if (email == null || store.findParticipantByEmail(email) == null) {
            sendError(ex, 404, "Email not found");
            return;
        }
        String code = store.newLoginCode(email);
        writeOutbox(email.trim(), "Subject: Your sign-in code\n\nYour one-time sign-in code is " + code + ".");
        sendJson(ex, 200, Collections.singletonMap("success", true));
    }

    /** POST /api/verifycode/ with email and code: the participant and a new participant token. */
    private void verifyCode(HttpExchange ex) throws IOException {
        if (!studyOk(ex)) {
            return;
        }
        Map<String, String> form = form(ex);
        String email = form.get("email");
        StudyStore.Participant p = email == null ? null : store.useLoginCode(email, form.get("code"));
        if (p == null) {
            sendError(ex, 403, "Invalid code");
            return;
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("id", p.id);
        data.put("uuid", p.uuid);
        data.put("token", store.newParticipantToken(p));
        sendData(ex, data);
    }

    /**
     * POST /api/surveys/{id}/observations/ with {"observations":[...], "entry_date":...}: stores
     * them and answers 201 with an empty body (the app may hand this reply to a GET parser).
     */
    private void postObservations(HttpExchange ex) throws IOException {
        StudyStore.Participant p = participant(ex);
        if (p == null) {
            return;
        }
        Matcher m = SURVEY_PATH.matcher(ex.getRequestURI().getPath());
        JsonObject body = jsonBody(ex);
        if (!m.matches() || body == null) {
            sendError(ex, 400, "a JSON object body is required");
            return;
        }
        try {
            store.addObservations(p, Integer.parseInt(m.group(1)), body);
        } catch (IllegalArgumentException e) {
            sendError(ex, 400, e.getMessage());
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(201, -1);
    }

    /**
     * GET /api/surveys/observations/?survey_id=..&survey_id=..[&start_date=..&end_date=..]
     * [&entry_date=..][&noval=1]: one group per survey_id, in the order asked. noval is accepted
     * and has no effect.
     */
    private void getObservations(HttpExchange ex) throws IOException {
        StudyStore.Participant p = participant(ex);
        if (p == null) {
            return;
        }
        List<Integer> surveys = new ArrayList<Integer>();
        Map<String, String> dates = new HashMap<String, String>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (k.equals("survey_id")) {
                try {
                    surveys.add(Integer.valueOf(v.trim()));
                } catch (NumberFormatException e) {
                    sendError(ex, 400, "survey_id must be a number: " + v);
                    return;
                }
            } else if (k.equals("start_date") || k.equals("end_date") || k.equals("entry_date")) {
                if (StudyStore.parseDate(v) == null) {
                    sendError(ex, 400, k + " does not parse: " + v);
                    return;
                }
                dates.put(k, v);
            }
        }
        Instant from = StudyStore.parseDate(dates.get("start_date"));
        Instant to = StudyStore.parseDate(dates.get("end_date"));
        Instant minute = StudyStore.parseDate(dates.get("entry_date"));
        JsonArray data = new JsonArray();
        for (int survey : surveys) {
            JsonArray found = new JsonArray();
            for (StudyStore.Observation o : store.findObservations(p, survey, from, to, minute)) {
                found.add(o.toJson());
            }
            JsonObject group = new JsonObject();
            group.addProperty("survey", survey);
            group.add("observations", found);
            data.add(group);
        }
        sendData(ex, data);
    }

    /** GET /api/participant/citizenstats/: counts over the stored observations. */
    private void citizenStats(HttpExchange ex) throws IOException {
        StudyStore.Participant p = participant(ex);
        if (p != null) {
            sendData(ex, store.citizenStats(p));
        }
    }

    /** GET /api/participant/generate_auth/: mails a link and access code for the insights page. */
    private void generateAuth(HttpExchange ex) throws IOException {
        StudyStore.Participant p = participant(ex);
        if (p == null) {
            return;
        }
        String host = header(ex, "Host");
        String code = store.newInsightsCode(p);
        writeOutbox(p.email, "Subject: Your insights\n\nLink: http://" + (host == null ? "127.0.0.1" : host)
                + "/insights/?user_token=" + p.uuid + "\nAccess code: " + code);
        sendJson(ex, 200, Collections.singletonMap("success", true));
    }

    // ---- helpers ----
    /** False (after answering 401 {"error":"Invalid Study token"}) unless the study token is known. */
    private boolean studyOk(HttpExchange ex) throws IOException {
        if (store.isStudyToken(studyTokenHeader(ex))) {
            return true;
        }
        sendError(ex, 401, "Invalid Study token");
        return false;
    }

    /**
     * The participant of the request's tokens, or null after answering 401 with
     * "Invalid Study token" or "Invalid Participant token".
     */
    private StudyStore.Participant participant(HttpExchange ex) throws IOException {
        if (!studyOk(ex)) {
            return null;
        }
        StudyStore.Participant p = store.participantForToken(participantTokenHeader(ex));
        if (p == null) {
            sendError(ex, 401, "Invalid Participant token");
        }
        return p;
    }

    /** The request body as a JSON object, or null if it is not one. */
    private static JsonObject jsonBody(HttpExchange ex) throws IOException {
        try {
            JsonElement e = JsonParser.parseString(readBody(ex));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static String join(String first, String last) {
        return ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
    }

    /** A one-page PDF (Helvetica 11 pt) showing the lines; long lines wrap. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 72 740 Td 15 TL\n");
        for (String line : lines) {
            do {
                String part = line.length() > 90 ? line.substring(0, 90) : line;
                line = line.substring(part.length());
                text.append('(').append(part.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                        .append(") Tj T*\n");
            } while (!line.isEmpty());
        }
        text.append("ET");
        byte[] content = text.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + content.length + " >>\nstream\n"
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] offsets = new int[objects.length];
        byte[] head = "%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1);
        out.write(head, 0, head.length);
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = out.size();
            byte[] b = ((i + 1) + " 0 obj\n" + objects[i]).getBytes(StandardCharsets.ISO_8859_1);
            out.write(b, 0, b.length);
            if (i == objects.length - 1) {
                out.write(content, 0, content.length);
                b = "\nendstream".getBytes(StandardCharsets.ISO_8859_1);
                out.write(b, 0, b.length);
            }
            b = "\nendobj\n".getBytes(StandardCharsets.ISO_8859_1);
            out.write(b, 0, b.length);
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            tail.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        }
        tail.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        byte[] b = tail.toString().getBytes(StandardCharsets.ISO_8859_1);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }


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
