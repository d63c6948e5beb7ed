/*
 * Drives SurveyControllerActivity through the new participant's flow against the stub server:
 * consent and registration, the profile survey and the custom lists, checking what the server
 * stores, what lands in SharedPrefMemory and which screen starts next. Each screen is built with
 * Robolectric from the intent the previous one started. Form screens run in FormRunner through the
 * Form helper, which takes the started request, runs its survey JSON and hands the result back to
 * the caller with receiveResult. The flow checkpoint is checked after each stage, and several
 * tests store one first to begin partway.
 */
package com.melvano.phendo.StartupPackage;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvano.phendo.DashboardPackage.CustomQuestionsActivity;
import com.melvano.phendo.DashboardPackage.DashboardActivity;
import com.melvano.phendo.R;
import com.melvano.phendo.TestServer;
import com.melvano.phendo.Utils.SharedPrefMemory;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.teltevia.android.researchdroid.Consent.SignatureView;
import com.teltevia.android.researchdroid.FormRunner;
import com.teltevia.android.researchdroid.Forms.Activities.JsonFormActivity;
import com.teltevia.android.researchdroid.Forms.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import stubserver.StudyServer;
import stubserver.StudyStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new participant from the join screen: consent in the form engine, registration with the
 * server, the profile survey and the custom lists, up to the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyControllerActivityTest {
    private StudyServer server;
    private Context context;

    @Before
    public void setUp() {
        server = TestServer.get();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Each call builds a fresh SharedPrefMemory over the same private preferences; writes made
     * through it reach the app only after commit.
     */
    private SharedPrefMemory prefs() {
        return new SharedPrefMemory(context, Context.MODE_PRIVATE, true);
    }

    /**
     * A unique email matters because a known one sends the flow to AlreadyRegisteredActivity
     * instead of registering, as aKnownEmailEnds... shows.
     */
    private static String uniqueEmail(String name) {
        return name + System.nanoTime() + "@example.org";
    }

    private static void assertStarted(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** The controller as EligibilityActivity or the launcher starts it. */
    private SurveyControllerActivity controller(String type) {
        // The request type extra picks the stage; these tests pass TYPE_CONSENT or
        // TYPE_PROFILE_SURVEY.
        Intent intent = new Intent(context, SurveyControllerActivity.class).putExtra("ACTIVITY_REQUEST_TYPE", type);
        return Robolectric.buildActivity(SurveyControllerActivity.class, intent).setup().get();
    }

    /** Runs the form the activity asked for; its result goes back with finish(). */
    private static class Form {
        /**
         * The activity that started the form and gets its result back.
         */
        final Activity caller;
        /**
         * Its intent goes back to receiveResult, so the caller sees the result under the request
         * code it used.
         */
        final IntentForResult request;
        final FormRunner runner;

        /**
         * Must be made right after the caller started the form: it takes the next for-result
         * start, so an earlier unread one would be taken instead.
         */
        Form(Activity caller) {
            this.caller = caller;
            request = shadowOf(caller).getNextStartedActivityForResult();
            assertStarted(JsonFormActivity.class, request.intent);
            runner = FormRunner.start(request.intent.getStringExtra("survey_json"));
            // Only what starts after the form is looked at from here on.
            shadowOf(caller).clearNextStartedActivities();
        }

        /**
         * Fills the first MaterialEditText of the page on screen; callers move on with next()
         * before typing the next answer.
         */
        Form type(String text) {
            runner.one(MaterialEditText.class, 0).setText(text);
            return this;
        }

        /**
         * The option is a zero-based index among the page's radio buttons.
         */
        Form choose(int option) {
            runner.one(RadioButton.class, option).performClick();
            return this;
        }

        Form sign() {
            SignatureView pad = runner.page().findViewById(com.teltevia.android.researchdroid.R.id.signature_view);
            // Down, move and up at different points, 10 ms apart, draw one stroke, so the pad
            // holds a non-empty signature, which the consent answers later check.
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 140, 30, 0));
            return this;
        }

        Form next() {
            runner.next();
            return this;
        }

        /**
         * Submitting finishes the form activity; finish() then delivers its result to the caller.
         */
        void submit() {
            runner.click(com.teltevia.android.researchdroid.R.id.form_submit);
            finish();
        }

        void finish() {
            // Delivering a result is only valid once the form has ended, so a form still open
            // fails here instead of sending a stale result.
            assertTrue(runner.activity.isFinishing());
            shadowOf(caller).receiveResult(request.intent, runner.resultCode(), shadowOf(runner.activity).getResultIntent());
        }
    }

    /** Reads the consent pages, agrees, and answers up to the adult question. */
    private Form agreeAndName(SurveyControllerActivity controller, String firstName, String email, boolean adult) {
        Form form = new Form(controller);
        // Four next() calls page through the consent reading before the agree button is on screen.
        for (int page = 0; page < 4; page++)
            form.next();
        form.runner.click(com.teltevia.android.researchdroid.R.id.agree);
        // Agreeing opens a confirmation dialog; its positive button accepts.
        FormRunner.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Answers in order: first name, last name Tester, email, option 0 on the next question,
        // then the adult question with 0 when adult and 1 otherwise; each next() moves one page
        // on.
        return form.type(firstName).next().type("Tester").next().type(email).next()
                .choose(0).next().choose(adult ? 0 : 1).next();
    }

    /**
     * Registration goes over the network, so the controller's next for-result start appears only
     * after the server has answered.
     */
    private void awaitNextForResult(final Activity activity) throws Exception {
        TestServer.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    }

    @Test
    public void joinNowConsentAndRegistrationLeaveTheParticipantOnTheServerAndOpenTheProfileSurvey() throws Exception {
        // Walks the real path: launcher, join screen, Join now, two yes answers on StudyActivity,
        // then the eligibility screen, each built from the intent the one before started.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity join = Robolectric.buildActivity(JoinStudyActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        join.findViewById(R.id.joinNowLink).performClick();
        Activity study = Robolectric.buildActivity(StudyActivity.class, shadowOf(join).getNextStartedActivity()).setup().get();
        study.findViewById(R.id.answer_yes).performClick();
        study.findViewById(R.id.answer_yes).performClick();
        Activity eligibility = Robolectric.buildActivity(EligibilityActivity.class, shadowOf(study).getNextStartedActivity()).setup().get();
        ((ViewGroup) eligibility.findViewById(R.id.eligibleScreen)).getChildAt(1).performClick();
        // The eligibility click has started the consent controller; checkpoint 1 marks the consent
        // stage.
        Intent consent = shadowOf(eligibility).getNextStartedActivity();
        assertEquals(1, (int) prefs().getFlowCheckpoint());
        SurveyControllerActivity controller = Robolectric.buildActivity(SurveyControllerActivity.class, consent).setup().get();

        String email = uniqueEmail("ann");
        // adult is false here, so guardian pages follow the adult question.
        Form form = agreeAndName(controller, "Ann", email, false);
        // Guardian first name, last name and email, then the guardian's signature; the
        // participant's own signature is on the page after.
        form.type("Greta").next().type("Guardian").next().type("greta@example.org").next().sign().next();
        form.sign().submit();
        // The profile survey starts only after registration, so once it is there the server holds
        // the participant.
        awaitNextForResult(controller);

        StudyStore.Participant participant = server.getStore().findParticipantByEmail(email);
        assertEquals("Ann", participant.firstName);
        assertEquals("Tester", participant.lastName);
        // isParticipant is 1 because the control flag was never set in this test.
        assertEquals(1, participant.isParticipant);
        Map<String, String> answers = server.getStore().getConsent(participant).answers;
        assertEquals("Greta", answers.get("guardian_first_name"));
        assertEquals("greta@example.org", answers.get("guardian_email"));
        assertFalse(answers.get("guardian_signature").isEmpty());
        assertFalse(answers.get("signature").isEmpty());

        SharedPrefMemory spm = prefs();
        assertTrue(server.getStore().isStudyToken(spm.getStudyToken()));
        assertEquals(participant.uuid, spm.getParticipantUuid());
        assertEquals(participant.id, spm.getParticipantId());
        // The stored participant token maps back to this same server record.
        assertEquals(participant, server.getStore().participantForToken(spm.getParticipantToken()));
        assertEquals("Yes", spm.getRecordVoiceValue());
        // Checkpoint 2 is the profile survey stage, the one theProfileSurvey... starts from.
        assertEquals(2, (int) spm.getFlowCheckpoint());
        IntentForResult profile = shadowOf(controller).peekNextStartedActivityForResult();
        assertEquals(SurveyControllerActivity.SURVEY_CODE_PROFILE, profile.requestCode);
        // The survey JSON must hold the question id 280, the one the profile test answers with a
        // weight.
        assertTrue(profile.intent.getStringExtra("survey_json").contains("\"280\""));
    }

    @Test
    public void anAdultSkipsTheGuardianPagesAndAControlRegistersAsNonParticipant() throws Exception {
        SharedPrefMemory spm = prefs();
        // The control flag is committed before consent, so registration sends the participant as a
        // control.
        spm.setEligibleAsControl(true);
        spm.commit();
        SurveyControllerActivity controller = controller("TYPE_CONSENT");
        String email = uniqueEmail("bob");
        Form form = agreeAndName(controller, "Bob", email, true);
        // With adult true, the page after the adult question is already the signature page: no
        // guardian pages.
        assertNotNull(form.runner.page().findViewById(com.teltevia.android.researchdroid.R.id.signature_view));
        form.sign().submit();
        awaitNextForResult(controller);

        StudyStore.Participant participant = server.getStore().findParticipantByEmail(email);
        assertEquals(0, participant.isParticipant);
        // Only the signature key is stored, so no guardian answer is sent for an adult.
        assertEquals("[signature]", server.getStore().getConsent(participant).answers.keySet().toString());
    }

    @Test
    public void aKnownEmailEndsOnAlreadyRegisteredWithCheckpointMinus1() throws Exception {
        String email = uniqueEmail("known");
        Map<String, String> known = new HashMap<>();
        known.put("email", email);
        // The email is on the server before the flow starts, so registering it is refused as
        // already known.
        server.getStore().createParticipant(known);
        // Counted now to prove the refused registration adds no participant.
        int participants = server.getStore().participantCount();

        final SurveyControllerActivity controller = controller("TYPE_CONSENT");
        agreeAndName(controller, "Cleo", email, true).sign().submit();
        // Waits on a plain start, not a for-result one, since the known-email path starts
        // AlreadyRegisteredActivity directly.
        TestServer.await(() -> shadowOf(controller).peekNextStartedActivity() != null);

        Intent next = shadowOf(controller).getNextStartedActivity();
        assertStarted(AlreadyRegisteredActivity.class, next);
        // FLAG_ACTIVITY_CLEAR_TASK drops the screens behind it, so back cannot lead into the
        // consent flow again.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(-1, (int) prefs().getFlowCheckpoint());
        assertEquals(participants, server.getStore().participantCount());
    }

    @Test
    public void aWrongParticipantHashIsRefusedAndNoConsentIsSent() throws Exception {
        // Building the join screen fetches a study token; waiting for it means the token is valid
        // before the secret is spoiled, so only the participant hash is wrong.
        Robolectric.buildActivity(JoinStudyActivity.class).setup();
        TestServer.await(() -> !prefs().getStudyToken().isEmpty());
        SharedPrefMemory spm = prefs();
        // The wrong secret is committed before consent is submitted, so the hash built from it is
        // refused after the participant has been created.
        spm.setClientSecret("not-the-secret");
        spm.commit();

        SurveyControllerActivity controller = controller("TYPE_CONSENT");
        String email = uniqueEmail("dan");
        agreeAndName(controller, "Dan", email, true).sign().submit();
        // The refusal shows a toast; its appearance ends the wait.
        TestServer.await(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Something went wrong. Please try again later", ShadowToast.getTextOfLatestToast());
        StudyStore.Participant participant = server.getStore().findParticipantByEmail(email);
        assertNotNull(participant);
        // The participant exists and its uuid is stored, but there is no consent, no participant
        // token and no next screen.
        assertNull(server.getStore().getConsent(participant));
        assertEquals("", prefs().getParticipantToken());
        assertEquals(participant.uuid, prefs().getParticipantUuid());
        assertNull(shadowOf(controller).getNextStartedActivity());
    }

    @Test
    public void disagreeingReturnsToTheStartWhileCancelAndBackSetCheckpoint4() throws Exception {
        SharedPrefMemory spm = prefs();
        // Checkpoint 1 is set first so disagreeing can be seen to leave it unchanged.
        spm.setFlowCheckpoint(1);
        spm.commit();
        SurveyControllerActivity controller = controller("TYPE_CONSENT");
        Form form = new Form(controller);
        for (int page = 0; page < 4; page++)
            form.next();
        // Disagree, confirmed in its dialog, ends the form, and the controller sends the user back
        // to MainActivity.
        form.runner.click(com.teltevia.android.researchdroid.R.id.disagree);
        FormRunner.dialogButton(DialogInterface.BUTTON_POSITIVE);
        form.finish();
        assertStarted(MainActivity.class, shadowOf(controller).getNextStartedActivity());
        assertEquals(1, (int) prefs().getFlowCheckpoint());

        controller = controller("TYPE_CONSENT");
        form = new Form(controller);
        // Cancel comes from the form's menu; idle lets its confirmation dialog show before the
        // button is pressed.
        shadowOf(form.runner.activity).clickMenuItem(com.teltevia.android.researchdroid.R.id.action_cancel);
        FormRunner.idle();
        FormRunner.dialogButton(DialogInterface.BUTTON_POSITIVE);
        form.finish();
        assertStarted(MainActivity.class, shadowOf(controller).getNextStartedActivity());
        // Unlike disagree, cancel stores checkpoint 4.
        assertEquals(4, (int) prefs().getFlowCheckpoint());

        spm = prefs();
        // Reset to 1 so back can be shown to store 4 on its own.
        spm.setFlowCheckpoint(1);
        spm.commit();
        controller = controller("TYPE_CONSENT");
        form = new Form(controller);
        // Back on the form's first page ends it as cancel does.
        form.runner.activity.onBackPressed();
        form.finish();
        assertStarted(MainActivity.class, shadowOf(controller).getNextStartedActivity());
        assertEquals(4, (int) prefs().getFlowCheckpoint());
    }

    @Test
    public void theProfileSurveyIsPostedToSurvey130AndTheCustomListsOpen() throws Exception {
        // A registered participant with checkpoint 2: MainActivity starts the controller at the
        // profile survey.
        String uuid = TestServer.registerParticipant(context, "Eve", uniqueEmail("eve"));
        SharedPrefMemory spm = prefs();
        spm.setFlowCheckpoint(2);
        spm.commit();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SurveyControllerActivity controller = Robolectric.buildActivity(SurveyControllerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // 34 is the answer the server stores as question 201's int_value.
        Form form = new Form(controller).type("34").next();
        // Clicking the date field opens a DatePickerDialog, read back from ShadowDialog.
        form.runner.one(MaterialEditText.class, 0).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in updateDate, so 2015, 5, 1 is stored as 2015-06-01.
        date.updateDate(2015, 5, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FormRunner.idle();
        // Option 1 on the next page is stored for 203 as Fair, 60 as 280's double_value, and
        // option 1 on the unit page as child question 750 with kg.
        form.next().choose(1).next().type("60").next().choose(1).submit();
        awaitNextForResult(controller);

        assertStarted(CustomQuestionsActivity.class, shadowOf(controller).peekNextStartedActivityForResult().intent);
        // Checkpoint 3 is the custom lists stage.
        assertEquals(3, (int) prefs().getFlowCheckpoint());
        Map<Integer, StudyStore.Observation> byQuestion = new HashMap<>();
        // Every observation must be under survey 130; keying them by question lets each answer be
        // checked on its own.
        for (StudyStore.Observation o : server.getStore().listObservations(server.getStore().findParticipantByUuid(uuid))) {
            assertEquals(130, o.survey);
            byQuestion.put(o.getQuestionSurvey(), o);
        }
        // TreeSet sorts the question ids, so the string compare does not depend on store order.
        assertEquals("[201, 202, 203, 280]", new TreeSet<>(byQuestion.keySet()).toString());
        assertEquals("34", byQuestion.get(201).fields.get("int_value").getAsString());
        // An int answer leaves the string value empty.
        assertEquals("", byQuestion.get(201).getStrValue());
        assertEquals("2015-06-01", byQuestion.get(202).fields.get("date_value").getAsString());
        assertEquals("Fair", byQuestion.get(203).getStrValue());
        StudyStore.Observation weight = byQuestion.get(280);
        assertEquals("60", weight.fields.get("double_value").getAsString());
        assertEquals(750, weight.children.get(0).getQuestionSurvey());
        assertEquals("kg", weight.children.get(0).getStrValue());
    }

    @Test
    public void eachCustomListIsPostedAndCachedThenTheDashboardOpens() throws Exception {
        String uuid = TestServer.registerParticipant(context, "Fay", uniqueEmail("fay"));
        SharedPrefMemory spm = prefs();
        spm.setFlowCheckpoint(2);
        spm.commit();
        // Cancelling the profile survey goes on to the custom lists, as submitting it does.
        SurveyControllerActivity controller = controller("TYPE_PROFILE_SURVEY");
        // Cancelling, confirmed in its dialog, moves on like a submit would and stores checkpoint
        // 3.
        Form profile = new Form(controller);
        shadowOf(profile.runner.activity).clickMenuItem(com.teltevia.android.researchdroid.R.id.action_cancel);
        FormRunner.idle();
        FormRunner.dialogButton(DialogInterface.BUTTON_POSITIVE);
        profile.finish();
        assertEquals(3, (int) prefs().getFlowCheckpoint());

        IntentForResult request = shadowOf(controller).getNextStartedActivityForResult();
        assertStarted(CustomQuestionsActivity.class, request.intent);
        // CustomQuestionsActivity is built from the started intent so its lists run for real.
        final Activity lists = Robolectric.buildActivity(CustomQuestionsActivity.class, request.intent).setup().get();
        // One item per list page in order: hormone, medication, supplement, food that helps, food
        // that worsens, exercise that helps, exercise that worsens, as the caches checked below
        // show.
        String[] items = {"Estradiol", "Ibuprofen", "Iron", "Rice", "Coffee", "Walking", "Running"};
        for (int i = 0; i < items.length; i++) {
            // Each page: add, name the item, done, continue.
            lists.findViewById(R.id.add_view).performClick();
            ((EditText) lists.findViewById(R.id.edittxt_item_name)).setText(items[i]);
            // Only the first item, the hormone, gets a dose and a start date.
            if (i == 0) {
                ((EditText) lists.findViewById(R.id.Edittxt_item_dose)).setText("1 mg");
                lists.findViewById(R.id.edittxt_item_trackday).performClick();
                DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
                // Month 2 is March with zero-based months, so the date is stored as 2016-03-07.
                date.updateDate(2016, 2, 7);
                date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                FormRunner.idle();
            }
            lists.findViewById(R.id.btn_done).performClick();
            lists.findViewById(R.id.continue_view).performClick();
            // The title before continue; since the post is asynchronous, the wait ends when the
            // title changes or, after the last page, the activity finishes.
            final String title = ((TextView) lists.findViewById(R.id.question_title_view)).getText().toString();
            TestServer.await(() -> lists.isFinishing()
                    || !title.equals(((TextView) lists.findViewById(R.id.question_title_view)).getText().toString()));
        }
        assertTrue(lists.isFinishing());
        // Hands the lists' result to the controller, which then starts the dashboard.
        shadowOf(controller).receiveResult(request.intent, shadowOf(lists).getResultCode(), shadowOf(lists).getResultIntent());
        assertStarted(DashboardActivity.class, shadowOf(controller).getNextStartedActivity());

        Map<Integer, StudyStore.Observation> bySurvey = new HashMap<>();
        // Keyed by survey number; each list posts under its own survey.
        for (StudyStore.Observation o : server.getStore().listObservations(server.getStore().findParticipantByUuid(uuid)))
            bySurvey.put(o.survey, o);
        StudyStore.Observation hormone = bySurvey.get(1330);
        assertEquals(241, hormone.getQuestionSurvey());
        assertEquals("Estradiol", hormone.getStrValue());
        // The hormone's children are the dose first, then question 243 holding the date.
        assertEquals("1 mg", hormone.children.get(0).getStrValue());
        assertEquals(243, hormone.children.get(1).getQuestionSurvey());
        assertEquals("2016-03-07", hormone.children.get(1).fields.get("date_value").getAsString());
        assertEquals("Ibuprofen", bySurvey.get(1331).getStrValue());
        // Ibuprofen had no dose or date, so it has no children.
        assertTrue(bySurvey.get(1331).children.isEmpty());
        // Food and exercise names are stored wrapped in ;; on both sides.
        assertEquals(";;Rice;;", bySurvey.get(20).getStrValue());
        assertEquals(30, bySurvey.get(18).getQuestionSurvey());
        assertEquals(";;Running;;", bySurvey.get(22).getStrValue());

        spm = prefs();
        // Each cache is a JSON array of what was posted, in the same ;; form for food and
        // exercise.
        assertEquals("[\"Estradiol\"]", spm.getHormoneCache());
        assertEquals("[\"Ibuprofen\"]", spm.getMedicationCache());
        assertEquals("[\"Iron\"]", spm.getSupplementCache());
        assertEquals("[\";;Rice;;\"]", spm.getFoodImproveCache());
        assertEquals("[\";;Coffee;;\"]", spm.getFoodWorsenCache());
        assertEquals("[\";;Walking;;\"]", spm.getExerciseImproveCache());
        assertEquals("[\";;Running;;\"]", spm.getExerciseWorsenCache());
        // The checkpoint stays at 3 after the lists and the dashboard start.
        assertEquals(3, (int) spm.getFlowCheckpoint());
    }
}
