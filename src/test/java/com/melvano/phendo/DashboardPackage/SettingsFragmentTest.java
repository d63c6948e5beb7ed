/*
 * Robolectric tests for the Settings screen opened by the gear on the Track screens. They cover
 * resetting the help flags, moving questions and moments between the tracked and untracked lists,
 * and setting the daily reminder switch and hour. setUp registers a participant with a fresh email
 * through TestServer, launches the dashboard and passes the welcome, so every test starts signed
 * in on Track. The h1600dp qualifier makes the screen tall enough that the helpers can read every
 * row of a list from its laid-out children after idling the main looper. Server effects are
 * checked on the store's Participant, after the test starts the requested ParticipantUpdateService
 * itself.
 */
package com.melvano.phendo.DashboardPackage;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.melvano.phendo.R;
import com.melvano.phendo.StartupPackage.ParticipantUpdateService;
import com.melvano.phendo.TestServer;
import com.melvano.phendo.Utils.SharedPrefMemory;
import com.shawnlin.numberpicker.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import stubserver.StudyStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings as a registered participant reaches it from the gears of the Track screens: the reset
 * of the help screens, the questions to track and the daily reminder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class SettingsFragmentTest {
    private DashboardActivity dashboard;
    private SharedPrefMemory prefs;
    private String uuid;

    @Before
    public void setUp() throws Exception {
        // System.nanoTime in the email gives each setUp an address of its own.
        uuid = TestServer.registerParticipant(RuntimeEnvironment.getApplication(), "Grace", "grace" + System.nanoTime() + "@example.org");
        dashboard = AppFromStart.launch();
        AppFromStart.happyTracking(dashboard);
        prefs = new SharedPrefMemory(RuntimeEnvironment.getApplication(), 0, false);
    }

    private Fragment tap(int id) {
        // executePendingTransactions runs the fragment change at once, so the fragment now in the
        // frame can be returned.
        dashboard.findViewById(id).performClick();
        dashboard.getFragmentManager().executePendingTransactions();
        return dashboard.getFragmentManager().findFragmentById(R.id.frame_layout);
    }

    /** The labels a list shows, read off its laid-out rows (the screen is tall enough for all). */
    private List<String> rows(int listId, int labelId) {
        // Idling the main looper first lets the list lay out its rows. Rows off screen would be
        // missed, which is why the screen is so tall.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = dashboard.findViewById(listId);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(labelId)).getText().toString());
        }
        return labels;
    }

    private void tapRow(int listId, String label) {
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = dashboard.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.questionText)).getText().toString().equals(label)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        // A label that is not in the list fails the test instead of doing nothing.
        throw new AssertionError(label + " not in the list");
    }

    private String dayStats() {
        return ((TextView) dashboard.findViewById(R.id.dayStats)).getText().toString();
    }

    /** Starts the participant update the screen asked for, as the system starts a service. */
    private void runParticipantUpdate() {
        // Robolectric only records started services, so the helper builds the recorded one and
        // starts it itself.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ParticipantUpdateService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ParticipantUpdateService.class, started).create().startCommand(0, 1);
    }

    private String backLabel() {
        return ((TextView) dashboard.findViewById(R.id.goBackLink)).getText().toString();
    }

    @Test
    public void theGearOpensSettingsWhoseResetBringsTheHelpScreensBack() {
        // The participant closes the help screen of every tab.
        for (int tab : new int[]{R.id.review_icon, R.id.insights_icon, R.id.citizen_icon, R.id.profile_icon, R.id.track_icon}) {
            tap(tab);
            // Tapping close on each tab sets that tab's seen flag. All five flags are checked
            // next.
            tap(R.id.close);
        }
        assertTrue(prefs.isProfileSeen() && prefs.isReviewSeen() && prefs.isTrackSeen() && prefs.isInsightsSeen() && prefs.isCitizenSeen());

        // From the Track tab, the gear opens Settings with the back label Back.
        assertTrue(tap(R.id.track_settings) instanceof SettingsFragment);
        assertEquals("Back", backLabel());
        tap(R.id.reset_settings);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Reset settings", shadowOf(dialog).getTitle().toString());
        // Confirms the reset dialog. Idling then lets its work finish before the flags are read
        // again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.isProfileSeen() || prefs.isReviewSeen() || prefs.isTrackSeen() || prefs.isInsightsSeen() || prefs.isCitizenSeen());
        // Only the five help flags: the participant stays signed in, past the welcome, with the same questions.
        assertEquals(3, (int) prefs.getFlowCheckpoint());
        assertFalse(prefs.getParticipantToken().isEmpty());
        assertTrue(prefs.getIsDashboardLaunched());
        // The set of tracked questions still holds its 15 entries after the reset.
        assertEquals(15, prefs.getQuesAddedToTrkSet().size());

        // Back returns to Track, and the Review tab then shows its help again with its own title.
        assertTrue(tap(R.id.pressed_back) instanceof TrackFragment);
        tap(R.id.review_icon);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.help_page).getVisibility());
        assertEquals("Review", ((TextView) dashboard.findViewById(R.id.page_title)).getText().toString());
    }

    @Test
    public void theGearsOfTrackADayAndTrackAMomentOpenSettingsAndBackReturnsThere() {
        tap(R.id.trackDay);
        assertTrue(tap(R.id.settings) instanceof SettingsFragment);
        // The back label names the screen the gear was opened from, and back returns to that
        // screen.
        assertEquals("Track This Day", backLabel());
        assertTrue(tap(R.id.pressed_back) instanceof TrackDayFragment);

        tap(R.id.pressed_back);
        tap(R.id.trackMoment);
        assertTrue(tap(R.id.settings) instanceof SettingsFragment);
        assertEquals("Track This Moment", backLabel());
        assertTrue(tap(R.id.pressed_back) instanceof TrackMomentFragment);
    }

    @Test
    public void aQuestionTappedInTheListsMovesAcrossAndTheTrackScreensFollow() throws Exception {
        // Before any change, the Track screen reports 0 of 10 tracked questions.
        TestServer.await(() -> dayStats().equals("0/10 tracked questions"));
        tap(R.id.track_settings);
        assertTrue(tap(R.id.questions_track) instanceof QuestionsFragment);

        // Nine day questions start out tracked and Sex is the only untracked one. A tap moves it
        // across to the tracked list.
        assertEquals(Arrays.asList("Self-management", "Food", "Exercise", "Hormones", "Period", "Daily journal",
                "Hard activities", "Supplements", "What did you experience?"), rows(R.id.trackedQuestionsList, R.id.questionText));
        assertEquals(Arrays.asList("Sex"), rows(R.id.nonTrackedQuestionsList, R.id.questionText));
        tapRow(R.id.nonTrackedQuestionsList, "Sex");
        assertTrue(rows(R.id.trackedQuestionsList, R.id.questionText).contains("Sex"));
        assertEquals(Arrays.asList(), rows(R.id.nonTrackedQuestionsList, R.id.questionText));

        dashboard.findViewById(R.id.buttonTrackMoment).performClick();
        dashboard.getFragmentManager().executePendingTransactions();
        // The moment list as it stands before any change. Tapping Mood moves it to the untracked
        // list.
        assertEquals(Arrays.asList("GI and urine", "Experiencing something", "Mood", "Bleeding", "Medication"),
                rows(R.id.trackedMomentsList, R.id.questionText));
        tapRow(R.id.trackedMomentsList, "Mood");
        assertEquals(Arrays.asList("Mood"), rows(R.id.nonTrackedMomentsList, R.id.questionText));

        tap(R.id.pressed_back);
        // The lists leave with their screen.
        assertNull(dashboard.getFragmentManager().findFragmentById(R.id.track_questions_container));
        assertTrue(tap(R.id.pressed_back) instanceof TrackFragment);
        // Tracking Sex raises the count from 10 to 11 questions.
        TestServer.await(() -> dayStats().equals("0/11 tracked questions"));

        tap(R.id.trackDay);
        assertTrue(rows(R.id.trackedQuestions, R.id.questionText2).contains("Sex"));
        tap(R.id.pressed_back);
        tap(R.id.trackMoment);
        // The moment screen follows the change: Mood is gone and the list starts with Pain now.
        assertEquals(Arrays.asList("Pain now", "GI and urine", "Experiencing something", "Bleeding", "Medication"),
                rows(R.id.trackedMomentList, R.id.questionText2));
    }

    @Test
    public void theFirstVisitOfTheMomentListTracksEveryMomentSurveyButOnlyOnce() {
        // Survey 1 is not in the tracked set before the moment list is first opened.
        assertFalse(prefs.getQuesAddedToTrkSet().contains("1"));
        tap(R.id.track_settings);
        tap(R.id.questions_track);
        dashboard.findViewById(R.id.buttonTrackMoment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first opening adds the moment survey ids 1, 14, 2, 3, 4 and 19 to the tracked set.
        assertTrue(prefs.getQuesAddedToTrkSet().containsAll(Arrays.asList("1", "14", "2", "3", "4", "19")));

        tapRow(R.id.trackedMomentsList, "Bleeding");
        dashboard.findViewById(R.id.buttonTrackDay).performClick();
        dashboard.findViewById(R.id.buttonTrackMoment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reopening the list after untracking Bleeding must not add it back, since only the first
        // visit adds the moments.
        assertEquals(Arrays.asList("Bleeding"), rows(R.id.nonTrackedMomentsList, R.id.questionText));
    }

    @Test
    public void theDailyReminderSwitchAndHourReachTheServerAndTheHourShowsWhenReopened() throws Exception {
        // Clears the services started during setUp, so runParticipantUpdate picks up the one this
        // test causes.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // The await conditions below read fields of this Participant object, fetched from the
        // store once.
        StudyStore.Participant participant = TestServer.get().getStore().findParticipantByUuid(uuid);
        tap(R.id.track_settings);
        tap(R.id.notifications);
        Switch reminder = dashboard.findViewById(R.id.switch_btn);
        EditText time = dashboard.findViewById(R.id.set_time);
        assertTrue(reminder.isChecked());
        // By default the reminder is on at 7 PM, which the 24-hour picker shows as 19.
        assertEquals("7 PM", time.getText().toString());

        time.performClick();
        NumberPicker picker = dashboard.findViewById(R.id.timePicker);
        assertEquals(19, picker.getValue());
        // The dialog's own button panel stays gone. The picker is closed through its done and
        // cancel views.
        assertEquals(View.GONE, dashboard.findViewById(R.id.buttonPanel).getVisibility());
        picker.setValue(8);
        dashboard.findViewById(R.id.done).performClick();
        runParticipantUpdate();
        Calendar eight = Calendar.getInstance();
        eight.set(Calendar.HOUR_OF_DAY, 8);
        eight.set(Calendar.MINUTE, 0);
        eight.set(Calendar.SECOND, 0);
        // The expected time is today at 08:00:00 local, formatted with the numeric zone offset,
        // such as T08:00:00+0530.
        String today8 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(eight.getTime());
        TestServer.await(() -> today8.equals(participant.surveyNotificationTime));
        assertEquals(1, participant.enableNotifications);
        assertEquals("8 AM", time.getText().toString());
        // Opened again, the picker stands at the chosen hour, and cancelling keeps it.
        time.performClick();
        assertEquals(8, picker.getValue());
        dashboard.findViewById(R.id.cancel).performClick();

        // Switching the reminder off sends enableNotifications 0 to the server and disables the
        // time field.
        reminder.performClick();
        runParticipantUpdate();
        TestServer.await(() -> participant.enableNotifications == 0);
        assertFalse(time.isEnabled());

        tap(R.id.pressed_back);
        tap(R.id.notifications);
        // Reopened, the screen shows the switch off and the hour still at 8 AM.
        assertFalse(((Switch) dashboard.findViewById(R.id.switch_btn)).isChecked());
        assertEquals("8 AM", ((EditText) dashboard.findViewById(R.id.set_time)).getText().toString());
    }
}
