/*
 * Holds the stub StudyServer shared by all Robolectric tests, plus helpers that pump the main
 * looper and register a participant directly over HTTP. get starts the server lazily and publishes
 * its URL in the api.url system property, so it has to run before app code reads that property.
 * registerParticipant makes three POSTs in a fixed order, where the second and third need the
 * study token from the first. It then stores the results in SharedPrefMemory as a finished
 * onboarding would.
 */
package com.melvano.phendo;

import android.content.Context;
import android.os.Looper;

import com.melvano.phendo.Network.Security;
import com.melvano.phendo.Utils.SharedPrefMemory;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import java.util.concurrent.Callable;

import stubserver.StudyServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stub study server, started once for all tests, with the app pointed at it before Urls loads.
 */
public final class TestServer {
    private static StudyServer server;

    /**
     * Synchronized so that two first calls cannot start two servers.
     */
    public static synchronized StudyServer get() {
        if (server == null) {
            server = StudyServer.start(0);
            System.setProperty("api.url", server.getApiUrl());
        }
        return server;
    }

    /** Runs the main looper, where Volley delivers its results, until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Gives the condition 10 seconds of wall-clock time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            // idle() runs the tasks already queued on the main looper; the sleep lets network
            // threads post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more, so a timeout fails with this message instead of
        // returning silently.
        assertTrue("condition not reached in time", condition.call());
    }

    /** Runs the main looper for a while, for results that must not come. */
    public static void idleFor(long millis) throws Exception {
        // Unlike await this never fails; callers assert afterwards that nothing arrived.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Registers a participant with the server as onboarding does (study token, participant,
     * participant token) and stores what the app keeps afterwards, with checkpoint 3.
     *
     * @return the participant's uuid
     */
    public static String registerParticipant(Context context, String firstName, String email) throws Exception {
        StudyServer server = get();
        String studyId = server.getStore().getStudyId();
        String secret = server.getStore().getClientSecret();
        // The study token is requested with the study id and its hash under the client secret, and
        // no token header.
        String studyToken = post("/security/study/", "study_id=" + studyId + "&hash="
                + Security.generateHash(studyId, secret), null).getJSONObject("data").getString("token");
        // The email is URL-encoded for the form body; the returned "data" object carries the
        // participant's uuid and id.
        JSONObject participant = post("/participants/", "first_name=" + firstName + "&last_name=Tester&email="
                + URLEncoder.encode(email, "UTF-8") + "&timezone=UTC&is_participant=1", studyToken)
                .getJSONObject("data");
        String uuid = participant.getString("uuid");
        // The participant token needs the uuid hashed with the same secret and the study token in
        // the header.
        String participantToken = post("/security/participant/", "participant_id=" + uuid + "&hash="
                + Security.generateHash(uuid, secret), studyToken).getJSONObject("data").getString("token");

        // All values are set on one instance and saved together by commit.
        SharedPrefMemory spm = new SharedPrefMemory(context, Context.MODE_PRIVATE, true);
        spm.setStudyToken(studyToken);
        spm.setParticipantToken(participantToken);
        spm.setParticipantUuid(uuid);
        spm.setParticipantId(participant.getInt("id"));
        spm.setFirstName(firstName);
        spm.setLastName("Tester");
        spm.setEmail(email);
        spm.setFlowCheckpoint(3);
        spm.commit();
        return uuid;
    }

    /**
     * Sends a form-encoded POST and adds X-STUDY-TOKEN only when a token is given.
     * HttpURLConnection throws from getInputStream on an error status, so a failed call ends the
     * test.
     */
    private static JSONObject post(String path, String form, String studyToken) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(get().getApiUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        if (studyToken != null)
            c.setRequestProperty("X-STUDY-TOKEN", studyToken);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter makes the Scanner return the whole body as one token, which is
            // parsed as JSON.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }
}
