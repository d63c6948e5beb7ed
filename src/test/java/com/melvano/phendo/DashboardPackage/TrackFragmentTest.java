/*
 * Robolectric tests cover the Track tab's two counters and its post of the voice choice.
 * AppFromStart seeds the StudyStore with observations before the dashboard launches, and the tests
 * then wait for the counter texts, which fill only after the server replies. A third test switches
 * the default time zone and restores it in finally, then checks the dates in the URLs of the
 * Volley requests it collects.
 */
package com.melvano.phendo.DashboardPackage;

import android.content.Context;
import android.widget.TextView;

import com.android.volley.Request;
import com.melvano.phendo.R;
import com.melvano.phendo.TestServer;
import com.melvano.phendo.Utils.SharedPrefMemory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import stubserver.StudyStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Track tab: today's counts from the server and the one-time post of the voice choice.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackFragmentTest {
    /**
     * Created anew before each test, so every test starts with its own participant and store.
     */
    private AppFromStart app;

    @Before
    public void setUp() throws Exception {
        app = new AppFromStart("Tia");
    }

    private static String text(DashboardActivity dashboard, int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    /**
     * Polls through TestServer.await because the counters are set only when the server's replies
     * arrive.
     */
    private static void awaitText(DashboardActivity dashboard, int id, String expected) throws Exception {
        TestServer.await(() -> expected.equals(text(dashboard, id)));
    }

    @Test
    public void theTrackTabShowsTodaysCountsAndPostsTheVoiceChoiceOnce() throws Exception {
        // The voice choice is stored before launch so the dashboard finds it on start.
        SharedPrefMemory spm = new SharedPrefMemory(RuntimeEnvironment.getApplication(), Context.MODE_PRIVATE, true);
        spm.setRecordVoiceValue("Yes");
        spm.commit();
        app.track(5, 9, ";;Good;;", Calendar.getInstance());
        app.track(2, 4, ";;Cramps;;", Calendar.getInstance());

        DashboardActivity dashboard = AppFromStart.launch();
        awaitText(dashboard, R.id.dayStats, "1/10 tracked questions");
        awaitText(dashboard, R.id.momentStats, "1 tracked moments");
        // The choice is posted under survey 130 as question 208. The preference flag turns true
        // once the post is done.
        TestServer.await(() -> spm.isRecordedVoicePosted());
        List<StudyStore.Observation> voice = app.store.findObservations(app.participant, 130, null, null, null);
        assertEquals(1, voice.size());
        assertEquals(208, voice.get(0).getQuestionSurvey());
        assertEquals("Yes", voice.get(0).getStrValue());

        // A second launch shows the same counts but posts no second voice observation, because the
        // flag is already set.
        awaitText(AppFromStart.launch(), R.id.dayStats, "1/10 tracked questions");
        assertEquals(1, app.store.findObservations(app.participant, 130, null, null, null).size());
    }

    @Test
    public void dayCountsEachTrackedSurveyOnceAndMomentsCountEachObservationOfToday() throws Exception {
        // Seven observations today span five surveys yet give "2/10", since a survey answered
        // twice counts once. They also give "3 tracked moments". The two observations from
        // yesterday count toward neither.
        Calendar now = Calendar.getInstance();
        app.track(5, 9, ";;Good;;", now);
        app.track(5, 9, ";;Bad;;", now);
        app.track(13, 24, "Yes", now);
        app.track(10, 16, ";;Yes;;", now);
        app.track(2, 4, ";;Cramps;;", now);
        app.track(2, 4, ";;Nausea;;", now);
        app.track(19, 401, ";;Ibuprofen---1;;", now);
        app.track(6, 10, ";;Rest;;", AppFromStart.day(-1, 12));
        app.track(3, 6, ";;Calm;;", AppFromStart.day(-1, 12));

        DashboardActivity dashboard = AppFromStart.launch();
        awaitText(dashboard, R.id.dayStats, "2/10 tracked questions");
        awaitText(dashboard, R.id.momentStats, "3 tracked moments");
    }

    @Test
    public void eastOfUtcTheDatesOfTheTrackQueriesKeepThePlusOfTheirOffset() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            List<Request<?>> requests = TrackingSteps.requests();
            DashboardActivity dashboard = AppFromStart.launch();
            AppFromStart.happyTracking(dashboard);
            AppFromStart.tap(dashboard, R.id.trackDay);
            AppFromStart.tap(dashboard, R.id.pressed_back);
            AppFromStart.tap(dashboard, R.id.trackMoment);
            // Each date-bearing URL is cut down to its date parameters: everything up to "?" and
            // any survey_id parameter are removed.
            String queries = "";
            for (Request<?> request : requests.toArray(new Request<?>[0]))
                if (request.getUrl().contains("_date="))
                    queries += request.getUrl().replaceAll(".*?\\?|&survey_id=\\d+", "") + "\n";
            // Track tab, Track day (moments, then the day), the Track tab again, Track moment.
            assertTrue(queries, queries.matches("(start_date=[-\\dT%3A]+%2B0530&end_date=[-\\dT%3A]+%2B0530\n){4}entry_date=[-\\dT%3A]+%2B0530\n"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
