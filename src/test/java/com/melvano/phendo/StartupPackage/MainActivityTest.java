/*
 * With nothing stored, the launcher must start JoinStudyActivity, and each of that screen's three
 * links must carry its label and open its own screen. assertLinkOpens clicks one link, checks the
 * started intent's class, builds that screen from the intent and checks it is shown, then returns
 * it so the test can look further, as it does with the Learn more web view and its URL.
 */
package com.melvano.phendo.StartupPackage;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvano.phendo.Network.Urls;
import com.melvano.phendo.R;
import com.melvano.phendo.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With no checkpoint stored, the launcher opens the join screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Called only for what TestServer.get() sets up; its result is not kept.
        TestServer.get();
    }

    private Intent startLauncher() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns just the intent the launcher started; the caller builds that screen itself.
        return shadowOf(main).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    private static Activity assertLinkOpens(Activity activity, int id, String text, Class<? extends Activity> screen) {
        TextView link = activity.findViewById(id);
        assertEquals(text, link.getText().toString());
        link.performClick();
        // getNextStartedActivity also takes the intent off the shadow's list, so each link's click
        // is read on its own.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertOpens(screen, next);
        Activity opened = Robolectric.buildActivity(screen, next).setup().get();
        // isShown needs the decor view and all its parents visible, so a screen that set up but
        // never showed fails here.
        assertTrue(opened.getWindow().getDecorView().isShown());
        return opened;
    }

    @Test
    public void withNothingStoredTheJoinScreenShowsItsThreeLinksAndEachOpensItsScreen() {
        // Learn more's page spinner animates without end; frames then run only as time passes.
        ShadowChoreographer.setPaused(true);
        Intent join = startLauncher();
        assertOpens(JoinStudyActivity.class, join);

        Activity activity = Robolectric.buildActivity(JoinStudyActivity.class, join).setup().get();
        assertLinkOpens(activity, R.id.joinNowLink, "Join now", StudyActivity.class);
        Activity learnMore = assertLinkOpens(activity, R.id.learnMoreLink, "Learn more", LearnMoreActivity.class);
        // getLastLoadedUrl is the URL the web view was asked to load; no page is fetched in the
        // test.
        assertEquals(Urls.WEBSITE_URL, shadowOf((WebView) learnMore.findViewById(R.id.webview_learnmore)).getLastLoadedUrl());
        // The page runs JavaScript, so it comes over TLS.
        assertTrue(Urls.WEBSITE_URL.startsWith("https://"));
        // The same join screen serves the third link because each earlier click's intent was
        // already taken off the list.
        assertLinkOpens(activity, R.id.alreadyRegisteredLink, "Already registered", AlreadyRegisteredActivity.class);
    }
}
