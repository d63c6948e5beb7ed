/*
 * Robolectric tests drive the dashboard's Track day screen through TrackingSteps against a
 * TestServer, whose StudyStore holds whatever the app posts. Most tests start a named participant
 * and open the day list with trackDay. They then answer through inline radios, forms or the
 * journal and image activities, and check three things: the stored observations, the " +" suffix a
 * row gains once answered, and the answer prefilled when a question reopens. One test binds three
 * adapters directly. The offline test switches TrackingSteps.offline inside try/finally so later
 * steps reach the server again, and it reads trackDayCache.txt as JSON before and after
 * reconnecting.
 */
package com.melvano.phendo.DashboardPackage;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvano.phendo.ModelsAndAdapters.QuestionItem;
import com.melvano.phendo.ModelsAndAdapters.TrackDayAdapter;
import com.melvano.phendo.ModelsAndAdapters.TrackedMomentAdapter;
import com.melvano.phendo.ModelsAndAdapters.TrackedQuestionsAdapter;
import com.melvano.phendo.R;
import com.melvano.phendo.TestServer;
import com.teltevia.android.researchdroid.FormRunner;
import com.melvano.phendo.Utils.SharedPrefMemory;
import com.teltevia.android.researchdroid.Forms.widget.CheckBox;
import com.teltevia.android.researchdroid.Forms.widget.RadioButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.StudyStore;

