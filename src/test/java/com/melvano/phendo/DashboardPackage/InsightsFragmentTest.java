/*
 * Robolectric tests for the Insights tab. They check the web page URL, built from the participant
 * uuid and the stored participant token, and the dialog flow that asks the stub server to mail a
 * link and an access code. The first test reads the sent mail from a stub outbox file and matches
 * it against the access code the store holds. The second test goes offline and checks that a send
 * which fails after the user has moved to Track opens no new dialog.
 */
package com.melvano.phendo.DashboardPackage;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvano.phendo.Network.Urls;
import com.melvano.phendo.R;
import com.melvano.phendo.TestServer;
import com.melvano.phendo.Utils.SharedPrefMemory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Insights tab: the participant's insights page, and the link and access code sent by mail.
 */
@RunWith(RobolectricTestRunner.class)
public class InsightsFragmentTest {

    @Test
    public void insightsShowsTheParticipantsPageAndSendMailsALinkAndAccessCode() throws Exception {
        AppFromStart app = new AppFromStart("Ines");
        DashboardActivity dashboard = AppFromStart.launch();
        AppFromStart.happyTracking(dashboard);
        AppFromStart.tap(dashboard, R.id.insights_icon);

        String token = new SharedPrefMemory(dashboard, Context.MODE_PRIVATE, false).getParticipantToken();
        WebView page = dashboard.findViewById(R.id.insightsWebview);
        // The expected URL is Urls.insightsWebviewURL with user_token set to the uuid and then
        // app_token set to the stored participant token, in that order.
        assertEquals(Urls.insightsWebviewURL + "?user_token=" + app.uuid + "&app_token=" + token, shadowOf(page).getLastLoadedUrl());
        // A failed image leaves the page in place.
        AppFromStart.imageFails(page);
        assertEquals(Urls.insightsWebviewURL + "?user_token=" + app.uuid + "&app_token=" + token, shadowOf(page).getLastLoadedUrl());

        dashboard.findViewById(R.id.insightsButton).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation dialog appears only once the server answers, so the test waits until
        // the latest dialog is a different one from the question.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != ask);
        AlertDialog sent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Link and access code sent", ((TextView) sent.findViewById(R.id.alertTitle)).getText().toString());

        // The outbox path comes from the stub.outbox system property and falls back to
        // target/stub-outbox.txt. The file is decoded as UTF-8.
        String outbox = new String(Files.readAllBytes(Paths.get(System.getProperty("stub.outbox", "target/stub-outbox.txt"))), StandardCharsets.UTF_8);
        String code = app.store.getInsightsCode(app.participant);
        assertTrue(outbox.contains("To: " + app.email + "\nSubject: Your insights\n"));
        // The mail body must hold the link ending in the uuid, with the store's access code for
        // this participant on the next line.
        assertTrue(outbox.contains("?user_token=" + app.uuid + "\nAccess code: " + code + "\n"));
    }

    @Test
    public void sendFailingAfterTheUserLeftInsightsShowsNothingAndTheAppGoesOn() throws Exception {
        new AppFromStart("Ivy");
        DashboardActivity dashboard = AppFromStart.launch();
        AppFromStart.happyTracking(dashboard);
        AppFromStart.tap(dashboard, R.id.insights_icon);
        dashboard.findViewById(R.id.insightsButton).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Offline mode is switched on just before the confirming tap, and finally switches it off
        // whatever the outcome.
        TrackingSteps.offline(true);
        try {
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The user leaves Insights for Track before the failed answer arrives.
            assertTrue(AppFromStart.tap(dashboard, R.id.track_icon) instanceof TrackFragment);
            TestServer.idleFor(1500);
            // After 1500 ms the latest dialog is still the question, so the failure opened nothing
            // new.
            assertEquals(ask, ShadowDialog.getLatestDialog());
        } finally {
            TrackingSteps.offline(false);
        }
    }
}
