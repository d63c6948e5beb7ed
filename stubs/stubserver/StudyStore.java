/*
 * Stand-in for the study server, written for this project (not the real server).
 * In-memory state shared by the endpoint handlers; lost when the server stops.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StudyStore {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The only form the app parses in observation replies: UTC with a literal Z, whole seconds. */
    private static final DateTimeFormatter ENTRY_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

    /**
     * Accepts 2018-05-01T19:00:00-0500, ...+0000, ...Z, ...+00:00, fractions of a second, and a
     * space where a raw '+' of a query string was decoded (" 0530" = "+0530"). No zone means UTC.
     */
    private static final Pattern DATE = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2})(?:[T ](\\d{2}:\\d{2})(?::(\\d{2}))?(?:\\.\\d+)?)?"
                    + "\\s*(Z|[+-]\\d{2}:?\\d{2}|\\d{2}:?\\d{2})?");

    private final String studyId;
    private final String clientSecret;
    private final Set<Integer> momentSurveys;
    private final Set<Integer> daySurveys;
    private final Set<Integer> listSurveys;

    private final Set<String> studyTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Participant> participantTokens = new HashMap<String, Participant>();
    private final Map<Integer, Participant> participants = new LinkedHashMap<Integer, Participant>();
    private final Map<Integer, Consent> consents = new HashMap<Integer, Consent>();
    private final Map<String, String> loginCodes = new HashMap<String, String>();
    private final Map<Integer, String> insightsCodes = new HashMap<Integer, String>();
    private final List<Observation> observations = new ArrayList<Observation>();
    private int nextParticipantId = 1;
    private int nextObservationId = 1;

    public StudyStore(String studyId, String clientSecret, Set<Integer> momentSurveys,
                      Set<Integer> daySurveys, Set<Integer> listSurveys) {
        this.studyId = studyId;
        this.clientSecret = clientSecret;
        this.momentSurveys = momentSurveys;
        this.daySurveys = daySurveys;
        this.listSurveys = listSurveys;
    }

    /**
     * Loads study.id, client.secret and the survey kinds (moment.surveys, day.surveys,
     * list.surveys): the file named by system property stub.config if set,
     * else the class-path resource stubserver/study.properties, else
     * stubs/stubserver/study.properties relative to the working directory.
     */
    public static StudyStore fromConfig() {
        Properties p = new Properties();
        String path = System.getProperty("stub.config");
        try {
            InputStream in = path != null ? new FileInputStream(path)
                    : StudyServer.class.getResourceAsStream("study.properties");
            if (in == null) {
                File f = new File("stubs/stubserver/study.properties");
                if (!f.isFile()) {
                    throw new IllegalStateException("study.properties not found on the class path"
                            + " nor at " + f.getAbsolutePath() + "; set -Dstub.config=<file>");
                }
                in = new FileInputStream(f);
            }
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read study config", e);
        }
        String id = p.getProperty("study.id");
        String secret = p.getProperty("client.secret");
        if (id == null || secret == null) {
            throw new IllegalStateException("study config needs study.id and client.secret");
        }
        return new StudyStore(id.trim(), secret.trim(), ids(p, "moment.surveys"),
                ids(p, "day.surveys"), ids(p, "list.surveys"));
    }

    private static Set<Integer> ids(Properties p, String key) {
        Set<Integer> out = new HashSet<Integer>();
        for (String s : p.getProperty(key, "").split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(Integer.valueOf(s.trim()));
            }
        }
        return Collections.unmodifiableSet(out);
    }

    public String getStudyId() {
        return studyId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public boolean isMomentSurvey(int survey) {
        return momentSurveys.contains(survey);
    }

    public boolean isDaySurvey(int survey) {
        return daySurveys.contains(survey);
    }

    /** The hash a client must send: lowercase hex SHA-256 of study id + client secret. */
    public String expectedHash() {
        return sha256Hex(studyId + clientSecret);
    }

    // ---- tokens ----

    public String newStudyToken() {
        String token = randomToken();
        studyTokens.add(token);
        return token;
    }

    public boolean isStudyToken(String token) {
        return token != null && studyTokens.contains(token);
    }

    /** Makes every study token issued so far stale (the app then asks for a new one). */
    public void expireStudyTokens() {
        studyTokens.clear();
    }

    /** Makes every participant token issued so far stale. */
    public synchronized void expireParticipantTokens() {
        participantTokens.clear();
    }

    /** True when hash is the SHA-256 hex of the participant's uuid + client secret. */
    public boolean isParticipantHash(String uuid, String hash) {
        return hash != null && hash.trim().equals(sha256Hex(uuid + clientSecret));
    }

    public synchronized String newParticipantToken(Participant p) {
        String token = randomToken();
        participantTokens.put(token, p);
        return token;
    }

    /** The participant a participant token was issued to, or null if unknown or expired. */
    public synchronized Participant participantForToken(String token) {
        return token == null ? null : participantTokens.get(token);
    }

    // ---- participants ----

    /**
     * Creates a participant from the registration form, or returns null when one with the same
     * email (ignoring case) exists.
     */
    public synchronized Participant createParticipant(Map<String, String> form) {
        String email = form.get("email");
        if (email != null && !email.trim().isEmpty() && findParticipantByEmail(email) != null) {
            return null;
        }
        Participant p = new Participant(nextParticipantId++, UUID.randomUUID().toString());
        p.firstName = form.get("first_name");
        p.lastName = form.get("last_name");
        p.email = email == null ? null : email.trim();
        p.timezone = form.get("timezone");
        p.enableNotifications = toInt(form.get("enable_notifications"), 1);
        p.appOs = form.get("app_os");
        p.isAndroid = toInt(form.get("is_android"), 0);
        p.isParticipant = toInt(form.get("is_participant"), 1);
        p.gcmToken = form.get("gcm_token");
        participants.put(p.id, p);
        return p;
    }

    /**
     * Applies the update form: names (an empty name, which the app sends when it does not know it,
     * keeps the stored one), survey_notification_time, enable_notifications, app_os and
     * is_participant.
     */
    public synchronized void updateParticipant(Participant p, Map<String, String> form) {
        if (form.get("first_name") != null && !form.get("first_name").isEmpty()) {
            p.firstName = form.get("first_name");
        }
        if (form.get("last_name") != null && !form.get("last_name").isEmpty()) {
            p.lastName = form.get("last_name");
        }
        if (form.containsKey("survey_notification_time")) {
            p.surveyNotificationTime = form.get("survey_notification_time");
        }
        if (form.containsKey("enable_notifications")) {
            p.enableNotifications = toInt(form.get("enable_notifications"), p.enableNotifications);
        }
        if (form.containsKey("app_os")) {
            p.appOs = form.get("app_os");
        }
        if (form.containsKey("is_participant")) {
            p.isParticipant = toInt(form.get("is_participant"), p.isParticipant);
        }
    }

    public synchronized Participant findParticipantByEmail(String email) {
        for (Participant p : participants.values()) {
            if (p.email != null && email != null && p.email.equalsIgnoreCase(email.trim())) {
                return p;
            }
        }
        return null;
    }

    public synchronized Participant findParticipantByUuid(String uuid) {
        for (Participant p : participants.values()) {
            if (p.uuid.equals(uuid)) {
                return p;
            }
        }
        return null;
    }

    public synchronized int participantCount() {
        return participants.size();
    }

    /** Sets the participant's werf_url (null clears it); false if the uuid is unknown. */
    public synchronized boolean setWerfUrl(String uuid, String url) {
        Participant p = findParticipantByUuid(uuid);
        if (p != null) {
            p.werfUrl = url;
        }
        return p != null;
    }

    // ---- consent ----

    /** Stores the consent answers (form keys and values, signatures included), signed now. */
    public synchronized Consent saveConsent(Participant p, Map<String, String> answers) {
        Consent c = consents.get(p.id);
        if (c == null) {
            c = new Consent();
            consents.put(p.id, c);
        }
        c.answers = new LinkedHashMap<String, String>(answers);
        c.signedAt = Instant.now();
        return c;
    }

    public synchronized Consent setConsentOptOut(Participant p, boolean optOut) {
        Consent c = consents.get(p.id);
        if (c == null) {
            c = new Consent();
            consents.put(p.id, c);
        }
        c.optOut = optOut;
        return c;
    }

    /** The participant's consent, or null if none was sent. */
    public synchronized Consent getConsent(Participant p) {
        return consents.get(p.id);
    }

    // ---- one-time codes ----

    /** A new 6-digit login code for the email; it replaces any earlier one. */
    public synchronized String newLoginCode(String email) {
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        loginCodes.put(email.trim().toLowerCase(Locale.ROOT), code);
        return code;
    }

    /** The code last sent to the email and not yet used, or null. */
    public synchronized String getLoginCode(String email) {
        return loginCodes.get(email.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Uses up the email's login code: returns its participant when code is the one last sent,
     * else null (and the code stays).
     */
    public synchronized Participant useLoginCode(String email, String code) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        String expected = loginCodes.get(key);
        if (expected == null || code == null || !expected.equals(code.trim())) {
            return null;
        }
        loginCodes.remove(key);
        return findParticipantByEmail(email);
    }

    /** A new access code for the participant's insights page. */
    public synchronized String newInsightsCode(Participant p) {
        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        insightsCodes.put(p.id, code);
        return code;
    }

    public synchronized String getInsightsCode(Participant p) {
        return insightsCodes.get(p.id);
    }

    // ---- observations ----

    /**
     * Stores the observations of one POST body ({"observations":[...], "entry_date":...}) under
     * the survey, each with its children and a new id. The entry date is the body's entry_date,
     * else the observation's own, else now. A post to a list survey (the participant's custom
     * lists) replaces that survey's earlier observations, as the app always sends the whole list.
     *
     * @throws IllegalArgumentException for a body without an observations array or a date that
     *                                  does not parse
     */
    public synchronized List<Observation> addObservations(Participant p, int survey, JsonObject body) {
        JsonElement list = body.get("observations");
        if (list == null || !list.isJsonArray()) {
            throw new IllegalArgumentException("observations must be an array");
        }
        Instant bodyDate = dateOf(body);
        List<Observation> added = new ArrayList<Observation>();
        for (JsonElement e : list.getAsJsonArray()) {
            if (!e.isJsonObject()) {
                throw new IllegalArgumentException("each observation must be an object");
            }
            dateOf(e.getAsJsonObject());
        }
        if (listSurveys.contains(survey)) {
            for (Iterator<Observation> it = observations.iterator(); it.hasNext(); ) {
                Observation o = it.next();
                if (o.participantId == p.id && o.survey == survey) {
                    it.remove();
                }
            }
        }
        for (JsonElement e : list.getAsJsonArray()) {
            JsonObject posted = e.getAsJsonObject();
            Instant date = bodyDate != null ? bodyDate : dateOf(posted);
            Observation o = toObservation(p, survey, posted, date != null ? date : Instant.now(), null);
            observations.add(o);
            added.add(o);
        }
        return added;
    }

    private Observation toObservation(Participant p, int survey, JsonObject posted, Instant date, Integer parent) {
        Observation o = new Observation(nextObservationId++, p.id, survey,
                date.truncatedTo(ChronoUnit.SECONDS), parent);
        for (Map.Entry<String, JsonElement> field : posted.entrySet()) {
            String k = field.getKey();
            if (!k.equals("id") && !k.equals("parent") && !k.equals("children") && !k.equals("entry_date")) {
                o.fields.add(k, field.getValue().deepCopy());
            }
        }
        JsonElement q = o.fields.get("question_survey");
        if (q != null && q.isJsonPrimitive() && q.getAsJsonPrimitive().isString()) {
            try {
                o.fields.add("question_survey", new JsonPrimitive(Integer.parseInt(q.getAsString().trim())));
            } catch (NumberFormatException ignored) {
                // left as sent
            }
        }
        JsonElement children = posted.get("children");
        if (children != null && children.isJsonArray()) {
            for (JsonElement c : children.getAsJsonArray()) {
                if (c.isJsonObject()) {
                    o.children.add(toObservation(p, survey, c.getAsJsonObject(), o.entryDate, o.id));
                }
            }
        }
        return o;
    }

    private static Instant dateOf(JsonObject o) {
        JsonElement d = o.get("entry_date");
        if (d == null || d.isJsonNull()) {
            return null;
        }
        Instant date = parseDate(d.getAsString());
        if (date == null) {
            throw new IllegalArgumentException("entry_date does not parse: " + d.getAsString());
        }
        return date;
    }

    /**
     * The participant's observations of one survey, oldest id first, whose entry date lies in
     * [from, to] (either bound may be null) and, if minute is given, falls in that minute.
     */
    public synchronized List<Observation> findObservations(Participant p, int survey, Instant from,
                                                           Instant to, Instant minute) {
        List<Observation> out = new ArrayList<Observation>();
        for (Observation o : observations) {
            if (o.participantId != p.id || o.survey != survey
                    || (from != null && o.entryDate.isBefore(from))
                    || (to != null && o.entryDate.isAfter(to))
                    || (minute != null && !o.entryDate.truncatedTo(ChronoUnit.MINUTES)
                    .equals(minute.truncatedTo(ChronoUnit.MINUTES)))) {
                continue;
            }
            out.add(o);
        }
        return out;
    }

    /** All of the participant's observations (top level; children inside), oldest first. */
    public synchronized List<Observation> listObservations(Participant p) {
        List<Observation> out = new ArrayList<Observation>();
        for (Observation o : observations) {
            if (o.participantId == p.id) {
                out.add(o);
            }
        }
        return out;
    }

    /**
     * Counts for the citizen-science screen, from the stored observations: the participant's
     * moment observations today and the local days on which they tracked a day survey, the same
     * two counts summed over everyone (all time), and the number of participants. Days and
     * "today" are taken in each participant's own time zone (UTC if unknown).
     */
    public synchronized Map<String, Integer> citizenStats(Participant p) {
        LocalDate today = LocalDate.now(zoneOf(p));
        int participantMoments = 0;
        int totalMoments = 0;
        Set<String> participantDays = new HashSet<String>();
        Set<String> allDays = new HashSet<String>();
        for (Observation o : observations) {
            LocalDate day = o.entryDate.atZone(zoneOf(participants.get(o.participantId))).toLocalDate();
            if (isMomentSurvey(o.survey)) {
                totalMoments++;
                if (o.participantId == p.id && day.equals(today)) {
                    participantMoments++;
                }
            } else if (isDaySurvey(o.survey)) {
                allDays.add(o.participantId + " " + day);
                if (o.participantId == p.id) {
                    participantDays.add(day.toString());
                }
            }
        }
        Map<String, Integer> stats = new LinkedHashMap<String, Integer>();
        stats.put("total_participants", participants.size());
        stats.put("participant_moments", participantMoments);
        stats.put("total_moments", totalMoments);
        stats.put("total_days", allDays.size());
        stats.put("participant_days", participantDays.size());
        return stats;
    }

    private static ZoneId zoneOf(Participant p) {
        try {
            return p != null && p.timezone != null ? ZoneId.of(p.timezone) : ZoneOffset.UTC;
        } catch (DateTimeException e) {
            return ZoneOffset.UTC;
        }
    }

    // ---- dates ----

    /** Parses the date forms the app sends (see DATE); null if it does not parse. */
    public static Instant parseDate(String s) {
        if (s == null) {
            return null;
        }
        Matcher m = DATE.matcher(s.trim());
        if (!m.matches()) {
            return null;
        }
        try {
            LocalDateTime local = LocalDate.parse(m.group(1)).atStartOfDay();
            if (m.group(2) != null) {
                String[] hm = m.group(2).split(":");
                local = local.withHour(Integer.parseInt(hm[0])).withMinute(Integer.parseInt(hm[1]))
                        .withSecond(m.group(3) == null ? 0 : Integer.parseInt(m.group(3)));
            }
            String zone = m.group(4);
            ZoneOffset offset = ZoneOffset.UTC;
            if (zone != null && !zone.equals("Z")) {
                String digits = zone.replace(":", "");
                if (Character.isDigit(digits.charAt(0))) {
                    digits = "+" + digits;
                }
                offset = ZoneOffset.of(digits.substring(0, 3) + ":" + digits.substring(3));
            }
            return local.toInstant(offset);
        } catch (DateTimeException | NumberFormatException e) {
            return null;
        }
    }

    /** yyyy-MM-dd'T'HH:mm:ss'Z' in UTC. */
    public static String formatDate(Instant instant) {
        return ENTRY_DATE.format(instant);
    }

    // ---- helpers ----

    private static int toInt(String s, int otherwise) {
        if (s == null) {
            return otherwise;
        }
        if (s.trim().equalsIgnoreCase("true")) {
            return 1;
        }
        if (s.trim().equalsIgnoreCase("false")) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    public static String randomToken() {
        byte[] b = new byte[20];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    public static String sha256Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return hex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    // ---- records ----

    /** A registered participant; fields are read and written under the store's lock. */
    public static class Participant {
        public final int id;
        public final String uuid;
        public String firstName;
        public String lastName;
        public String email;
        public String timezone;
        public int enableNotifications;
        public String appOs;
        public int isAndroid;
        public int isParticipant;
        public String gcmToken;
        public String surveyNotificationTime;
        public String werfUrl;

        Participant(int id, String uuid) {
            this.id = id;
            this.uuid = uuid;
        }

        /** The participant as the API shows it (werf_url is null until set). */
        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("id", id);
            m.put("uuid", uuid);
            m.put("first_name", firstName);
            m.put("last_name", lastName);
            m.put("email", email);
            m.put("timezone", timezone);
            m.put("enable_notifications", enableNotifications);
            m.put("survey_notification_time", surveyNotificationTime);
            m.put("app_os", appOs);
            m.put("is_android", isAndroid);
            m.put("is_participant", isParticipant);
            m.put("gcm_token", gcmToken);
            m.put("werf_url", werfUrl);
            return m;
        }
    }

    /** A participant's consent: the answers as posted, when they were posted, and opt-out. */
    public static class Consent {
        public Map<String, String> answers = new LinkedHashMap<String, String>();
        public Instant signedAt;
        public Boolean optOut;
    }

    /** One stored observation: the fields as posted plus id, survey, entry date and children. */
    public static class Observation {
        public final int id;
        public final int participantId;
        public final int survey;
        public final Instant entryDate;
        public final Integer parent;
        public final JsonObject fields = new JsonObject();
        public final List<Observation> children = new ArrayList<Observation>();

        Observation(int id, int participantId, int survey, Instant entryDate, Integer parent) {
            this.id = id;
            this.participantId = participantId;
            this.survey = survey;
            this.entryDate = entryDate;
            this.parent = parent;
        }

        public int getQuestionSurvey() {
            JsonElement q = fields.get("question_survey");
            return q != null && q.isJsonPrimitive() ? q.getAsInt() : 0;
        }

        /** str_value as posted, or null if it was not sent. */
        public String getStrValue() {
            JsonElement v = fields.get("str_value");
            return v == null || v.isJsonNull() ? null : v.getAsString();
        }

        /** The reply form: id, the posted fields, entry_date, parent (children only), children. */
        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            for (Map.Entry<String, JsonElement> f : fields.entrySet()) {
                o.add(f.getKey(), f.getValue().deepCopy());
            }
            o.addProperty("entry_date", formatDate(entryDate));
            if (parent != null) {
                o.addProperty("parent", parent);
            }
            JsonArray kids = new JsonArray();
            for (Observation c : children) {
                kids.add(c.toJson());
            }
            o.add("children", kids);
            return o;
        }
    }
}