import static com.melvano.phendo.DashboardPackage.TrackingSteps.form;
import static com.melvano.phendo.DashboardPackage.TrackingSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Track a day: the day questions, their forms and posts, ticks and prefills, the day arrows, the
 * journal, the image checkbox and posts made offline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class TrackDayFragmentTest {

    /** Track tab, then Track day: the day's question list once the day's answers are in. */
    private static RecyclerView trackDay(TrackingSteps app) throws Exception {
        // The list fills asynchronously, so callers get it only once all ten day rows exist;
        // returning earlier would let a lookup by title miss its row.
        app.tap(R.id.trackDay);
        RecyclerView list = app.dashboard.findViewById(R.id.trackedQuestions);
        TestServer.await(() -> rows(list).size() == 10);
        return list;
    }

    /**
     * The position is a child index of the laid-out grid, not an adapter position; idling
     * afterwards applies the click's effects, such as the Done label, before the caller asserts.
     */
    private static void tap(RecyclerView tiles, int position) {
        tiles.getChildAt(position).performClick();
        FormRunner.idle();
    }

    @Test
    public void aDayAnswerIsPostedTickedAndPrefilledAndTheArrowsGoBackButNotPastToday() throws Exception {
        TrackingSteps app = TrackingSteps.start("Dana");
        RecyclerView list = trackDay(app);
        View nextDay = app.dashboard.findViewById(R.id.next_day);
        // On today the next-day arrow is hidden, so the day can never be moved past today.
        assertEquals("Today", app.text(R.id.display_current_date));
        assertEquals(View.INVISIBLE, nextDay.getVisibility());
        assertEquals(Arrays.asList("How was your day?", "Self-management", "Food", "Exercise", "Hormones", "Period",
                "Daily journal", "Hard activities", "Supplements", "What did you experience?"), rows(list));

        // An inline radio answer posts at once: option 0 is stored under survey 5 as question 9,
        // its value wrapped in ";;" separators.
        app.answerRadio(list, "How was your day?", 0);
        StudyStore.Observation good = app.observations(5, 1).get(0);
        assertEquals(9, good.getQuestionSurvey());
        assertEquals(";;good;;", good.getStrValue());
        TestServer.await(() -> rows(list).get(0).equals("How was your day? +"));

        // Reopening the question prefills the posted answer, so option 0 is already checked.
        IntentForResult started = app.open(list, "How was your day?");
        FormRunner form = form(started);
        assertTrue(form.one(RadioButton.class, 0).isChecked());
        // Submitting option 2 adds a second observation holding ";;bad;;" rather than replacing
        // the first, which is why two answers are expected afterwards.
        form.one(RadioButton.class, 2).performClick();
        form.click(R.id.form_submit);
        app.finish(started, form.activity);
        assertEquals(";;bad;;", app.observations(5, 2).get(1).getStrValue());
        // The newest of the day's answers opens the form.
        TestServer.idleFor(300);
        form = form(app.open(list, "How was your day?"));
        assertTrue(form.one(RadioButton.class, 2).isChecked());

        // The previous-day arrow labels the date in "E, MMM d" form in the default locale instead
        // of "Today" and shows the next-day arrow. Yesterday has no answer, so the first row loses
        // its " +"; going forward restores both.
        app.tap(R.id.previous_day);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(new SimpleDateFormat("E, MMM d", Locale.getDefault()).format(yesterday.getTime()), app.text(R.id.display_current_date));
        assertEquals(View.VISIBLE, nextDay.getVisibility());
        TestServer.await(() -> rows(list).get(0).equals("How was your day?"));
        app.tap(R.id.next_day);
        assertEquals("Today", app.text(R.id.display_current_date));
        assertEquals(View.INVISIBLE, nextDay.getVisibility());
        TestServer.await(() -> rows(list).get(0).equals("How was your day? +"));
    }

    @Test
    public void foodOffersTheParticipantsOwnListsAndAHalfAnsweredPairIsPostedAlone() throws Exception {
        TrackingSteps app = TrackingSteps.start("Ray");
        // The participant's own food lists must be in shared preferences before the form opens,
        // because its checkbox options come from them: Cheese is the second entry of the worsen
        // list and Tea the second of the improve list.
        SharedPrefMemory prefs = new SharedPrefMemory(app.dashboard, Context.MODE_PRIVATE, true);
        prefs.setFoodWorsenCache("[\";;Rice;;Cheese;;\"]");
        prefs.setFoodImproveCache("[\";;Milk;;Tea;;\"]");
        prefs.commit();
        RecyclerView list = trackDay(app);
        IntentForResult started = app.open(list, "Food");
        FormRunner form = form(started);
        assertEquals("Cheese", form.one(CheckBox.class, 1).getText().toString());
        form.one(CheckBox.class, 1).performClick();
        // Pages in order: pick Cheese, rate it with option 2, pick Tea, then leave Tea's rating
        // page unanswered.
        form.next();
        form.one(RadioButton.class, 2).performClick();
        form.next();
        assertEquals("Tea", form.one(CheckBox.class, 1).getText().toString());
        form.one(CheckBox.class, 1).performClick();
        form.next();
        form.click(R.id.form_submit);
        app.finish(started, form.activity);

        // Keying by question makes the checks independent of the order in which the two
        // observations come back.
        Map<Integer, StudyStore.Observation> posted = new HashMap<>();
        for (StudyStore.Observation o : app.observations(7, 2)) {
            posted.put(o.getQuestionSurvey(), o);
        }
        // Cheese posts as question 34 with its rating as child question 37; Tea, whose rating was
        // skipped, posts as question 12 with no child.
        assertEquals(";;Cheese;;", posted.get(34).getStrValue());
        assertEquals(37, posted.get(34).children.get(0).getQuestionSurvey());
        assertEquals(";;severe;;", posted.get(34).children.get(0).getStrValue());
        assertEquals(";;Tea;;", posted.get(12).getStrValue());
        assertTrue(posted.get(12).children.isEmpty());
    }

    @Test
    public void theJournalNeedsTextAndPostsItAsTypedAsQuestion27() throws Exception {
        TrackingSteps app = TrackingSteps.start("Jo");
        RecyclerView list = trackDay(app);
        IntentForResult started = app.open(list, "Daily journal");
        DailyJournalActivity journal = TrackingSteps.screen(DailyJournalActivity.class, started);
        // Done on an empty entry shows the required-field error and keeps the activity open.
        journal.findViewById(R.id.btn_done).performClick();
        TextView error = journal.findViewById(R.id.errorView);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("This Field Is Required", error.getError().toString());
        assertFalse(journal.isFinishing());

        ((EditText) journal.findViewById(R.id.dailyJournalText)).setText("Tired after work ");
        // The text is stored exactly as typed, trailing space included, under survey 15 as
        // question 27.
        journal.findViewById(R.id.btn_done).performClick();
        app.finish(started, journal);
        StudyStore.Observation entry = app.observations(15, 1).get(0);
        assertEquals(27, entry.getQuestionSurvey());
        assertEquals("Tired after work ", entry.getStrValue());
        TestServer.await(() -> rows(list).contains("Daily journal +"));
        // Reopening passes the saved entry to the journal as its "value" extra.
        assertEquals("Tired after work ", app.open(list, "Daily journal").intent.getStringExtra("value"));
    }

    @Test
    public void imageTilesToggleTheButtonCountsThemAndTheChoiceIsPostedAsQuestion600() throws Exception {
        TrackingSteps app = TrackingSteps.start("Kim");
        RecyclerView list = trackDay(app);
        IntentForResult started = app.open(list, "What did you experience?");
        ImageCheckboxActivity images = TrackingSteps.screen(ImageCheckboxActivity.class, started);
        // Idling lets the grid lay out its tiles before they are read by child index.
        FormRunner.idle();
        RecyclerView tiles = images.findViewById(R.id.image_recycler_view);
        Button done = images.findViewById(R.id.imageDoneBtn);
        // With no tile chosen, the button reads "Nothing To Report"; the label is trimmed before
        // comparing.
        assertEquals("Nothing To Report", done.getText().toString().trim());
        assertNotNull(((ImageView) tiles.getChildAt(0).findViewById(R.id.grid_item_image)).getDrawable());
        // Each tap toggles one tile and the button counts the chosen ones: tile 0 gives 1, tile 1
        // gives 2, tile 0 again gives 1. Only tile 1 is left, and it posts as ";;nausea;;".
        tap(tiles, 0);
        assertEquals("Done(1)", done.getText().toString());
        tap(tiles, 1);
        assertEquals("Done(2)", done.getText().toString());
        tap(tiles, 0);
        assertEquals("Done(1)", done.getText().toString());
        done.performClick();
        app.finish(started, images);
        StudyStore.Observation chosen = app.observations(24, 1).get(0);
        assertEquals(600, chosen.getQuestionSurvey());
        assertEquals(";;nausea;;", chosen.getStrValue());
        TestServer.await(() -> rows(list).contains("What did you experience? +"));

        started = app.open(list, "What did you experience?");
        images = TrackingSteps.screen(ImageCheckboxActivity.class, started);
        FormRunner.idle();
        tiles = images.findViewById(R.id.image_recycler_view);
        done = images.findViewById(R.id.imageDoneBtn);
        // The reopened grid prefills tile 1, so the count starts at 1. Clearing it returns the
        // label to "Nothing To Report", and Done then posts ";;none;;" as a second observation.
        assertEquals("Done(1)", done.getText().toString());
        tap(tiles, 1);
        assertEquals("Nothing To Report", done.getText().toString().trim());
        done.performClick();
        app.finish(started, images);
        assertEquals(";;none;;", app.observations(24, 2).get(1).getStrValue());
    }

    @Test
    public void aQuestionWithoutATrackedFlagIsListedWithoutATick() {
        // A question missing from the tracked map gets a null flag (QuestionItem.getTrackedQuestions).
        List<QuestionItem> questions = Collections.singletonList(new QuestionItem(99, "New question", "day", null));
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        // Each adapter binds one row for the question whose flag is null. A row layout may have no
        // tick view, so a missing view passes as well as an invisible one.
        for (RecyclerView.Adapter adapter : new RecyclerView.Adapter[]{new TrackDayAdapter(context, questions, null),
                new TrackedMomentAdapter(context, questions, null), new TrackedQuestionsAdapter(context, questions, null)}) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(parent, 0);
            adapter.bindViewHolder(row, 0);
            View tick = row.itemView.findViewById(R.id.tickImage);
            assertTrue(tick == null || tick.getVisibility() == View.INVISIBLE);
        }
    }

    @Test
    public void offlineAnAnswerIsKeptWithAnAlertAndSentWhenTheScreenOpensOnline() throws Exception {
        TrackingSteps app = TrackingSteps.start("Lee");
        RecyclerView list = trackDay(app);
        // Offline stays switched on only inside the try; the finally block turns it off even when
        // an assertion fails.
        TrackingSteps.offline(true);
        try {
            // While offline, the answer is written to trackDayCache.txt instead of reaching the
            // server.
            app.answerRadio(list, "How was your day?", 1);
            TestServer.await(() -> TrackingSteps.cache("trackDayCache.txt") != null);
            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(alert.isShowing());
            assertEquals(app.dashboard.getString(R.string.offline_alert), ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            // The negative button is the choice that later keeps the alert from showing; the last
            // block relies on it.
            FormRunner.dialogButton(DialogInterface.BUTTON_NEGATIVE);
            IntentForResult started = app.open(list, "Daily journal");
            DailyJournalActivity journal = TrackingSteps.screen(DailyJournalActivity.class, started);
            ((EditText) journal.findViewById(R.id.dailyJournalText)).setText("Stayed in");
            journal.findViewById(R.id.btn_done).performClick();
            app.finish(started, journal);
            // The cache is a JSON object with one entry per pending answer, here the day question
            // and the journal.
            TestServer.await(() -> new JSONObject(TrackingSteps.cache("trackDayCache.txt")).length() == 2);
            // Opened while still offline, the screen keeps the cache for later.
            app.tap(R.id.pressed_back);
            list = trackDay(app);
            assertEquals(2, new JSONObject(TrackingSteps.cache("trackDayCache.txt")).length());
        } finally {
            TrackingSteps.offline(false);
        }
        JSONObject cached = new JSONObject(TrackingSteps.cache("trackDayCache.txt"));
        // The survey 5 entry may be either of the two names. Its value is the post body, whose
        // first observation holds radio option 1, ";;okay;;".
        String key = cached.names().getString(0).startsWith("5__") ? cached.names().getString(0) : cached.names().getString(1);
        assertTrue(key, key.startsWith("5__2005__"));
        assertEquals(";;okay;;", new JSONObject(cached.getString(key)).getJSONArray("observations").getJSONObject(0).getString("str_value"));
        // Nothing from survey 5 has reached the server yet.
        assertEquals(0, TestServer.get().getStore().findObservations(app.participant, 5, null, null, null).size());

        // Each cached answer reaches the server once and leaves the cache, however often the
        // screen opens.
        for (int open = 0; open < 2; open++) {
            // Reopening twice online must not post twice: each survey ends with exactly one
            // observation and the cache is emptied to "{}".
            app.tap(R.id.pressed_back);
            list = trackDay(app);
            TestServer.idleFor(1000);
        }
        assertEquals(";;okay;;", app.observations(5, 1).get(0).getStrValue());
        assertEquals("Stayed in", app.observations(15, 1).get(0).getStrValue());
        assertEquals("{}", TrackingSteps.cache("trackDayCache.txt"));
        // The lambda needs an effectively final reference to the list.
        RecyclerView day = list;
        TestServer.await(() -> rows(day).get(0).equals("How was your day? +"));

        // Day queries that fail keep nothing; after "Don't show again" an offline answer is kept
        // without the alert.
        TrackingSteps.offline(true);
        try {
            // Moving between days while offline fails the day queries, and the cache stays "{}".
            app.tap(R.id.previous_day);
            app.tap(R.id.next_day);
            TestServer.idleFor(1000);
            assertEquals("{}", TrackingSteps.cache("trackDayCache.txt"));
            app.answerRadio(list, "How was your day?", 2);
            TestServer.await(() -> TrackingSteps.cache("trackDayCache.txt").contains("bad"));
            // Only the first alert was ever shown, so this second offline answer is cached without
            // a dialog.
            assertEquals(1, ShadowDialog.getShownDialogs().size());
        } finally {
            TrackingSteps.offline(false);
        }
    }
}
