package com.melvano.phendo.StartupPackage;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvano.phendo.DashboardPackage.DashboardActivity;
import com.melvano.phendo.DashboardPackage.TrackFragment;
import com.melvano.phendo.Network.Urls;
import com.melvano.phendo.R;
import com.melvano.phendo.TestServer;
import com.melvano.phendo.Utils.SharedPrefMemory;
import com.teltevia.android.researchdroid.Forms.Activities.JsonFormActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher opens the screen of the stored checkpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestServer.get();
    }

    private Intent startWithCheckpoint(Integer checkpoint) {
        if (checkpoint != null) {
            SharedPrefMemory spm = new SharedPrefMemory(RuntimeEnvironment.getApplication(), 0, true);
            spm.setFlowCheckpoint(checkpoint);
            spm.commit();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return shadowOf(main).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    private static Activity assertLinkOpens(Activity activity, int id, String text, Class<? extends Activity> screen) {
        TextView link = activity.findViewById(id);
        assertEquals(text, link.getText().toString());
        link.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertOpens(screen, next);
        Activity opened = Robolectric.buildActivity(screen, next).setup().get();
        assertTrue(opened.getWindow().getDecorView().isShown());
        return opened;
    }

    @Test
    public void withNothingStoredTheJoinScreenShowsItsThreeLinksAndEachOpensItsScreen() {
        // Learn more's page spinner animates without end; frames then run only as time passes.
        ShadowChoreographer.setPaused(true);
        Intent join = startWithCheckpoint(null);
        assertOpens(JoinStudyActivity.class, join);

        Activity activity = Robolectric.buildActivity(JoinStudyActivity.class, join).setup().get();
        assertLinkOpens(activity, R.id.joinNowLink, "Join now", StudyActivity.class);
        Activity learnMore = assertLinkOpens(activity, R.id.learnMoreLink, "Learn more", LearnMoreActivity.class);
        assertEquals(Urls.WEBSITE_URL, shadowOf((WebView) learnMore.findViewById(R.id.webview_learnmore)).getLastLoadedUrl());
        assertLinkOpens(activity, R.id.alreadyRegisteredLink, "Already registered", AlreadyRegisteredActivity.class);
    }

    @Test
    public void checkpoint3OpensTheDashboardOnTheTrackTab() {
        Intent dashboard = startWithCheckpoint(3);
        assertOpens(DashboardActivity.class, dashboard);

        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class, dashboard).setup().get();
        activity.getFragmentManager().executePendingTransactions();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.frame_layout) instanceof TrackFragment);
    }

    @Test
    public void checkpoint2OpensTheProfileSurveyInTheFormEngine() {
        Intent controller = startWithCheckpoint(2);
        assertOpens(SurveyControllerActivity.class, controller);
        assertEquals("TYPE_PROFILE_SURVEY", controller.getStringExtra("ACTIVITY_REQUEST_TYPE"));

        SurveyControllerActivity activity = Robolectric.buildActivity(SurveyControllerActivity.class, controller).setup().get();
        ShadowActivity.IntentForResult form = shadowOf(activity).getNextStartedActivityForResult();
        assertOpens(JsonFormActivity.class, form.intent);
        assertEquals(SurveyControllerActivity.SURVEY_CODE_PROFILE, form.requestCode);
        Robolectric.buildActivity(JsonFormActivity.class, form.intent).setup();
    }
}
