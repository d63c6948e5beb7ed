package com.melvano.phendo.DashboardPackage;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvano.phendo.Network.Urls;
import com.melvano.phendo.R;
import com.melvano.phendo.StartupPackage.MainActivity;
import com.melvano.phendo.TestServer;
import com.melvano.phendo.Utils.AppUtils;
import com.melvano.phendo.Utils.SharedPrefMemory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;

import stubserver.StudyStore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A participant registered as onboarding leaves one (checkpoint 3), the app started from its
 * launcher, and data posted to the stub server in the shapes the app posts.
 */
final class AppFromStart {
    final String email = "p" + System.nanoTime() + "@example.org";
    final StudyStore store = TestServer.get().getStore();
    final String uuid;
    final StudyStore.Participant participant;

    AppFromStart(String firstName) throws Exception {
        uuid = TestServer.registerParticipant(RuntimeEnvironment.getApplication(), firstName, email);
        participant = store.findParticipantByUuid(uuid);
    }

    /** Starts the launcher and opens the screen it routes to, the dashboard. */
    static DashboardActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Screens started later for a result are looked for in the same list.
        shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        dashboard.getFragmentManager().executePendingTransactions();
        return dashboard;
    }

    /** Taps "Happy tracking" on the welcome screen of the first start. */
    static TextView happyTracking(DashboardActivity dashboard) {
        ViewGroup welcome = dashboard.findViewById(R.id.welcome_layout);
        TextView happy = (TextView) ((ViewGroup) welcome.getChildAt(0)).getChildAt(2);
        assertEquals("Happy tracking!", happy.getText().toString());
        happy.performClick();
        return happy;
    }

    /** Clicks a view and returns the screen then shown in the dashboard's frame. */
    static Fragment tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        activity.getFragmentManager().executePendingTransactions();
        return activity.getFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /** Reports to the page's client that one image of the page failed to load. */
    static void imageFails(WebView page) {
        WebResourceRequest image = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://www.symptomstudy.example/logo.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        shadowOf(page).getWebViewClient().onReceivedError(page, image, null);
    }

    /** A time today (local) shifted by the given days, at hour:00. */
    static Calendar day(int addDays, int hour) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, addDays);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c;
    }

    /** Posts one answer to a survey for the tracked time, as Track a day / a moment post it. */
    void track(int survey, int question, String value, Calendar when) throws Exception {
        JSONObject answer = new JSONObject().put("question_survey", question).put("str_value", value)
                .put("local_timezone", TimeZone.getDefault().getID()).put("children", new JSONArray());
        JSONObject body = new JSONObject().put("observations", new JSONArray().put(answer))
                .put("entry_date", AppUtils.convertTimezone(when.getTime(), TimeZone.getTimeZone("UTC")))
                .put("survey_type", store.isMomentSurvey(survey) ? "Moment" : "Day");
        send(Urls.getSurveyURL(survey), "application/json", body.toString());
    }

    /** Sends a POST with the participant's stored tokens. */
    void send(String url, String contentType, String body) throws Exception {
        SharedPrefMemory spm = new SharedPrefMemory(RuntimeEnvironment.getApplication(), 0, false);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        c.setRequestProperty("X-STUDY-TOKEN", spm.getStudyToken());
        c.setRequestProperty("X-PARTICIPANT-TOKEN", spm.getParticipantToken());
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        assertEquals(2, c.getResponseCode() / 100);
        c.disconnect();
    }
}
