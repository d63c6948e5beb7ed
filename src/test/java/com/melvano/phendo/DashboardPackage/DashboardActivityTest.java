package com.melvano.phendo.DashboardPackage;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.widget.TextView;

import com.melvano.phendo.ModelsAndAdapters.Item;
import com.melvano.phendo.ModelsAndAdapters.MedicationItem;
import com.melvano.phendo.R;
import com.melvano.phendo.TestServer;
import com.melvano.phendo.Utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each tab of the dashboard, the screens behind them and the activities they start open.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    private DashboardActivity dashboard;

    @Before
    public void setUp() {
        TestServer.get();
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    private Fragment tap(int id) {
        dashboard.findViewById(id).performClick();
        dashboard.getFragmentManager().executePendingTransactions();
        return dashboard.getFragmentManager().findFragmentById(R.id.frame_layout);
    }

    private String helpTitle() {
        return ((TextView) dashboard.findViewById(R.id.page_title)).getText().toString();
    }

    @Test
    public void everyTabOpensWithItsHelp() {
        assertTrue(tap(R.id.review_icon) instanceof ReviewCalendar);
        assertEquals("Review", helpTitle());
        assertTrue(tap(R.id.insights_icon) instanceof InsightsFragment);
        assertEquals("Insights", helpTitle());
        assertTrue(tap(R.id.citizen_icon) instanceof CitizenFragment);
        assertEquals("Citizen science", helpTitle());
        assertTrue(tap(R.id.profile_icon) instanceof ProfileFragment);
        assertEquals("Profile", helpTitle());
        assertTrue(tap(R.id.track_icon) instanceof TrackFragment);
        assertEquals("Track", helpTitle());
    }

    @Test
    public void theScreensBehindTheTabsOpen() {
        assertTrue(tap(R.id.trackDay) instanceof TrackDayFragment);
        dashboard.getFragmentManager().popBackStackImmediate();
        assertTrue(tap(R.id.trackMoment) instanceof TrackMomentFragment);
        dashboard.getFragmentManager().popBackStackImmediate();
        assertTrue(tap(R.id.track_settings) instanceof SettingsFragment);
        assertTrue(tap(R.id.notifications) instanceof NotificationsFragment);
        dashboard.getFragmentManager().popBackStackImmediate();
        assertTrue(tap(R.id.questions_track) instanceof QuestionsFragment);

        tap(R.id.profile_icon);
        assertTrue(tap(R.id.medical_history_link) instanceof MedicalHistoryFragment);
    }

    @Test
    public void theActivitiesStartedFromTheScreensOpen() {
        ArrayList<Item> items = new ArrayList<>();
        Activity custom = Robolectric.buildActivity(CustomQuestionsActivity.class, new Intent()
                .putExtra("survey_json", AppUtils.loadJSONFromAsset(RuntimeEnvironment.getApplication(), "custom_profile_ques.json"))
                .putExtra("back", "Continue")
                .putParcelableArrayListExtra("custom_item_list", items)).setup().get();
        assertEquals("Hormones", ((TextView) custom.findViewById(R.id.question_title_view)).getText().toString());

        Activity journal = Robolectric.buildActivity(DailyJournalActivity.class, new Intent().putExtra("value", "A good day")).setup().get();
        assertEquals("A good day", ((TextView) journal.findViewById(R.id.dailyJournalText)).getText().toString());

        ArrayList<MedicationItem> medication = new ArrayList<>();
        medication.add(new MedicationItem("Ibuprofen", 1));
        Robolectric.buildActivity(MedicationQuestionActivity.class, new Intent().putParcelableArrayListExtra("medication_item_list", medication)).setup();

        Activity images = Robolectric.buildActivity(ImageCheckboxActivity.class, new Intent().putExtra("value", "")).setup().get();
        assertEquals("What did you experience today?", ((TextView) images.findViewById(R.id.questionLabelView)).getText().toString());
    }
}
