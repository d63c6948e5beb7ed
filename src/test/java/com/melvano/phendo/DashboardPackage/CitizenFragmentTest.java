/*
 * Checks the Citizen tab against the stub server. A new participant posts five answers, the app is
 * launched into the dashboard and the Citizen icon is tapped. The stats text is then compared with
 * the counts the store computes, and the web view's loaded URL is checked before and after an
 * image error.
 */
package com.melvano.phendo.DashboardPackage;

import android.webkit.WebView;
import android.widget.TextView;

import com.melvano.phendo.Network.Urls;
import com.melvano.phendo.R;
import com.melvano.phendo.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Citizen tab: the counts the server computed from the posted data, and the citizen page.
 */
@RunWith(RobolectricTestRunner.class)
public class CitizenFragmentTest {

    @Test
    public void citizenShowsTheServersCountsAndTheCitizenPage() throws Exception {
        AppFromStart app = new AppFromStart("Cleo");
        Calendar now = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Survey 2 gets one answer today; surveys 3 and 5 each get one today and one yesterday.
        app.track(2, 4, ";;Cramps;;", now);
        app.track(3, 6, ";;Calm;;", now);
        app.track(3, 6, ";;Sad;;", yesterday);
        app.track(5, 9, ";;Good;;", now);
        app.track(5, 9, ";;Bad;;", yesterday);

        DashboardActivity dashboard = AppFromStart.launch();
        AppFromStart.happyTracking(dashboard);
        AppFromStart.tap(dashboard, R.id.citizen_icon);
        TextView stats = dashboard.findViewById(R.id.citizenStatsPhendo);
        // The stats arrive from the server after the tap, so the test waits for the text to be
        // filled in before reading it.
        TestServer.await(() -> stats.getText().toString().startsWith("You tracked"));

        // The community totals are read from the store rather than fixed, so the check holds
        // whatever else the store already contains.
        Map<String, Integer> all = app.store.citizenStats(app.participant);
        String text = stats.getText().toString();
        // Only the start and the end are matched, so the community name between them is not part
        // of the check.
        assertTrue(text.startsWith("You tracked 2 moments today and 2 days so far.\n\nYour tracking contributes to the "
                + CitizenFragment.getFormattedNumber(all.get("total_moments")) + " moments and "
                + CitizenFragment.getFormattedNumber(all.get("total_days")) + " days tracked by the "));
        assertTrue(text.endsWith(" community (" + CitizenFragment.getFormattedNumber(all.get("total_participants"))
                + " participants as of today).\n\nThank you!"));
        WebView page = dashboard.findViewById(R.id.webview);
        assertEquals(Urls.citizenWebviewURL, shadowOf(page).getLastLoadedUrl());
        // The page runs JavaScript, so it comes over TLS; a failed image leaves it in place.
        assertTrue(Urls.citizenWebviewURL.startsWith("https://"));
        // The reported error is for a request that is not for the main frame.
        AppFromStart.imageFails(page);
        assertEquals(Urls.citizenWebviewURL, shadowOf(page).getLastLoadedUrl());
    }
}
