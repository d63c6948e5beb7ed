/*
 * Robolectric tests drive the Track moment screen through TrackingSteps and a TestServer.
 * trackMoment opens the moment list and waits for its rows; pick types entries into the date-time
 * picker's wheels. The tests check that each post carries the picked minute, that ticks and
 * prefills follow the picker, and how the day screen draws moments. The medication test also
 * covers the dose activity and the trackMomentCache.txt JSON kept while offline. doses and press
 * idle the looper after reading or clicking, so every assertion sees the list as rebound.
 */
package com.melvano.phendo.DashboardPackage;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.google.gson.JsonParser;
import com.melvano.phendo.ModelsAndAdapters.MedicationItem;
import com.melvano.phendo.R;
import com.melvano.phendo.TestServer;
import com.melvano.phendo.Utils.AppUtils;
import com.melvano.phendo.Utils.SharedPrefMemory;
import com.teltevia.android.researchdroid.FormRunner;
import com.teltevia.android.researchdroid.Forms.widget.CheckBox;
import com.teltevia.android.researchdroid.Forms.widget.RadioButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import stubserver.StudyStore;

import static com.melvano.phendo.DashboardPackage.TrackingSteps.form;
import static com.melvano.phendo.DashboardPackage.TrackingSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Track a moment: the time picker, the moment forms and their posts at the picked minute, ticks and
 * prefills, the moment strip of the day screen, medication doses and posts made offline.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class TrackMomentFragmentTest {

    /** Track tab, then Track moment: the moment question list once the minute's answers are in. */
    private static RecyclerView trackMoment(TrackingSteps app) throws Exception {
        // Six moment rows show when every moment question is tracked.
        return trackMoment(app, 6);
    }

    /**
     * The row count is a parameter because untracking a question shortens the list, as in the
     * medication test.
     */
    private static RecyclerView trackMoment(TrackingSteps app, int questions) throws Exception {
        app.tap(R.id.trackMoment);
        RecyclerView list = app.dashboard.findViewById(R.id.trackedMomentList);
        TestServer.await(() -> rows(list).size() == questions);
        return list;
    }

    private static SingleDateAndTimePicker picker(TrackingSteps app) {
        return app.dashboard.findViewById(R.id.date_time_picker);
    }

    /**
     * Types the number of an entry into one of the picker's wheels (0 day, 1 hour, 2 minute, 3
     * AM/PM) and leaves it, which turns the wheel there.
     */
    private static void pick(TrackingSteps app, int wheelIndex, int entry) {
        NumberPicker wheel = (NumberPicker) picker(app).getChildAt(wheelIndex);
        // The wheel's text field sits among its children. Calling its focus listener with hasFocus
        // false commits the typed entry as if the user had left the field.
        for (int i = 0; i < wheel.getChildCount(); i++) {
            if (wheel.getChildAt(i) instanceof EditText) {
                EditText input = (EditText) wheel.getChildAt(i);
                input.setText(String.valueOf(entry));
                input.getOnFocusChangeListener().onFocusChange(input, false);
            }
        }
        // Idling lets the picker's change and the list refresh that follows it run.
        FormRunner.idle();
    }

    @Test
    public void aMomentIsPostedAtThePickedMinuteTickedPrefilledAndDrawnOnTheDayScreen() throws Exception {
        TrackingSteps app = TrackingSteps.start("Mia");
        RecyclerView list = trackMoment(app);
        assertEquals(Arrays.asList("Pain now", "GI and urine", "Experiencing something", "Mood", "Bleeding", "Medication"), rows(list));
        // The minute is read before answering, because the post's entry date must equal it
        // exactly.
        Date minute = picker(app).getDate();

        IntentForResult started = app.open(list, "Pain now");
        FormRunner form = form(started);
        // One radio, two checkboxes, then one checkbox: the stored answer is the parent
        // ";;moderate;;" with two children in page order.
        form.one(RadioButton.class, 1).performClick();
        form.next();
        form.one(CheckBox.class, 0).performClick();
        form.one(CheckBox.class, 1).performClick();
        form.next();
        form.one(CheckBox.class, 0).performClick();
        form.click(R.id.form_submit);
        app.finish(started, form.activity);
        StudyStore.Observation pain = app.observations(1, 1).get(0);
        assertEquals(minute.getTime(), pain.entryDate.toEpochMilli());
        assertEquals(1, pain.getQuestionSurvey());
        assertEquals(";;moderate;;", pain.getStrValue());
        assertEquals(";;pelvis;;back;;", pain.children.get(0).getStrValue());
        assertEquals(";;cramping;;", pain.children.get(1).getStrValue());
        TestServer.await(() -> rows(list).get(0).equals("Pain now +"));
        assertTrue(form(app.open(list, "Pain now")).one(RadioButton.class, 1).isChecked());

        // The day screen draws the moment: its clock, then one icon per answer, then a divider.
        app.tap(R.id.pressed_back);
        app.tap(R.id.trackDay);
        // Six children in the strip: the first five carry drawables and are checked; the last is
        // not.
        TestServer.await(() -> ((ViewGroup) app.dashboard.findViewById(R.id.momentsScrollView)).getChildCount() == 1);
        ViewGroup strip = (ViewGroup) ((ViewGroup) app.dashboard.findViewById(R.id.momentsScrollView)).getChildAt(0);
        assertEquals(6, strip.getChildCount());
        for (int i = 0; i < 5; i++) {
            assertNotNull("icon " + i, ((ImageView) strip.getChildAt(i)).getDrawable());
        }
        assertEquals("1 Tracked moments", app.text(R.id.trackedMomentsLabel));
    }

    @Test
    public void thePickerReachesFifteenDaysBackButNotPastNowAndTicksFollowThePickedMinute() throws Exception {
        TrackingSteps app = TrackingSteps.start("Noa");
        RecyclerView list = trackMoment(app);
        // The day wheel has 16 entries, so it reaches fifteen days back.
        NumberPicker days = (NumberPicker) picker(app).getChildAt(0);
        assertEquals(16, days.getDisplayedValues().length);

        // Entry 0 is the earliest day. The picked time must lie more than 14 days back and at most
        // 15 days and a minute back.
        pick(app, 0, 0);
        long now = System.currentTimeMillis();
        long back = now - picker(app).getDate().getTime();
        assertTrue(back + " ms back", back > 14L * 24 * 3600 * 1000 && back <= 15L * 24 * 3600 * 1000 + 60000);
        // An empty Mood answer of the minute, as the app posts one, holds up no later survey.
        TestServer.get().getStore().addObservations(app.participant, 3, JsonParser.parseString("{\"observations\":[{\"question_survey\":7,"
                + "\"str_value\":\"\",\"children\":[]}],\"entry_date\":\"" + AppUtils.convertTimezone(picker(app).getDate(), TimeZone.getTimeZone("UTC")) + "\"}").getAsJsonObject());
        app.answerRadio(list, "Bleeding", 2);
        StudyStore.Observation heavy = app.observations(4, 1).get(0);
        // The entry date is the picked time cut to whole minutes: 125,999 ms becomes 125,999 /
        // 60000 * 60000 = 120,000.
        assertEquals(picker(app).getDate().getTime() / 60000 * 60000, heavy.entryDate.toEpochMilli());
        TestServer.await(() -> rows(list).get(4).equals("Bleeding +"));

        // Entry 15 is the other end of the day wheel, where this minute holds no answer, so the
        // tick goes. Entry 0 brings the tick back and prefills option 2.
        pick(app, 0, 15);
        TestServer.await(() -> rows(list).get(4).equals("Bleeding"));
        pick(app, 0, 0);
        TestServer.await(() -> rows(list).get(4).equals("Bleeding +"));
        assertTrue(form(app.open(list, "Bleeding")).one(RadioButton.class, 2).isChecked());

        // Day entry 15, hour entry 11 and the second AM/PM entry must not produce a time after
        // now.
        pick(app, 0, 15);
        pick(app, 1, 11);
        pick(app, 3, 1);
        assertTrue(picker(app).getDate().getTime() <= System.currentTimeMillis());
    }

    @Test
    public void dosesOfTheParticipantsMedicinesArePostedAndOfflineTheCachedListIsUsedAndTheDoseSentLater() throws Exception {
        TrackingSteps app = TrackingSteps.start("Ola");
        // The participant's medicines, as the profile lists left them on the server and the phone.
        TestServer.get().getStore().addObservations(app.participant, 1331, JsonParser.parseString(
                "{\"observations\":[{\"question_survey\":244,\"str_value\":\"Ibuprofen\",\"children\":[]},"
                        + "{\"question_survey\":244,\"str_value\":\"Naproxen\",\"children\":[]}]}").getAsJsonObject());
        // The phone's cached medicine list matches the one on the server.
        SharedPrefMemory prefs = new SharedPrefMemory(app.dashboard, Context.MODE_PRIVATE, true);
        prefs.setMedicationCache("[\"Ibuprofen\",\"Naproxen\"]");
        prefs.commit();
        // "Experiencing something" untracked: the minute's answers hold no group of its survey.
        Set<String> tracked = prefs.getQuesAddedToTrkSet();
        // Removing "2" from the tracked set leaves five rows, so Medication becomes row index 4.
        tracked.remove("2");
        prefs.setQuesAddedToTrkSet(tracked);
        RecyclerView list = trackMoment(app, 5);

        IntentForResult started = app.open(list, "Medication");
        MedicationQuestionActivity medication = TrackingSteps.screen(MedicationQuestionActivity.class, started);
        RecyclerView medicines = medication.findViewById(R.id.medication_recyclerview);
        assertEquals(Arrays.asList("Ibuprofen 0", "Naproxen 0"), doses(medicines));
        // Two increments on row 0 and an increment then a decrement on row 1 give doses of 2 and
        // 0.
        press(medicines, 0, R.id.increment_btn);
        press(medicines, 0, R.id.increment_btn);
        press(medicines, 1, R.id.increment_btn);
        press(medicines, 1, R.id.decrement_btn);
        assertEquals(Arrays.asList("Ibuprofen 2", "Naproxen 0"), doses(medicines));
        medication.findViewById(R.id.btn_done).performClick();
        app.finish(started, medication);
        StudyStore.Observation taken = app.observations(19, 1).get(0);
        assertEquals(401, taken.getQuestionSurvey());
        // Each medicine posts as "name---count" with ";;" separators under survey 19, question
        // 401. Zero doses are included.
        assertEquals(";;Ibuprofen---2;;Naproxen---0;;", taken.getStrValue());
        TestServer.await(() -> rows(list).get(4).equals("Medication +"));
        started = app.open(list, "Medication");
        // Reopening online prefills the posted counts.
        assertEquals(Arrays.asList("Ibuprofen 2", "Naproxen 0"), doses((RecyclerView) TrackingSteps
                .screen(MedicationQuestionActivity.class, started).findViewById(R.id.medication_recyclerview)));

        TrackingSteps.offline(true);
        try {
            // Offline, the list comes from the cached medicines and starts at zero with no
            // prefill. The single Naproxen dose and a Bleeding answer become two cache entries.
            started = app.open(list, "Medication");
            medication = TrackingSteps.screen(MedicationQuestionActivity.class, started);
            medicines = medication.findViewById(R.id.medication_recyclerview);
            assertEquals(Arrays.asList("Ibuprofen 0", "Naproxen 0"), doses(medicines));
            press(medicines, 1, R.id.increment_btn);
            medication.findViewById(R.id.btn_done).performClick();
            app.finish(started, medication);
            app.answerRadio(list, "Bleeding", 1);
            TestServer.await(() -> new JSONObject(TrackingSteps.cache("trackMomentCache.txt")).length() == 2);
            // Opened while still offline, the screen keeps the cache for later.
            app.tap(R.id.pressed_back);
            trackMoment(app, 5);
        } finally {
            TrackingSteps.offline(false);
        }
        JSONObject cached = new JSONObject(TrackingSteps.cache("trackMomentCache.txt"));
        assertEquals(2, cached.length());
        String keys = cached.names().toString();
        // Each cache key begins with its survey id, here 19 and 4.
        assertTrue(keys, keys.contains("\"19__2005__") && keys.contains("\"4__2005__"));

        // Each cached answer reaches the server once and leaves the cache, however often the
        // screen opens.
        for (int open = 0; open < 2; open++) {
            // Reopening twice online sends each cached answer exactly once and empties the cache.
            app.tap(R.id.pressed_back);
            trackMoment(app, 5);
            TestServer.idleFor(1000);
        }
        assertEquals(";;Naproxen---1;;", app.observations(19, 2).get(1).getStrValue());
        app.observations(4, 1);
        assertEquals("{}", TrackingSteps.cache("trackMomentCache.txt"));

        // On the day screen a dose shows as the medicine's name under the image of its number,
        // after the Bleeding answer's clock, icon and divider and the dose's own clock.
        app.tap(R.id.pressed_back);
        app.tap(R.id.trackDay);
        ViewGroup scroll = app.dashboard.findViewById(R.id.momentsScrollView);
        TestServer.await(() -> scroll.getChildCount() == 1);
        // The child at index 4 of the strip is the dose group: the image of its count first, then
        // the medicine's name.
        ViewGroup dose = (ViewGroup) ((ViewGroup) scroll.getChildAt(0)).getChildAt(4);
        assertNotNull(((ImageView) dose.getChildAt(0)).getDrawable());
        assertEquals("Ibuprofen", ((TextView) dose.getChildAt(1)).getText().toString());
    }

    @Test
    public void aSecondQuickTapOfADoseButtonBeforeTheListIsLaidOutAgainIsIgnored() {
        Intent medicines = new Intent().putParcelableArrayListExtra("medication_item_list",
                new ArrayList<>(Collections.singletonList(new MedicationItem("Ibuprofen", 0))));
        // The activity is built directly from the "medication_item_list" extra, with no server
        // involved.
        RecyclerView list = Robolectric.buildActivity(MedicationQuestionActivity.class, medicines).setup().get()
                .findViewById(R.id.medication_recyclerview);
        FormRunner.idle();
        View plus = list.getChildAt(0).findViewById(R.id.increment_btn);
        // Both clicks come before the list is laid out again; only the first counts, so the dose
        // is 1.
        plus.performClick();
        plus.performClick();
        assertEquals(Collections.singletonList("Ibuprofen 1"), doses(list));
    }

    /** Each medicine row as "name dose". */
    private static List<String> doses(RecyclerView medicines) {
        // Idling first makes the rows show their latest binding.
        FormRunner.idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < medicines.getChildCount(); i++) {
            View row = medicines.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.medicine_name_view)).getText() + " "
                    + ((TextView) row.findViewById(R.id.medicine_number)).getText());
        }
        return rows;
    }

    private static void press(RecyclerView medicines, int row, int button) {
        // The row is found by child index at click time, and idling lets the new count bind before
        // the next press or read.
        medicines.getChildAt(row).findViewById(button).performClick();
        FormRunner.idle();
    }
}
