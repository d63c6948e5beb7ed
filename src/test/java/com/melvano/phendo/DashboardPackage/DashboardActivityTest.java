/*
 * Robolectric tests that start the app for a new participant, launch the dashboard and check its
 * tab screens, the help page of each tab, the first-launch welcome with its reminder update, and
 * the renewal of expired tokens. Before each test, setUp builds an AppFromStart for a named
 * participant and then launches, so every test starts on a fresh dashboard. Small helpers read
 * whether the help page is visible and what its title says, and prefs() reads the stored tokens
 * from the application context. Server-side effects are read through app.store and polled with
 * TestServer.await, because the requests finish asynchronously.
 */
package com.melvano.phendo.DashboardPackage;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melvano.phendo.R;
import com.melvano.phendo.StartupPackage.ParticipantUpdateService;
import com.melvano.phendo.TestServer;
import com.melvano.phendo.Utils.SharedPrefMemory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboard from the app's start: its tabs and help, the first launch and token renewal.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    private AppFromStart app;
    private DashboardActivity dashboard;

    @Before
    public void setUp() throws Exception {
        // Built before the launch, because the tests later read its store, uuid and participant
        // fields.
        app = new AppFromStart("Dana");
        dashboard = AppFromStart.launch();
    }

    private Fragment tap(int id) {
        return AppFromStart.tap(dashboard, id);
    }

    private String helpTitle() {
        return ((TextView) dashboard.findViewById(R.id.page_title)).getText().toString();
    }

    private static boolean helpShown(Activity activity) {
        return activity.findViewById(R.id.help_page).getVisibility() == View.VISIBLE;
    }

    private static SharedPrefMemory prefs() {
        // A new SharedPrefMemory is built on each call against the application context, with mode
        // 0, which is Context.MODE_PRIVATE.
        return new SharedPrefMemory(RuntimeEnvironment.getApplication(), 0, false);
    }

    @Test
    public void everyTabShowsItsScreenAndItsHelpUntilClosed() {
        // On a fresh launch, the frame holds the Track screen and its help page is already open.
        assertTrue(dashboard.getFragmentManager().findFragmentById(R.id.frame_layout) instanceof TrackFragment);
        assertTrue(helpShown(dashboard));
        assertEquals("Track", helpTitle());

        // The three arrays run in parallel: index i pairs a tab id with the screen class and help
        // title it must show. Track comes last, so the loop ends on the tab it started from.
        int[] tabs = {R.id.review_icon, R.id.insights_icon, R.id.citizen_icon, R.id.profile_icon, R.id.track_icon};
        Class<?>[] screens = {ReviewCalendar.class, InsightsFragment.class, CitizenFragment.class, ProfileFragment.class, TrackFragment.class};
        String[] titles = {"Review", "Insights", "Citizen science", "Profile", "Track"};
        for (int i = 0; i < tabs.length; i++) {
            assertTrue(screens[i].isInstance(tap(tabs[i])));
            assertTrue(helpShown(dashboard));
            assertEquals(titles[i], helpTitle());
            // Each help page is closed here, and the second loop depends on it: a tab whose help
            // was closed must not show it again.
            dashboard.findViewById(R.id.close).performClick();
            assertFalse(helpShown(dashboard));
        }
        // A second pass over the same tabs checks that the closed state holds for the rest of the
        // run.
        for (int tab : tabs) {
            tap(tab);
            assertFalse(helpShown(dashboard));
        }
    }

    @Test
    public void theTrackHelpOnceClosedStaysClosedOnTheNextStart() {
        dashboard.findViewById(R.id.close).performClick();
        // The second launch gives a new DashboardActivity, and its help is still hidden, so the
        // closed state outlives the first activity.
        assertFalse(helpShown(AppFromStart.launch()));
    }

    @Test
    public void theFirstStartSendsThe7pmReminderAndWelcomesUntilHappyTracking() throws Exception {
        View welcome = dashboard.findViewById(R.id.welcome_layout);
        View main = dashboard.findViewById(R.id.main_layout);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        assertEquals(View.GONE, main.getVisibility());

        // The first launch must have asked for ParticipantUpdateService. Robolectric only records
        // that request, so the test builds the service and starts it by hand.
        Intent update = shadowOf(dashboard).getNextStartedService();
        assertEquals(ParticipantUpdateService.class.getName(), update.getComponent().getClassName());
        Robolectric.buildService(ParticipantUpdateService.class, update).create().startCommand(0, 1);
        // The update reaches the stub server asynchronously, so the test polls until the reminder
        // time is set.
        TestServer.await(() -> app.store.findParticipantByUuid(app.uuid).surveyNotificationTime != null);
        // The expected value is the current day in yyyy-MM-dd, followed by the fixed text
        // T19:00:00Z.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'19:00:00Z").format(new Date()), app.participant.surveyNotificationTime);
        assertEquals(1, app.participant.enableNotifications);

        AppFromStart.happyTracking(dashboard);
        assertEquals(View.GONE, welcome.getVisibility());
        assertEquals(View.VISIBLE, main.getVisibility());

        // A relaunch after the welcome goes straight to the main layout and asks for no update
        // service.
        DashboardActivity again = AppFromStart.launch();
        assertEquals(View.GONE, again.findViewById(R.id.welcome_layout).getVisibility());
        assertNull(shadowOf(again).getNextStartedService());
    }

    @Test
    public void anInvalidParticipantOrStudyTokenAnswerRenewsTheTokens() throws Exception {
        // The study token is kept from before any expiry, so it can be compared later.
        String studyToken = prefs().getStudyToken();
        // When only the participant tokens expire, the participant token must be renewed and the
        // study token must stay the same.
        app.store.expireParticipantTokens();
        AppFromStart.launch();
        TestServer.await(() -> app.store.participantForToken(prefs().getParticipantToken()) == app.participant);
        assertEquals(studyToken, prefs().getStudyToken());

        // When the study tokens expire, both tokens are renewed. The await requires the new study
        // token to be known to the store and the participant token to map back to the same
        // participant.
        app.store.expireStudyTokens();
        AppFromStart.launch();
        TestServer.await(() -> app.store.isStudyToken(prefs().getStudyToken())
                && app.store.participantForToken(prefs().getParticipantToken()) == app.participant);
        assertNotEquals(studyToken, prefs().getStudyToken());
    }
}
