/*
 * Exercises JsonFormActivity end to end through FormRunner. Each test starts a form from an inline
 * survey JSON string or a resource file, answers steps by finding views by class and position, and
 * moves on with next, back, skip or submit. Assertions cover the toolbar's Step n of m counter,
 * the error displays that hold a step, and the finish result, whose json_data maps each answered
 * question id to an object with a type and a value. Cases include many field kinds, grids
 * revisited with back, groups of fields on one step, skip and end-form rules, cancel, and audio
 * with its permission request.
 */
package com.teltevia.android.researchdroid.Forms.Activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.teltevia.android.researchdroid.FormRunner;
import com.teltevia.android.researchdroid.Forms.fields.AudioField;
import com.teltevia.android.researchdroid.Forms.widget.CheckBox;
import com.teltevia.android.researchdroid.Forms.widget.RadioButton;
import com.teltevia.android.researchdroid.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.ganfra.materialspinner.MaterialSpinner;

import static com.teltevia.android.researchdroid.FormRunner.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JsonFormActivityTest {

    /**
     * Sets the text directly, without focus or key events.
     */
    private static void type(MaterialEditText editText, String text) {
        editText.setText(text);
    }

    /**
     * Passes the question id as the assertion message so a failure names the question. A missing
     * id throws JSONException from getJSONObject.
     */
    private static void assertAnswer(JSONObject data, String id, String type, String value) throws Exception {
        assertEquals(id, type, data.getJSONObject(id).getString("type"));
        assertEquals(id, value, data.getJSONObject(id).getString("value"));
    }

    /**
     * Two audio steps, both with show_question, used by the permission and recording tests.
     */
    private static final String TWO_AUDIO = "{\"questions\":["
            + "{\"id\":\"voice\",\"display_type\":\"audio\",\"title\":\"Say something\",\"show_question\":true},"
            + "{\"id\":\"memo\",\"display_type\":\"audio\",\"title\":\"Say more\",\"show_question\":true}]}";

    private static String label(FormRunner form, int id) {
        return ((TextView) form.page().findViewById(id)).getText().toString();
    }

    /**
     * getChildAt takes a laid-out child, so position is the index among the views on screen. That
     * equals the item position only while the grid's first item is shown.
     */
    private static void tap(RecyclerView grid, int position) {
        grid.getChildAt(position).performClick();
        idle();
    }

    @Test
    public void everyFieldStepByStepEndsWithEachAnswerInJsonData() throws Exception {
        // every_field.json has 18 steps: a welcome instruction, then 17 questions, each checked by
        // id at the end.
        FormRunner form = FormRunner.start(FormRunner.survey("every_field.json"));

        assertEquals("Step 1 of 18", form.title());
        assertEquals("Welcome", ((TextView) form.page().findViewById(R.id.instructionTitle)).getText().toString());
        form.next();

        assertEquals("Step 2 of 18", form.title());
        // A text_checkbox on its own: an option and the free-text entry, ticked.
        form.one(CheckBox.class, 0).performClick();
        type(form.one(MaterialEditText.class, 0), "headache");
        // The value asserted for symptoms, fatigue;;headache, joins the ticked option and the
        // typed text with ;;.
        form.one(CheckBox.class, 2).performClick();
        form.next();

        assertEquals("Step 3 of 18", form.title());
        // Steps 3 to 7 are text entries, answered in order as name, email, phone, age and pin.
        // phone and age are saved with type int, the rest with String.
        assertEquals("About you", form.one(TextView.class, 0).getText().toString());
        type(form.one(MaterialEditText.class, 0), "Ann");
        form.next();
        type(form.one(MaterialEditText.class, 0), "ann@example.org");
        form.next();
        type(form.one(MaterialEditText.class, 0), "5551234");
        form.next();
        type(form.one(MaterialEditText.class, 0), "34");
        form.next();
        type(form.one(MaterialEditText.class, 0), "secret");
        form.next();

        assertEquals("Step 8 of 18", form.title());
        // Clicking the field opens a DatePickerDialog. Its month is zero-based, so
        // updateDate(2020, 2, 5) is 5 March, which is shown and saved as 3-5-2020: month, day,
        // year, unpadded.
        form.one(MaterialEditText.class, 0).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2020, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("3-5-2020", form.one(MaterialEditText.class, 0).getText().toString());
        form.next();

        form.one(MaterialEditText.class, 0).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 13:05 is saved for wake as 1:5 PM, a 12-hour hour with an unpadded minute.
        time.updateTime(13, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        form.next();

        assertEquals("Step 10 of 18", form.title());
        // Step 10 is foods, where ticking the first and third boxes gives bread;;meat. Step 11 is
        // mood, where the second button gives bad.
        form.one(CheckBox.class, 0).performClick();
        form.one(CheckBox.class, 2).performClick();
        form.next();
        form.one(RadioButton.class, 1).performClick();
        form.next();

        // text_radio: the text option's entry and its button
        type(form.one(MaterialEditText.class, 0), "my sister");
        // The saved value for help is 1-my sister: the button's position, a dash, then the typed
        // text.
        form.one(RadioButton.class, 1).performClick();
        form.next();

        assertEquals("Step 13 of 18", form.title());
        MaterialSpinner spinner = form.one(MaterialSpinner.class, 0);
        // Step 13 is level, which is saved as high for selection 2.
        spinner.setSelection(2);
        idle();
        form.next();

        assertEquals("Step 14 of 18", form.title());
        ((SeekBar) form.page().findViewById(R.id.verticalSeekBar)).setProgress(7);
        form.next();

        assertEquals("Step 15 of 18", form.title());
        // Step 15 is weather, where the second grid item gives rain.
        tap(form.one(RecyclerView.class, 0), 1);
        form.next();

        assertEquals("Step 16 of 18", form.title());
        // grid_radio: one answer per row (3 rows of Yes/No)
        form.one(RadioButton.class, 0).performClick();
        // Buttons count two per row, so 0, 3 and 4 are Yes, No and Yes. They give y;;n;;y;;, with
        // each row's value followed by ;;.
        form.one(RadioButton.class, 3).performClick();
        form.one(RadioButton.class, 4).performClick();
        form.next();

        assertEquals("Step 17 of 18", form.title());
        // Step 17 is sleep, two rows of two choices. Button 1 is the first row's second choice and
        // button 2 is the second row's first choice, giving badly;;well;;.
        form.one(RadioButton.class, 1).performClick();
        form.one(RadioButton.class, 2).performClick();
        form.next();

        assertEquals("Step 18 of 18", form.title());
        // Step 18 is where. On the last step the form is ended with form_submit instead of next.
        tap(form.one(RecyclerView.class, 0), 0);
        form.click(R.id.form_submit);

        assertTrue(form.activity.isFinishing());
        assertEquals(Activity.RESULT_OK, form.resultCode());
        assertEquals("STATUS_SUCCESS", form.status());
        JSONObject data = form.jsonData();
        assertAnswer(data, "symptoms", "String", "fatigue;;headache");
        assertAnswer(data, "name", "String", "Ann");
        assertAnswer(data, "email", "String", "ann@example.org");
        assertAnswer(data, "phone", "int", "5551234");
        assertAnswer(data, "age", "int", "34");
        assertAnswer(data, "pin", "String", "secret");
        assertAnswer(data, "visit", "date", "3-5-2020");
        assertAnswer(data, "wake", "time", "1:5 PM");
        assertAnswer(data, "foods", "String", "bread;;meat");
        assertAnswer(data, "mood", "String", "bad");
        assertAnswer(data, "help", "String", "1-my sister");
        assertAnswer(data, "level", "String", "high");
        assertAnswer(data, "pain", "int", "7.0");
        assertAnswer(data, "weather", "String", "rain");
        assertAnswer(data, "langs", "String", "y;;n;;y;;");
        assertAnswer(data, "sleep", "String", "badly;;well;;");
        assertAnswer(data, "where", "String", "head");
        // Seventeen keys, one per question step; the welcome step adds none.
        assertEquals(17, data.length());
    }

    @Test
    public void partlyAnsweredGridsMoveOnAndComeBackInTheirRows() throws Exception {
        // The radio_grid-matrix, with two choices on two rows, gives four buttons. The grid_radio
        // without row_options gives six, three rows of two, as in every_field.json.
        FormRunner form = FormRunner.start("{\"questions\":["
                + "{\"id\":\"sleep\",\"display_type\":\"radio_grid-matrix\",\"title\":\"Sleep\",\"options\":["
                + "{\"display_name\":\"Well\",\"value\":\"well\"},{\"display_name\":\"Badly\",\"value\":\"badly\"}],"
                + "\"row_options\":[{\"display_name\":\"Mon\",\"value\":1},{\"display_name\":\"Tue\",\"value\":2}]},"
                + "{\"id\":\"langs\",\"display_type\":\"grid_radio\",\"title\":\"Languages\",\"options\":["
                + "{\"display_name\":\"Yes\",\"value\":\"y\"},{\"display_name\":\"No\",\"value\":\"n\"}]},"
                + "{\"id\":\"end\",\"display_type\":\"text\",\"title\":\"End\"}]}");

        // Button 3 is the Tue row's Badly. On step 2, button 5 is the third row's No.
        form.one(RadioButton.class, 3).performClick();
        form.next();
        assertEquals("Step 2 of 3", form.title());
        form.one(RadioButton.class, 5).performClick();
        form.next();
        assertEquals("Step 3 of 3", form.title());

        // Each back shows the earlier step with its chosen button still checked in the same row,
        // and no other button checked.
        form.activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList(false, false, false, false, false, true), checked(form));
        form.activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList(false, false, false, true), checked(form));
    }

    /**
     * Checked states of the step's RadioButtons, in layout order.
     */
    private static List<Boolean> checked(FormRunner form) {
        List<Boolean> checked = new ArrayList<>();
        for (RadioButton button : form.all(RadioButton.class)) {
            checked.add(button.isChecked());
        }
        return checked;
    }

    @Test
    public void fieldsWithoutTheirOptionalKeysStillShow() throws Exception {
        // Unlike the group test below, these fields lack number_of_column, scale_options and a
        // value. Each step must still build, with one grid per image step and the scale text
        // starting at 0.
        FormRunner form = FormRunner.start("{\"questions\":["
                + "{\"id\":\"where\",\"display_type\":\"image_checkbox\",\"title\":\"Where?\",\"options\":["
                + "{\"label\":\"Head\",\"sel_img_res_id\":\"images/body_head_on.png\",\"def_img_res_id\":\"images/body_head_off.png\",\"value\":\"head\",\"id\":1}]},"
                + "{\"id\":\"weather\",\"display_type\":\"image_radio_grid\",\"title\":\"Weather\",\"options\":["
                + "{\"label\":\"Sun\",\"img_res_id\":\"images/grid_sun.png\",\"value\":\"sun\",\"id\":1}]},"
                + "{\"id\":\"pain\",\"display_type\":\"scale\",\"title\":\"Pain\"}]}");

        assertEquals(1, form.all(RecyclerView.class).size());
        form.next();
        assertEquals(1, form.all(RecyclerView.class).size());
        form.next();
        assertEquals("Step 3 of 3", form.title());
        assertEquals("0", ((TextView) form.page().findViewById(R.id.seekbar_text)).getText().toString());
    }

    @Test
    public void groupAnswersAreSavedOnceEachWhateverTheTriesAndFromTheirOwnViews() throws Exception {
        // The fragment closes the id string it is appended to. So "a" + scale and "b" + scale are
        // two complete vertical scale questions with value 0, each ending in a comma.
        String scale = "\",\"display_type\":\"scale\",\"title\":\"Scale\",\"value\":\"0\",\"scale_options\":{\"scale_type\":\"vertical\"}},";
        FormRunner form = FormRunner.start("{\"questions\":[{\"id\":\"g\",\"display_type\":\"single\",\"questions\":["
                + "{\"id\":\"a" + scale + "{\"id\":\"b" + scale
                + "{\"id\":\"help\",\"display_type\":\"text_radio\",\"title\":\"Who?\",\"value\":\"1-half-sister\",\"options\":["
                + "{\"display_name\":\"Nobody\",\"value\":\"nobody\"},{\"display_name\":\"Someone\",\"value\":\"\",\"identifier\":\"text\"}]},"
                + "{\"id\":\"weather\",\"display_type\":\"image_radio_grid\",\"title\":\"Weather\",\"number_of_column\":2,\"options\":["
                + "{\"label\":\"Sun\",\"img_res_id\":\"images/grid_sun.png\",\"value\":\"sun\",\"id\":1}]},"
                + "{\"id\":\"name\",\"display_type\":\"text\",\"title\":\"Name\",\"is_required\":true}]}]}");
        // The two scales share the verticalSeekbar_value id, and findViewById returns only the
        // first match. So each label is collected from the page walk, in layout order.
        List<TextView> labels = new ArrayList<>();
        for (TextView label : form.all(TextView.class)) {
            if (label.getId() == R.id.verticalSeekbar_value) {
                labels.add(label);
            }
        }

        // The preset 1-half-sister is split at its first dash only, so the entry shows
        // half-sister.
        assertEquals("half-sister", form.one(MaterialEditText.class, 0).getText().toString());
        ((SeekBar) form.page().findViewById(R.id.verticalSeekBar)).setProgress(3);
        assertEquals("3.0", labels.get(0).getText().toString());
        assertEquals("0", labels.get(1).getText().toString());
        tap(form.one(RecyclerView.class, 0), 0);
        // name is required and still empty here, so this submit does not end the form. The second
        // MaterialEditText is the name entry, because the first belongs to help.
        form.click(R.id.form_submit);
        type(form.one(MaterialEditText.class, 1), "Ann");
        form.click(R.id.form_submit);

        JSONObject data = form.jsonData();
        // These answers come from the second submit: a with the bar's 3.0 and b with its unchanged
        // preset 0.
        assertAnswer(data, "a", "int", "3.0");
        assertAnswer(data, "b", "int", "0");
        assertAnswer(data, "help", "String", "1-half-sister");
        assertAnswer(data, "weather", "String", "sun");
    }

    @Test
    public void invalidAnswersKeepTheStepSkipRulesJumpAndAnUnexpectedAnswerEndsTheForm() throws Exception {
        FormRunner form = FormRunner.start(FormRunner.survey("flow.json"));

        // On flow.json's first step, next with the required text empty keeps step 1 and sets the
        // entry's error.
        form.next();
        assertEquals("Step 1 of 7", form.title());
        assertEquals("This field is required", form.one(MaterialEditText.class, 0).getError().toString());
        type(form.one(MaterialEditText.class, 0), "Ann");
        form.next();

        type(form.one(MaterialEditText.class, 0), "ann.example.org");
        form.next();
        assertEquals("Step 2 of 7", form.title());
        assertEquals("Please enter a valid email address.", form.one(MaterialEditText.class, 0).getError().toString());
        type(form.one(MaterialEditText.class, 0), "ann@example.org");
        form.next();

        assertEquals("Step 3 of 7", form.title());
        form.one(RadioButton.class, 0).performClick();
        form.next();
        // Choosing the first option on step 3 skipped step 4.
        assertEquals("Step 5 of 7", form.title());

        assertTrue(FormRunner.shown(form.activity.findViewById(R.id.skipButton)));
        // The skip button moves on without an answer.
        form.click(R.id.skipButton);
        assertEquals("Step 6 of 7", form.title());

        form.one(RadioButton.class, 1).performClick();
        // The second option on step 6 ends the form before step 7, cancelled with
        // STATUS_UNSUCCESS.
        form.next();
        assertTrue(form.activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, form.resultCode());
        assertEquals("STATUS_UNSUCCESS", form.status());
    }

    @Test
    public void toolbarCancelConfirmedEndsWithStatusUnsuccess() throws Exception {
        FormRunner form = FormRunner.start(FormRunner.survey("flow.json"));

        // The toolbar's cancel item opens a confirmation dialog, and its positive button ends the
        // form as cancelled.
        shadowOf(form.activity).clickMenuItem(R.id.action_cancel);
        idle();
        FormRunner.dialogButton(DialogInterface.BUTTON_POSITIVE);

        assertTrue(form.activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, form.resultCode());
        assertEquals("STATUS_UNSUCCESS", form.status());
    }

    @Test
    public void unansweredRequiredChoiceKeepsTheStepAndShowsItsError() throws Exception {
        FormRunner form = FormRunner.start("{\"questions\":[{\"id\":\"mood\",\"display_type\":\"radio\","
                + "\"title\":\"Mood\",\"is_required\":true,\"options\":[{\"display_name\":\"Good\",\"value\":\"good\"}]},"
                + "{\"id\":\"end\",\"display_type\":\"text\",\"title\":\"End\"}]}");

        // With the only option unanswered, next keeps step 1 and shows error_field.
        form.next();

        assertEquals("Step 1 of 2", form.title());
        assertTrue(FormRunner.shown(form.page().findViewById(R.id.error_field)));
    }

    @Test
    public void anInterruptedPermissionRequestAsksAgain() throws Exception {
        FormRunner form = FormRunner.start(TWO_AUDIO);
        ShadowActivity host = shadowOf(form.activity);

        // An interrupted request comes back with empty arrays.
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[0])
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[0]));
        idle();
        // After the empty result the activity shows a dialog. Its positive button starts a new
        // request, which must name two permissions.
        FormRunner.dialogButton(DialogInterface.BUTTON_POSITIVE);

        assertEquals(2, host.getNextStartedActivityForResult().intent
                .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).length);
    }

    @Test
    public void aLaterAudioStepDoesNotTakeTheEarlierRecording() throws Exception {
        FormRunner form = FormRunner.start(TWO_AUDIO);
        form.allowPermissions();
        form.click(R.id.startRecording);
        // Read right after the first click, while the first step's recording is the current one.
        String voice = AudioField.getAudioFilepath();
        form.click(R.id.startRecording);
        // memo is left without a recording, so submit must save only voice.
        form.next();

        form.click(R.id.form_submit);

        JSONObject data = form.jsonData();
        assertEquals(voice, data.getJSONObject("voice").getString("value"));
        assertFalse(data.has("memo"));
    }

    @Test
    public void leavingAStepWhileRecordingStopsTheRecording() throws Exception {
        FormRunner form = FormRunner.start(TWO_AUDIO);
        form.allowPermissions();
        form.click(R.id.startRecording);
        String voice = AudioField.getAudioFilepath();
        // next while still recording, then back returns to the voice step.
        form.next();
        form.activity.onBackPressed();
        idle();

        assertEquals("Start Recording", label(form, R.id.startRecording));
        // ShadowMediaPlayer needs info registered for a data source before playing it: here a 1000
        // ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(1000, 0));
        form.click(R.id.startPlaying);
        assertEquals("Stop Playing", label(form, R.id.startPlaying));
    }
}
