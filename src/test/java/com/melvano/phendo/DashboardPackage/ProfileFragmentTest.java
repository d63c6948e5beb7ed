/*
 * Robolectric tests for the Profile tab and the CustomQuestionsActivity it opens. They cover the
 * name and email shown, the medical history screen (with a survey link, without one, and offline),
 * the download of the consent PDF, and the editing of custom lists, which posts observations to
 * the stub server. setUp only builds the participant. Each test calls openProfile itself,
 * sometimes after seeding data through app.send or the store, so that data is in place when the
 * screens load. Results are checked on the views, on the intents Robolectric records, or on the
 * observations read back from app.store.
 */
package com.melvano.phendo.DashboardPackage;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.melvano.phendo.ModelsAndAdapters.Item;
import com.melvano.phendo.Network.Urls;
import com.melvano.phendo.R;
import com.melvano.phendo.TestServer;
import com.melvano.phendo.Utils.AppUtils;
import com.melvano.phendo.Utils.SharedPrefMemory;

import org.json.JSONArray;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StudyStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Profile tab: the participant's details, the medical history link, the consent document and
 * the custom lists.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    private AppFromStart app;
    private DashboardActivity dashboard;

    @Before
    public void setUp() throws Exception {
        app = new AppFromStart("Ada");
    }

    /**
     * Launches the app, passes the welcome through happyTracking and switches to Profile. It also
     * sets the dashboard field that text() reads.
     */
    private void openProfile() {
        dashboard = AppFromStart.launch();
        AppFromStart.happyTracking(dashboard);
        AppFromStart.tap(dashboard, R.id.profile_icon);
    }

    private String text(int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    /**
     * Checks the profile header before following the link. It returns only once the history text
     * is filled, because that text comes from a server answer.
     */
    private TextView openMedicalHistory() throws Exception {
        openProfile();
        assertEquals("Ada Tester", text(R.id.profile_name));
        assertEquals(app.email, text(R.id.profile_email));
        assertTrue(AppFromStart.tap(dashboard, R.id.medical_history_link) instanceof MedicalHistoryFragment);
        TextView history = dashboard.findViewById(R.id.medicalHistoryText);
        TestServer.await(() -> history.getText().length() > 0);
        return history;
    }

    @Test
    public void theProfileShowsNameAndEmailAndMedicalHistoryOpensTheSurveyLink() throws Exception {
        // The survey link is stored on the server before the profile opens, so the history screen
        // can load it.
        app.store.setWerfUrl(app.uuid, "https://survey.example/werf/" + app.uuid);
        openMedicalHistory();
        View link = dashboard.findViewById(R.id.werfUrlLink);
        assertEquals(View.VISIBLE, link.getVisibility());

        link.performClick();
        // The link's click starts an ACTION_VIEW intent for the stored URL. Robolectric records
        // the intent instead of opening a browser.
        Intent tab = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://survey.example/werf/" + app.uuid, tab.getDataString());
    }

    @Test
    public void withoutASurveyLinkMedicalHistorySaysTheLinkIsOnItsWay() throws Exception {
        TextView history = openMedicalHistory();
        // Without a stored link, the text says the link is on its way and the link view stays
        // gone.
        assertTrue(history.getText().toString().contains("A personalized link to the EPHect survey is making its way to you by email"));
        assertEquals(View.GONE, dashboard.findViewById(R.id.werfUrlLink).getVisibility());
    }

    @Test
    public void whenTheRequestFailsMedicalHistoryStopsItsSpinnerAndSaysSo() throws Exception {
        openProfile();
        // Offline mode starts only after the profile is open, so only the history request fails.
        // finally switches it back off.
        TrackingSteps.offline(true);
        try {
            AppFromStart.tap(dashboard, R.id.medical_history_link);
            // The 1500 ms wait lets the failed request finish before the spinner and the error
            // text are checked.
            TestServer.idleFor(1500);
            assertEquals(View.GONE, dashboard.findViewById(R.id.spinner).getVisibility());
            assertEquals("Your request failed.\n\nPlease try again.", text(R.id.medicalHistoryText));
        } finally {
            TrackingSteps.offline(false);
        }
    }

    @Test
    public void theConsentDocumentIsDownloadedKeptAndShown() throws Exception {
        // A consent with a form-encoded signature field is posted before the profile opens, so
        // there is a consent to download.
        app.send(Urls.participantConsent_URL, "application/x-www-form-urlencoded; charset=UTF-8",
                "signature=" + URLEncoder.encode("iVBORw0KGgo=\n", "UTF-8") + "&");
        // Write permission to external storage is granted before the download is asked for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openProfile();

        dashboard.findViewById(R.id.view_consent_link).performClick();
        TestServer.await(() -> shadowOf(dashboard).peekNextStartedActivity() != null);

        // The PDF opens through an ACTION_VIEW intent of type application/pdf. The file itself is
        // found through the path kept in SharedPrefMemory.
        Intent view = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File pdf = new File(new SharedPrefMemory(dashboard, Context.MODE_PRIVATE, false).getPdfFilePath());
        // ISO-8859-1 maps each byte to one char, so the binary file can be searched for its %PDF
        // header and the name text.
        String document = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(document.startsWith("%PDF"));
        assertTrue(document.contains("(Name: Ada Tester)"));
    }

    @Test
    public void aListOpensWithTheParticipantsItemsAndPostsTheChanges() throws Exception {
        // Seeds survey 1330 with one item: a parent observation for question 241 and two children,
        // for questions 242 and 243, that share id 301.
        app.send(Urls.getSurveyURL(1330), "application/json",
                "{\"observations\":[{\"question_survey\":241,\"id\":300,\"str_value\":\"Pill\",\"children\":["
                        + "{\"id\":301,\"parent\":300,\"question_survey\":242,\"str_value\":\"10 mg\"},"
                        + "{\"id\":301,\"parent\":300,\"question_survey\":243,\"date_value\":\"2018-03-07\"}]}]}");
        openProfile();

        ViewGroup lists = dashboard.findViewById(R.id.custom_lists);
        // The first custom list is Hormones. Clicking it loads the survey and the participant's
        // items before the edit screen starts.
        assertEquals("Hormones", ((TextView) lists.getChildAt(0)).getText().toString());
        lists.getChildAt(0).performClick();
        TestServer.await(() -> shadowOf(dashboard).peekNextStartedActivity() != null);

        Intent edit = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(CustomQuestionsActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("hormone", new JSONObject(edit.getStringExtra("survey_json")).getJSONArray("questions").getJSONObject(0).getString("type"));
        ArrayList<Item> items = edit.getParcelableArrayListExtra("custom_item_list");
        assertEquals(1, items.size());
        assertEquals("Pill", items.get(0).getItemName());
        assertEquals("10 mg", items.get(0).getItemDose());
        // The stored yyyy-MM-dd date is shown in month-day-year order.
        assertEquals("03-07-2018", items.get(0).getStartedDay());

        // Started from Profile, the edit screen labels its continue view Back To Profile and shows
        // the back button.
        CustomQuestionsActivity activity = Robolectric.buildActivity(CustomQuestionsActivity.class, edit).setup().get();
        assertEquals("Back To Profile", ((TextView) activity.findViewById(R.id.continue_view)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back).getVisibility());
        // A second item is added through the form before continuing.
        activity.findViewById(R.id.add_view).performClick();
        ((TextView) activity.findViewById(R.id.edittxt_item_name)).setText("Patch");
        ((TextView) activity.findViewById(R.id.Edittxt_item_dose)).setText("5 mg");
        activity.findViewById(R.id.btn_done).performClick();
        // The list is fetched before the continue click. Its first entry is read afterwards as the
        // body that was posted.
        List<Request<?>> requests = TrackingSteps.requests();
        activity.findViewById(R.id.continue_view).performClick();
        TestServer.await(activity::isFinishing);
        // Each child of an item has an id of its own.
        JSONArray pill = new JSONObject(new String(requests.get(0).getBody())).getJSONArray("observations").getJSONObject(0).getJSONArray("children");
        // Both children were seeded with id 301, yet they must be posted with different ids.
        assertTrue(pill.toString(), pill.getJSONObject(0).getInt("id") != pill.getJSONObject(1).getInt("id"));

        // Read back from the store: two observations in all, the seeded Pill with its dose child
        // and the new Patch with its own.
        List<StudyStore.Observation> hormones = app.store.findObservations(app.participant, 1330, null, null, null);
        assertEquals(2, hormones.size());
        assertEquals("Pill", hormones.get(0).getStrValue());
        assertEquals("10 mg", hormones.get(0).children.get(0).getStrValue());
        assertEquals("Patch", hormones.get(1).getStrValue());
        assertEquals("5 mg", hormones.get(1).children.get(0).getStrValue());
    }

    private static String title(CustomQuestionsActivity lists) {
        return ((TextView) lists.findViewById(R.id.question_title_view)).getText().toString();
    }

    @Test
    public void theListScreenTurnedOnItsSideStaysAtItsQuestion() throws Exception {
        // Built straight from the bundled custom_profile_ques.json, with back label Continue and
        // an empty item list, so the screen starts at its first question without the dashboard.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomQuestionsActivity.class)
                .putExtra("survey_json", AppUtils.loadJSONFromAsset(RuntimeEnvironment.getApplication(), "custom_profile_ques.json"))
                .putExtra("back", "Continue").putParcelableArrayListExtra("custom_item_list", new ArrayList<Item>());
        ActivityController<CustomQuestionsActivity> screen = Robolectric.buildActivity(CustomQuestionsActivity.class, intent).setup();
        screen.get().findViewById(R.id.continue_view).performClick();
        // Continue moves on to the Medications question asynchronously.
        TestServer.await(() -> title(screen.get()).equals("Medications"));
        // recreate acts like a configuration change. Afterwards there must be exactly one
        // fragment, still on Medications rather than back at the first question.
        CustomQuestionsActivity lists = screen.recreate().get();
        assertEquals(1, lists.getSupportFragmentManager().getFragments().size());
        assertEquals("Medications", title(lists));
        lists.findViewById(R.id.add_view).performClick();
        ((TextView) lists.findViewById(R.id.edittxt_item_name)).setText("Ibuprofen");
        lists.findViewById(R.id.btn_done).performClick();
        lists.findViewById(R.id.continue_view).performClick();
        TestServer.await(() -> title(lists).equals("Supplements"));
        // The item added after the recreation is saved under survey 1331.
        assertEquals("Ibuprofen", app.store.findObservations(app.participant, 1331, null, null, null).get(0).getStrValue());
    }

    @Test
    public void aDeletedRowLeavesNoStartDayOnTheNextAndASecondQuickTapDeletesNoMore() {
        // Two items: the first has a start day and the second has null. The survey JSON names only
        // the hormone type.
        Intent edit = new Intent().putExtra("survey_json", "{\"questions\":[{\"type\":\"hormone\",\"field\":\"3\"}]}")
                .putParcelableArrayListExtra("custom_item_list", new ArrayList<>(Arrays.asList(
                        new Item("Pill", "10 mg", "03-07-2018", "hormone"), new Item("Patch", "5 mg", null, "hormone"))));
        CustomQuestionsActivity activity = Robolectric.buildActivity(CustomQuestionsActivity.class, edit).setup().get();
        // Idling the main looper lets the RecyclerView lay out its rows before children are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        View delete = list.getChildAt(0).findViewById(R.id.delete_item_btn);
        // The same delete button is tapped twice before the looper runs, and only one row may go.
        delete.performClick();
        delete.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getChildCount());
        assertEquals("Patch", ((TextView) list.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
        // The remaining Patch row must show an empty start day, not the date of the deleted row.
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.item_started_day)).getText().toString());
    }
}
