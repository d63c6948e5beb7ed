/*
 * Runs one page of a multi-step form that is described in JSON, and the hosting activity supplies
 * every step, answer store and count through JsonApi. Each instance reads its step number from its
 * arguments. Once the options menu is created, it builds its field views with SurveyJSONInteractor
 * and adds them to the main layout. Next, Submit, Skip, Agree and Disagree are views owned by the
 * activity and are re-wired by every page. On Next, writeValuesAndValidate checks and writes each
 * field and computes the following step number, and the page then replaces itself with a new
 * instance for that step on the back stack. Submit, Skip on the last page, Cancel and Disagree end
 * the activity with a status Intent. The same fragment also drives audio recording and playback
 * and the image and video pickers for its fields.
 */
package com.teltevia.android.researchdroid.Forms.Fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltevia.android.researchdroid.Consent.SignatureView;
import com.teltevia.android.researchdroid.Constants;
import com.teltevia.android.researchdroid.Forms.Activities.JsonFormActivity;
import com.teltevia.android.researchdroid.Forms.Utils.FilePath;
import com.teltevia.android.researchdroid.Forms.Utils.FormUtils;
import com.teltevia.android.researchdroid.Forms.Utils.ValidationStatus;
import com.teltevia.android.researchdroid.Forms.fields.AudioField;
import com.teltevia.android.researchdroid.Forms.fields.GridField;
import com.teltevia.android.researchdroid.Forms.fields.ImageCheckboxField;
import com.teltevia.android.researchdroid.Forms.fields.ImageField;
import com.teltevia.android.researchdroid.Forms.fields.InputField;
import com.teltevia.android.researchdroid.Forms.fields.LocationField;
import com.teltevia.android.researchdroid.Forms.fields.MultipleValuesField;
import com.teltevia.android.researchdroid.Forms.fields.SeekbarField;
import com.teltevia.android.researchdroid.Forms.fields.SignatureField;
import com.teltevia.android.researchdroid.Forms.fields.SpinnerField;
import com.teltevia.android.researchdroid.Forms.fields.VideoField;
import com.teltevia.android.researchdroid.Forms.interactors.SurveyJSONInteractor;
import com.teltevia.android.researchdroid.Forms.interfaces.CommonListener;
import com.teltevia.android.researchdroid.Forms.interfaces.JsonApi;
import com.teltevia.android.researchdroid.Forms.widget.CheckBox;
import com.teltevia.android.researchdroid.R;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.rengwuxian.materialedittext.MaterialEditText;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FormWizardJsonFragment extends Fragment implements CommonListener, JsonApi {
    /**
     * Step JSON for this page, loaded in addsurveyJSONFormElements. It stays null until the
     * options menu has been built, and the Skip handler reads it to clear this step's answers.
     */
    JSONObject stepObject = null;
    double lat = 0, lon = 0;
    /**
     * When true, and the form has more than one step, the toolbar shows "Step n of m" instead of
     * the title argument.
     */
    Boolean show_step = false;
    String title = "";
    /**
     * Starts as the argument step number. writeValuesAndValidate overwrites it with the step to go
     * to next, so between a validation and navigation it may not be this page's own number.
     */
    int index;
    /**
     * This page's own step number. The Next and Skip handlers copy it back into index after
     * validation has moved index on.
     */
    int old_index;
    CircularProgressView progress_view;
    /**
     * The host activity, cast in onAttach and cleared in onDetach. Every JsonApi method of this
     * fragment forwards to it.
     */
    private JsonApi mJsonApi;
    TextView skipOption;
    private LinearLayout mMainView;
    private Menu mMenu;
    /**
     * Toolbar text computed in setUpToolBar. Most answers are written to the activity's saved data
     * under this label.
     */
    private String mStepName;
    LocationManager locationManager;
    private static final String TAG = "ResearchDroid";

    /**
     * Stores the step under "json" and the number under "index". This overload sets neither
     * "title" nor "show_step", so onCreate reads null and false for them.
     */
    public static FormWizardJsonFragment newSurveyJSONInstance(String step, int item) {

        FormWizardJsonFragment fragment = new FormWizardJsonFragment();

        Bundle args = new Bundle();
        args.putInt("index", item);
        args.putString("json", step);

        fragment.setArguments(args);

        return fragment;

    }

    /**
     * The overload used to move between pages. It carries the step number and the toolbar settings
     * forward to the next page.
     */
    public static FormWizardJsonFragment newSurveyJSONInstance(int item, boolean show_step, String title) {

        FormWizardJsonFragment fragment = new FormWizardJsonFragment();

        Bundle args = new Bundle();
        args.putInt("index", item);
        args.putString("title", title);
        args.putBoolean("show_step", show_step);
        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public void onAttach(Activity activity) {

        // The host must implement JsonApi, or this cast throws ClassCastException. Because
        // onAttach runs before onCreate, getCount can already use mJsonApi there.
        mJsonApi = (JsonApi) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            // A failure while reading the arguments is only printed. The fields then keep their
            // defaults: index 0, show_step false and title "".
            index = getArguments().getInt("index");
            show_step = getArguments().getBoolean("show_step");
            title = getArguments().getString("title");
            old_index = index;

            Log.i(TAG, String.valueOf(index));
            Log.i(TAG, String.valueOf(getCount()));
        } catch (Exception e) {

            e.printStackTrace();
        }

        super.onCreate(savedInstanceState);

        // getCount returns the step count as text. This parse is outside the try, so a non-numeric
        // count throws. A form with zero or fewer steps closes at once with status NO_QUESTIONS.
        if (Integer.parseInt(getCount()) <= 0) {
            Intent mIntent = new Intent();
            mIntent.putExtra("status", "NO_QUESTIONS");
            finishWithResult(mIntent, Activity.RESULT_CANCELED);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


        // Asking for an options menu is what triggers onCreateOptionsMenu, and that callback sets
        // up the toolbar and adds this page's fields.
        setHasOptionsMenu(true);
        super.onViewCreated(view, savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Only the fields' container belongs to the fragment. The progress view and the navigation
        // buttons are looked up in the activity, so each new page registers its listeners on the
        // same views and replaces the previous page's listeners.
        final View rootView = inflater.inflate(R.layout.form_wizard_fragment, null);

        mMainView = (LinearLayout) rootView.findViewById(R.id.main_layout);

        progress_view = (CircularProgressView) getActivity().findViewById(R.id.progress_view);

        final View next = getActivity().findViewById(R.id.form_next);
        View agreeButton = getActivity().findViewById(R.id.agree);
        View submit = getActivity().findViewById(R.id.form_submit);
        skipOption = (TextView) getActivity().findViewById(R.id.skipButton);
        View disagreeButton = getActivity().findViewById(R.id.disagree);

        // Agree and Disagree are routed to this fragment's onClick, which makes the fragment
        // itself the click listener.
        agreeButton.setOnClickListener(this);
        disagreeButton.setOnClickListener(this);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onNextClick(mMainView);
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onSaveClick(mMainView);
            }
        });

        skipOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A validation attempt before Skip may already have moved index on. It is restored
                // first so that the deleted answers and the next step count from this page.
                index = old_index;
                // Needs stepObject, so Skip only works once the step has been loaded from the menu
                // callback.
                resetFieldValues(stepObject);
                // A visible Next button means this is not the last page, as set in setUpToolBar.
                // Skipping then goes exactly one step forward and does not use any field's
                // nextStep. For example, skipping on page 2 opens page 3.
                if (next.getVisibility() == View.VISIBLE) {

                    FormWizardJsonFragment fragment = newSurveyJSONInstance(index + 1, show_step, title);
                    hideSoftKeyboard();
                    transactThis(fragment);
                } else {

                    // On the last page Skip ends the form with the same extras as a successful
                    // Submit, but nothing is validated first.
                    String json_data = ((JsonFormActivity) getActivity()).getSavedDataAsJson();
                    Log.i("SavedDataJsonForSkip", "Json Saved data is\n" + json_data);
                    Intent mIntent = new Intent();
                    mIntent.putExtra("status", "STATUS_SUCCESS");
                    mIntent.putExtra("data", getSavedData());
                    mIntent.putExtra("json_data", json_data);
                    mIntent.putExtra("json_saved", currentJsonState());
                    finishWithResult(mIntent, Activity.RESULT_OK);
                }

            }
        });

        return rootView;
    }

    private void resetFieldValues(JSONObject stepObject) {

        // A missing display_type gives "" through the default, so only the exact value "single"
        // sets the flag. The activity's deleteValue receives this page's index together with that
        // flag.
        String display_type=stepObject.optString("display_type","");
        boolean display_single=false;
        if(display_type.equals("single")){
            display_single=true;
        }

        ((JsonFormActivity)getActivity()).deleteValue(index,display_single);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        mMenu = menu;
        // The menu is cleared before inflating, so it holds only this form's items.
        mMenu.clear();
        inflater.inflate(R.menu.menu_form_activity, menu);

        setUpToolBar();

        try {
            // Building the fields happens inside this try. An exception from a bad step is only
            // printed, and the page is left without fields.
            addsurveyJSONFormElements();
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Sets the view for the current view with corresponding params.
     *
     */
    public void addsurveyJSONFormElements() {


        try {

            // The index is re-read from the arguments, so field building starts from this page's
            // own number and not from a value left over from validation.
            index = getArguments().getInt("index");
            stepObject = getStep(String.valueOf(index));

            // Runs before the fields are built, so the Skip option and the container margin are
            // set for this step.
            checkSkip(stepObject);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // For a step number at or past the step count, no views are built and the page stays
        // empty.
        if (index < Integer.parseInt(getCount())) {

            List<View> mList = SurveyJSONInteractor.getViews(stepObject, getContext(), getCommonListener(), index);

            addFieldToForm(mList);
        }
    }

    private void checkSkip(JSONObject stepObject) {

        // Only a step with has_skip true shows Skip. This method never hides it; transactThis
        // hides it before each page change.
        boolean has_skip=stepObject.optBoolean("has_skip",false);
        FrameLayout layout= (FrameLayout) getActivity().findViewById(R.id.container);
        if(has_skip){
            skipOption.setVisibility(View.VISIBLE);

            // The cast needs the activity's container to sit in a RelativeLayout. The bottom
            // margin is set to 100dp converted to pixels for this device.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            params.setMargins(0,0,0,FormUtils.dpToPixel(getContext(),100.0F));

        }
    }

    public void addFieldToForm(List<View> mList) {

        for (View view : mList) {

            // Views are added in the order the interactor returns them. writeValuesAndValidate
            // checks them in the same order, so when several fields report a next step, the last
            // one decides.
            mMainView.addView(view);

        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        Log.i(TAG, "OptionsItemSelected: " + item.toString());

        int id = item.getItemId();
        // The toolbar's up arrow returns to the previous page, and the cancel item asks for
        // confirmation before leaving the form.
        if (id == android.R.id.home) {


            onBackClick();
            return true;

        } else if (id == R.id.action_cancel) {

            onCancelClick();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }


    private void onCancelClick() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.cancel_label));

// Add the buttons
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            // Confirming ends the whole form with status STATUS_UNSUCCESS and RESULT_CANCELED.
            // Declining only closes the dialog.
            public void onClick(DialogInterface dialog, int id) {
                Intent mIntent = new Intent();
                mIntent.putExtra("status", "STATUS_UNSUCCESS");
                finishWithResult(mIntent, Activity.RESULT_CANCELED);
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

// Create the AlertDialog
        builder.show();

    }


    @Override
    public void onDetach() {
        // After detach every forwarded JsonApi call would hit a null reference, so no method that
        // forwards may run once the page has left its activity.
        mJsonApi = null;
        super.onDetach();
    }


    public ActionBar getSupportActionBar() {


        // Assumes the host is JsonFormActivity. The toolbar title itself is set through that
        // activity's static setter, as in setToolBarTitle.
        return ((JsonFormActivity) getActivity()).getSupportActionBar();
    }

    public void setToolBarTitle(String step) {

        JsonFormActivity.setToolbarTitle(step);
    }

    public void onBackClick() {

        // The keyboard is hidden while the current activity focus still exists, before the back
        // press changes pages.
        hideSoftKeyboard();

        backClick();
    }

    public void onNextClick(LinearLayout mMainView) {

        // Validation also writes the answers and moves index to the next step, so the new instance
        // below is created for the step that validation chose.
        ValidationStatus validationStatus = writeValuesAndValidate(mMainView);

        if (validationStatus.isValid()) {


            FormWizardJsonFragment mFormWizardFragment = FormWizardJsonFragment.newSurveyJSONInstance(index, show_step, title);

            // Resets index after the new page has been created. If the user comes back to this
            // page through the back stack, it still refers to its own step.
            index = old_index;

            hideSoftKeyboard();

            transactThis(mFormWizardFragment);

        } else if (validationStatus.getErrorMessage() == "EXPECTED_VALUE_NOT_MATCHED") {
            // This one error message ends the form as unsuccessful. Any other failure returns
            // silently and leaves the page open with the field's error showing.
            Intent mIntent = new Intent();
            mIntent.putExtra("status", "STATUS_UNSUCCESS");
            finishWithResult(mIntent, Activity.RESULT_CANCELED);
        }

    }


    public void onSaveClick(LinearLayout mMainView) {

        ValidationStatus validationStatus = writeValuesAndValidate(mMainView);
        // The saved JSON is read after validation has written this page's answers, so it already
        // includes them.
        String json_data = ((JsonFormActivity) getActivity()).getSavedDataAsJson();
        Log.i("SavedDataJson", "Json Saved data is\n" + json_data);

        if (validationStatus.isValid()) {

            // A successful finish returns four extras: the status, the saved-data map, the saved
            // JSON and the full current JSON state from the host.
            Intent mIntent = new Intent();
            mIntent.putExtra("status", "STATUS_SUCCESS");
            mIntent.putExtra("data", getSavedData());
            mIntent.putExtra("json_data", json_data);
            mIntent.putExtra("json_saved", currentJsonState());
            finishWithResult(mIntent, Activity.RESULT_OK);

        } else if (validationStatus.getErrorMessage() == "EXPECTED_VALUE_NOT_MATCHED") {
            Intent mIntent = new Intent();
            mIntent.putExtra("status", "STATUS_UNSUCCESS");
            finishWithResult(mIntent, Activity.RESULT_CANCELED);
        }
    }


    public void backClick() {

        // The progress view, the button panel and the agree panel are shared across pages. They
        // are reset here so that the page reached by the back press starts with the normal
        // buttons.
        if (progress_view.getVisibility() == View.VISIBLE)
            progress_view.setVisibility(View.GONE);

        JsonFormActivity.getButtonPanel().setVisibility(View.VISIBLE);
        JsonFormActivity.getAgreeButtonPanel().setVisibility(View.GONE);
        // The back press pops the transaction that transactThis pushed, which brings back the
        // previous page instance.
        getActivity().onBackPressed();
    }

    public void hideSoftKeyboard() {

        View view = getActivity().getCurrentFocus();
        // With no focused view there is no window token to hide from, so nothing happens.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    public void showToast(String message) {

        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

    }


    public void setUpToolBar() {

        String text;

        // Only pages after the first get an up arrow.
        if (index > 0) {
            setUpBackButton();
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        try {

            // For example, with index 2 and a count of "5" the title becomes "Step 3 of 5". A form
            // with exactly one step always shows the plain title, even when show_step is true.
            if (show_step && Integer.parseInt(mJsonApi.getCount()) != 1) {

                String stepNumber = String.valueOf(index + 1);
                String stepCount = mJsonApi.getCount();

                text = "Step " + stepNumber + " of " + stepCount;

            } else {

                text = title;

            }
            mStepName = text;

            System.out.println(text);
            // The action bar's own title is cleared, and the step text is shown through
            // JsonFormActivity instead.
            getSupportActionBar().setTitle(null);

            setToolBarTitle(text);

        } catch (Exception e) {

            e.printStackTrace();
        }

        // With 5 steps, pages 0 to 3 show Next and page 4 shows Submit. This choice also tells the
        // Skip handler whether the current page is the last one.
        int stepCount = Integer.parseInt(getCount());
        if (index < stepCount - 1) {
            updateVisibilityFormNextAndSubmit(true, false);
        } else {
            updateVisibilityFormNextAndSubmit(false, true);
        }
    }


    public void transactThis(FormWizardJsonFragment mFormWizardFragment) {

        JsonFormActivity.getButtonPanel().setVisibility(View.VISIBLE);
        JsonFormActivity.getAgreeButtonPanel().setVisibility(View.GONE);
        // The next page shows Skip again only if its own step has has_skip.
        skipOption.setVisibility(View.GONE);

        // The container is replaced and the transaction is put on the back stack, so a back press
        // returns to this page. The commit takes effect asynchronously.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, mFormWizardFragment)
                .addToBackStack(mFormWizardFragment.getClass().getSimpleName())
                .commit();
    }


    @Override
    public void writeValue(String step, String key, String value) {
        // A JSONException from the host is printed and not rethrown, so the caller cannot tell
        // that the write failed.
        try {
            mJsonApi.writeValue(step, key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void writeValue(String step, String key, String openMrsEntityId, String entityId, String value) {
        try {
            // Same forwarding as above, with extra identifiers for the field passed through
            // unchanged.
            mJsonApi.writeValue(step, key, openMrsEntityId, entityId, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public String currentJsonState() {
        return mJsonApi.currentJsonState();
    }

    @Override
    public JSONObject getStep(String step) {

        return mJsonApi.getStep(step);
    }


    public void setUpBackButton() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    public void finishWithResult(Intent mIntent, int result) {
        // The result is set before finish so that it reaches the caller that started the activity.
        getActivity().setResult(result, mIntent);
        getActivity().finish();

    }


    public void updateVisibilityFormNextAndSubmit(boolean next, boolean end) {

        View next_view = getActivity().findViewById(R.id.form_next);
        View submit_view = getActivity().findViewById(R.id.form_submit);

        // The two flags are applied independently: each view is shown when its flag is true and
        // set to GONE otherwise.
        if (next) {
            next_view.setVisibility(View.VISIBLE);
        } else
            next_view.setVisibility(View.GONE);
        if (end) {
            submit_view.setVisibility(View.VISIBLE);
        } else
            submit_view.setVisibility(View.GONE);

    }


    public HashMap<String, String> getSavedData() {

        // Assumes the host is JsonFormActivity, whose saved-data map is returned as it is.
        return ((JsonFormActivity) getActivity()).getSavedData();
    }


    public ValidationStatus writeValuesAndValidate(LinearLayout mMainView) {

        // Children are checked from top to bottom. The first invalid field returns its status at
        // once, and any fields above it have already been saved. The step to go to comes from
        // three sources. Fields with nextStep overwrite index, and the last one wins. Certain
        // layouts set advanceByOne, which adds one after the loop. A single-display form overrides
        // both with old_index + 1.
        int childcount = mMainView.getChildCount();
        Boolean advanceByOne = false;

        //for Checkbox
        HashMap<String, String> countCheckBox = new HashMap<>();
        // Per check-box key, countCheckBox counts ticked rows as a number in text form, and
        // indexCheckBox keeps the position of the key's first row. Both start empty on every call.
        HashMap<String, Integer> indexCheckBox = new HashMap<>();


        Log.i(TAG, "errror kjjghghjhg");
        Log.i(TAG, indexCheckBox.toString());

        for (int i = 0; i < childcount; i++) {

            View childAt = mMainView.getChildAt(i);

            try {

                // The field key is read from the view's tag. Children without that tag give null
                // here.
                String key = (String) childAt.getTag(R.id.key);
                Log.i(TAG, "-----" + childAt.toString());
                if (childAt instanceof MaterialEditText) {

                    MaterialEditText mMaterialEditText = (MaterialEditText) childAt;
                    Object tag = childAt.getTag(R.id.obj);

                    // Only an edit text tagged with an InputField is checked. Its own validate
                    // result is returned unchanged when invalid.
                    if (tag instanceof InputField) {

                        InputField mField = (InputField) tag;

                        ValidationStatus validationStatus = mField.validate(mMaterialEditText);

                        if (!validationStatus.isValid()) {

                            return validationStatus;
                        } else {
                            Log.i(TAG, "MaterialEditText *********" + mMaterialEditText.getText().toString());
                            // A valid input field decides the next step. A later field in the loop
                            // can still overwrite this value.
                            index = mField.nextStep();
                        }
                    }
                } else if (childAt instanceof MaterialSpinner) {
                    Log.i(TAG, "(childAt instanceof RadioButton)");
                    Object tag = childAt.getTag(R.id.obj);
                    Log.i("kkk", String.valueOf(tag));
                    // Spinner fields are checked, then saved, and only then asked for their next
                    // step.
                    if (tag instanceof SpinnerField) {
                        SpinnerField mField = (SpinnerField) tag;
                        if (!mField.isValid()) {

                            return new ValidationStatus(false, mField.getError());
                        } else {

                            mField.save();
                            Log.i("kkk99", String.valueOf(mField));
                            index = mField.nextStep();

                        }
                    }
                }

                // A text_checkbox's options stand on the page as check boxes of their own. Each
                // ticked option is joined into the answer, ahead of its free-text row.
                if (childAt instanceof CheckBox && ((CheckBox) childAt).isChecked()) {

                    // The option value comes from the check box's child-key tag and is stored
                    // under the row's key tag.
                    String option = (String) childAt.getTag(R.id.childKey);
                    ((JsonFormActivity) getActivity()).writeSavedDataCheck(mStepName, key, option);
                    ((JsonFormActivity) getActivity()).saveDataAsJsonCheckbox(key, option, "String");
                }

                if (childAt instanceof LinearLayout) {


                    // Each row of a check-box list is a LinearLayout holding the text at position
                    // 0 and the check box at position 1. The casts below depend on that order.
                    if (childAt.getId() == R.id.EditTextCheckBox) {

                        // The field reports no next step, so its page advances by one after the
                        // loop.
                        advanceByOne = true;

                        LinearLayout editTextCheckBox = (LinearLayout) childAt;
                        String boxKey = (String) editTextCheckBox.getTag(R.id.key);
                        String count = countCheckBox.get(boxKey);
                        MaterialEditText materialEditText = (MaterialEditText) editTextCheckBox.getChildAt(0);
                        CheckBox checkBox = (CheckBox) editTextCheckBox.getChildAt(1);
                        Integer firstIndex = indexCheckBox.get(boxKey);

                        boolean checked = checkBox.isChecked();

                        Log.i(TAG, "qqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqq  qqqqqqqqqqqq" + countCheckBox);

                        // The first row seen for a key starts its count at "0" and records its own
                        // position.
                        if (count == null) {

                            countCheckBox.put(boxKey, String.valueOf(0));
                        }

                        if (firstIndex == null) {

                            indexCheckBox.put(boxKey, i);
                        }

                        // For example, with three rows under one key where the first and third are
                        // ticked, the count ends at "2" and the recorded position is that of the
                        // first row. Only ticked rows add their text to the saved data and JSON.
                        if (checked) {

                            countCheckBox.put(boxKey, String.valueOf(Integer.parseInt(countCheckBox.get(boxKey)) + 1));


                            ((JsonFormActivity) getActivity()).writeSavedDataCheck(mStepName, boxKey, String.valueOf(materialEditText.getText()));
                            ((JsonFormActivity) getActivity()).saveDataAsJsonCheckbox(boxKey, String.valueOf(materialEditText.getText()), "String");

                        }

                        Log.i(TAG, "qqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqq  qqqqqqqqqqqq  !!!!!!!!!!" + countCheckBox);

                        // Every row, ticked or not, is written to the host under "options", with
                        // the row's text as the entity id and "true" or "false" as the value.
                        writeValue(String.valueOf(index), boxKey, "options", String.valueOf(materialEditText.getText()), String.valueOf(checked));
                    }

                    // A multiple-value container follows the same order as the spinner: check,
                    // save, then take its next step.
                    if (childAt.getId() == R.id.MultipleValueContainer) {
                        Object tag = childAt.getTag(R.id.obj);
                        if (tag instanceof MultipleValuesField) {
                            MultipleValuesField mField = (MultipleValuesField) tag;

                            if (!mField.isValid()) {

                                return new ValidationStatus(false, mField.getError());
                            } else {

                                mField.save();
                                index = mField.nextStep();

                            }
                        }
                    }

                    // The grid container is also tagged with a MultipleValuesField and handled the
                    // same way.
                    if (childAt.getId() == R.id.GridValueContainer) {
                        Object tag = childAt.getTag(R.id.obj);

                        Log.i(TAG, "(childAt instance of gridView )");

                        Log.i(TAG, "(childAt instance of gridView )");
                        if (tag instanceof MultipleValuesField) {
                            MultipleValuesField mField = (MultipleValuesField) tag;

                            if (!mField.isValid()) {

                                return new ValidationStatus(false, mField.getError());
                            } else {

                                mField.save();
                                index = mField.nextStep();

                            }
                        }
                    }


                }

                if (childAt instanceof RelativeLayout)

                {

                    // Each RelativeLayout container is recognised by its id.
                    if (childAt.getId() == R.id.signature_container) {

                        RelativeLayout relativeLayout = (RelativeLayout) childAt;
                        SignatureView signatureView = (SignatureView) relativeLayout.findViewById(R.id.signature_view);

                        String signatureKey = (String) signatureView.getTag(R.id.key);
                        // The single flag is unboxed from a tag. If the tag is missing, the
                        // resulting exception is caught below and the signature is skipped.
                        boolean aSingle = (boolean) signatureView.getTag(R.id.single);
                        TextView signatureRequired = (TextView) relativeLayout.findViewById(R.id.signature_required);

                        ValidationStatus signature = SignatureField.validate(signatureView);

                        if (!signature.isValid()) {

                            // The required label is shown only while the signature fails
                            // validation and is hidden again once it passes.
                            signatureRequired.setVisibility(View.VISIBLE);
                            return signature;

                        } else {

                            signatureRequired.setVisibility(View.GONE);
                        }
                        // The signature is stored as a Base64 image in three places: the host with
                        // its single flag, the activity's saved data under the step label, and the
                        // saved JSON as type "String".
                        writeValue(String.valueOf(index), signatureKey, SignatureField.getBase64Image(signatureView), aSingle);
                        ((JsonFormActivity) getActivity()).writeSaveddata(mStepName, signatureKey, SignatureField.getBase64Image(signatureView));
                        ((JsonFormActivity) getActivity()).saveDataAsJson(signatureKey, SignatureField.getBase64Image(signatureView), "String");

                    } else if (childAt.getId() == R.id.image_container) {

                        RelativeLayout relativeLayout = (RelativeLayout) childAt;
                        TextView btnSelect = (TextView) relativeLayout.findViewById(R.id.editTextImage);
                        String imageKey = (String) btnSelect.getTag(R.id.key);
                        // As with the signature, a missing single tag makes this child throw and
                        // be skipped.
                        boolean aSingle = (boolean) btnSelect.getTag(R.id.single);
                        TextView imageError = (TextView) relativeLayout.findViewById(R.id.imagefield_error);

                        ValidationStatus image = ImageField.validate(btnSelect);

                        Log.i(TAG, String.valueOf(image.isValid()));

                        if (!image.isValid()) {

                            imageError.setVisibility(View.VISIBLE);
                            return image;

                        } else {

                            imageError.setVisibility(View.GONE);

                        }
                        ((JsonFormActivity) getActivity()).writeSaveddata(String.valueOf(index), imageKey, btnSelect.getText().toString());

                        Log.i(TAG, "Image Path in fragment: " + ImageField.getImagePath());
                        // The image's saved data is keyed by the step number rather than the step
                        // label. The host gets the button's text, while the JSON gets ImageField's
                        // stored path as type "file".
                        writeValue(String.valueOf(index), imageKey, btnSelect.getText().toString(), aSingle);
                        ((JsonFormActivity) getActivity()).saveDataAsJson(imageKey, ImageField.getImagePath(), "file");

                    } else if (childAt.getId() == R.id.audio_container) {

                        RelativeLayout relativeLayout = (RelativeLayout) childAt;

                        // The key and the single flag are tags on the container itself. The loop's
                        // key comes from the same view and has the same value.
                        String audioKey = (String) relativeLayout.getTag(R.id.key);
                        boolean aSingle = (boolean) relativeLayout.getTag(R.id.single);
                        TextView audioError = (TextView) relativeLayout.findViewById(R.id.audiofield_error);

                        // Audio is validated against mFileName, the path of this page's most
                        // recent recording or playback. It stays null while this page has none.
                        ValidationStatus audio = AudioField.validate(relativeLayout, mFileName);

                        // A missing recording makes AudioField.validate return invalid when the
                        // clip is required. The error label is shown and this status ends the
                        // walk.
                        Log.i(TAG, String.valueOf(audio.isValid()));

                        if (!audio.isValid()) {

                            audioError.setVisibility(View.VISIBLE);
                            return audio;

                        } else {

                            audioError.setVisibility(View.GONE);

                        }

                        // An optional clip that was not recorded saves no answer.
                        if (mFileName != null) {
                            ((JsonFormActivity) getActivity()).writeSaveddata(mStepName, key, AudioField.base64Conversion(mFileName));

                            // The host and the JSON receive the file path, while the activity's
                            // saved data receives the Base64 form of the file.
                            writeValue(String.valueOf(index), audioKey, mFileName, aSingle);
                            ((JsonFormActivity) getActivity()).saveDataAsJson(audioKey, mFileName, "file");
                        }

                    } else if (childAt.getId() == R.id.video_container) {

                        RelativeLayout relativeLayout = (RelativeLayout) childAt;
                        TextView btnSelect = (TextView) relativeLayout.findViewById(R.id.textVideo);
                        // The video key is read from the text view. The saved data below uses the
                        // container's key tag, and the JSON and the host use this one.
                        String videoKey = (String) btnSelect.getTag(R.id.key);
                        TextView videoError = (TextView) relativeLayout.findViewById(R.id.videofield_error);

                        ValidationStatus video = VideoField.validate(btnSelect);

                        Log.i(TAG, String.valueOf(video.isValid()));

                        if (!video.isValid()) {

                            videoError.setVisibility(View.VISIBLE);
                            return video;

                        } else {

                            videoError.setVisibility(View.GONE);

                        }

                        ((JsonFormActivity) getActivity()).writeSaveddata(mStepName, key, btnSelect.getText().toString());
                        ((JsonFormActivity) getActivity()).saveDataAsJson(videoKey, VideoField.getVideoPath(), "file");
                        // The host and the JSON receive VideoField's stored path. The saved data
                        // receives the text shown on the view.
                        writeValue(String.valueOf(index), videoKey, VideoField.getVideoPath());
                    } else if (childAt.getId() == R.id.location_container) {

                        RelativeLayout relativeLayout = (RelativeLayout) childAt;

                        TextView locationErrorview = (TextView) relativeLayout.findViewById(R.id.locationErrorview);
                        TextView latitude = (TextView) relativeLayout.findViewById(R.id.latitude);
                        TextView longitude = (TextView) relativeLayout.findViewById(R.id.longitude);

                        // The latitude and longitude are checked as the text currently shown in
                        // their views.
                        ValidationStatus location = LocationField.validate(latitude.getText().toString(),longitude.getText().toString());

                        Log.i(TAG, String.valueOf(location.isValid()));

                        if (!location.isValid()) {

                            locationErrorview.setVisibility(View.VISIBLE);
                            return location;

                        } else {

                            locationErrorview.setVisibility(View.GONE);

                        }

                        ((JsonFormActivity) getActivity()).writeSaveddata(mStepName, key, LocationField.getLocationData());
                        ((JsonFormActivity) getActivity()).saveDataAsJson(key, LocationField.getLocationData(), "String");


                    } else if (childAt.getId() == R.id.seekbar_container) {

                        Log.i(TAG, "Reached the Seekbar Validator");

                        RelativeLayout relativeLayout = (RelativeLayout) childAt;
                        SeekBar seekBar = (SeekBar) relativeLayout.findViewById(R.id.seekbar);
                        String seekbarKey = (String) relativeLayout.getTag(R.id.key);

                        // The seekbar value is the text SeekbarField shows in this view and is
                        // saved without validation.
                        String value = SeekbarField.getSeekbarValue(relativeLayout);

                        ((JsonFormActivity) getActivity()).writeSaveddata(mStepName, seekbarKey, value);
                        ((JsonFormActivity) getActivity()).saveDataAsJson(seekbarKey, value, "int");
                        // The JSON stores the seekbar value with the type "int", while the saved
                        // data and the host keep the same text.
                        writeValue(String.valueOf(index), seekbarKey, value);

                    }

                    // Reached for every RelativeLayout child, whatever its id. Any such container
                    // makes the page advance by one step after the loop.
                    advanceByOne = true;

                }


                if (childAt instanceof RecyclerView)

                {
                    Log.i(TAG, "Recycler view instance called");
                    Object tag = childAt.getTag(R.id.obj);

                    // Grid and image-checkbox lists read their next step before saving, which is
                    // the reverse of the spinner order.
                    if (tag instanceof GridField) {

                        GridField mField = (GridField) tag;

                        if (!mField.isValid()) {

                            return new ValidationStatus(false, mField.getError());
                        } else {

                            index = mField.nextStep();
                            mField.save();

                        }
                    } else if (tag instanceof ImageCheckboxField) {

                        ImageCheckboxField mField = (ImageCheckboxField) tag;

                        if (!mField.isValid()) {

                            return new ValidationStatus(false, mField.getError());
                        } else {

                            index = mField.nextStep();
                            mField.save();

                        }
                    }
                }

                if (childAt instanceof HorizontalScrollView)

                {
                    Object tag = childAt.getTag(R.id.obj);

                    Log.i(TAG, "(childAt instance of scroll )");

                    Log.i(TAG, "(childAt instance of scroll )");
                    // A horizontally scrolled MultipleValuesField is checked, saved and asked for
                    // its next step, like the other multiple-value fields.
                    if (tag instanceof MultipleValuesField) {
                        MultipleValuesField mField = (MultipleValuesField) tag;
                        Log.i(TAG, "(childAt instance of scroll )");
                        if (!mField.isValid()) {

                            return new ValidationStatus(false, mField.getError());
                        } else {

                            mField.save();
                            index = mField.nextStep();

                        }
                    }
                }

            } catch (Exception e) {

                // Any exception from one child, such as a failed cast or a missing tag, is only
                // logged. That child is neither validated nor saved, and the loop goes on with the
                // next one.
                Log.w(TAG, e.toString());
            }
        }

        // For example, on page 2 with only a signature, index stays 2 in the loop and becomes 3
        // here.
        if (advanceByOne) {

            index = index + 1;
        }

        // In single-display mode each page moves exactly one step past its own number. For
        // example, old_index 4 gives 5, whatever the fields returned.
        if (SurveyJSONInteractor.isDisplaySingle()) {

            index = old_index + 1;
        }

        return new ValidationStatus(true, null);
    }

    // media player
    private MediaRecorder mRecorder = null;
    private MediaPlayer mPlayer = null;
    private String mFileName;
    boolean isRecording = false;
    boolean isPlaying = false;

    private void startPlaying() {

        // The path is fetched again from AudioField each time, so playback uses AudioField's
        // current clip.
        mFileName = AudioField.getAudioFilepath();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            // A failed prepare is only logged. mPlayer stays set and isPlaying is still turned on
            // by onClick, so the next Stop releases it.
            Log.e(TAG, "prepare() failed");
        }
    }

    private void stopPlaying() {
        // Needs a player created by startPlaying. Releasing it and clearing the reference frees
        // the media resources.
        mPlayer.release();
        mPlayer = null;
    }

    private void startRecording() {

        mFileName = AudioField.getAudioFilepath();

        mRecorder = new MediaRecorder();
        // MediaRecorder needs this order: the source, then the output format, then the output file
        // and the encoder, and finally prepare. The result is a 3GPP file with AMR narrowband
        // audio.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
            // An unprepared recorder cannot start, so it is released and left null.
            mRecorder.release();
            mRecorder = null;
            return;
        }

        mRecorder.start();
    }

    private void stopRecording() {

        // Called only while a recording is active, from the Stop button or from onDestroyView.
        // Stopping comes before releasing.
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
    }

    @Override
    public void onDestroyView() {
        // Leaving the step or closing the form stops a recording or playback still running. The
        // step's next view starts with both buttons at Start.
        if (isRecording) {
            stopRecording();
            isRecording = false;
        }
        if (isPlaying) {
            stopPlaying();
            isPlaying = false;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {

        String key = (String) view.getTag(R.id.key);
        String type = (String) view.getTag(R.id.type);
        int id = view.getId();
        Log.i(TAG, "ID: " + view.getId());
        Log.i(TAG, "KEY: " + key);
        // The checks below are separate ifs, so a single click is matched against every id. Only
        // the branch for the clicked view acts.
        if (id == R.id.btnSelect)
            openImageChooser();

        if (id == R.id.startRecording) {

            // The button's text holds the state. "Start Recording" starts a recording, and any
            // other text stops the one in progress.
            if (AudioField.getButtonText(id, mMainView).equals("Start Recording")) {

                if (!isPlaying) {
                    startRecording();
                    // A recorder that failed to prepare is null, and the button stays at Start.
                    if (mRecorder != null) {
                        AudioField.setButtonText(id, "Stop Recording", mMainView);
                        AudioField.setButtonBackground(id, getResources().getColor(R.color.red), mMainView);

                        isRecording = true;
                    }
                } else {

                    // Recording is refused while playback runs. The user gets a short toast, and
                    // nothing changes.
                    Toast.makeText(getContext(), "Audio playing going on..", Toast.LENGTH_SHORT).show();
                }
            } else {
                stopRecording();
                AudioField.setButtonText(id, "Start Recording", mMainView);
                AudioField.setButtonBackground(id, getResources().getColor(R.color.green), mMainView);

                isRecording = false;
            }
        }

        if (id == R.id.startPlaying) {

            // Playback follows the same text rule: "Start Playing" starts, and any other text
            // stops.
            if (AudioField.getButtonText(id, mMainView).equals("Start Playing")) {

                if (!isRecording) {
                    startPlaying();
                    AudioField.setButtonText(id, "Stop Playing", mMainView);
                    AudioField.setButtonBackground(id, getResources().getColor(R.color.red), mMainView);

                    isPlaying = true;
                } else {

                    // Playback is refused while a recording runs.
                    Toast.makeText(getContext(), "Recording going on..", Toast.LENGTH_SHORT).show();
                }
            } else {
                stopPlaying();
                AudioField.setButtonText(id, "Start Playing", mMainView);
                AudioField.setButtonBackground(id, getResources().getColor(R.color.green), mMainView);

                isPlaying = false;

            }
        }

        if (id == R.id.btnSelect_video) {
            openVideoChooser();
        }

        if (id == R.id.agree) {

            onAgreePressed();

        }

        if (id == R.id.disagree) {

            onDisagreePressed();
        }
    }

    public void onDisagreePressed() {

        // This dialog uses the platform AlertDialog, while the cancel dialog uses the support one.
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.disagree_button));
        builder.setMessage(getResources().getString(R.string.disagree_label));

// Add the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Refusing consent ends the form with status CONSENT_DISAGREE and RESULT_CANCELED.
                Intent mIntent = new Intent();
                mIntent.putExtra("status", "CONSENT_DISAGREE");
                finishWithResult(mIntent, Activity.RESULT_CANCELED);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

// Create the AlertDialog
        builder.show();
    }

    public void onAgreePressed() {

        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        builder.setTitle(getResources().getString(R.string.review_text));
        builder.setMessage(getResources().getString(R.string.agree_label));

// Add the buttons
        builder.setPositiveButton(getResources().getString(R.string.agree_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Agreeing goes through onNextClick, so the consent page is validated and advanced
                // like any other page.
                onNextClick(mMainView);
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

// Create the AlertDialog
        builder.show();
    }

    @Override
    public String getCount() {

        // The count is returned as text, and every caller parses it with Integer.parseInt.
        return mJsonApi.getCount();
    }

    /**
     * Absolute path of the file the camera is told to write. It is set in setImageUri and read
     * when the capture result arrives.
     */
    String imgPath;

    public void openImageChooser() {
        final CharSequence[] items = {"Take Photo", "Choose from gallery",
                "Cancel"};

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select PICTURE!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The choices are matched by their label text. Each intent is started with its own
                // request code, which onActivityResult uses to handle the result.
                if (items[item].equals("Take Photo")) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // The camera writes to the URI from setImageUri. That call also records the
                    // file's path for the result.
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());
                    startActivityForResult(takePictureIntent, Constants.REQUEST_IMAGE_CAPTURE);
                } else if (items[item].equals("Choose from gallery")) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), Constants.REQUEST_IMAGE);

                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });

        builder.show();
    }

    public void openVideoChooser() {
        final CharSequence[] items = {"Record Video", "Choose from gallery",
                "Cancel"};

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select Video!");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals("Record Video")) {
                    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                    // Video recording starts only if some app can handle the capture intent.
                    // Otherwise the choice does nothing.
                    if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivityForResult(takeVideoIntent, Constants.REQUEST_VIDEO_CAPTURE);
                    }

                } else if (items[item].equals("Choose from gallery")) {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("video/*");
                    startActivityForResult(Intent.createChooser(intent, "Select File"), Constants.REQUEST_VIDEO);

                } else if (items[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });

        builder.show();
    }


    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored and leave the fields unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.REQUEST_IMAGE) {
                // A gallery image comes back as a content URI, which FilePath turns into a file
                // path for the image field.
                String path = FilePath.getPath(getContext(), data.getData());
                ImageField.onImageSelected(mMainView, path);
            }
            if (requestCode == Constants.REQUEST_IMAGE_CAPTURE) {
                // A camera capture is read from the path saved before launch, not from the
                // returned intent.
                String filePath = getImagePath();
                ImageField.onImageSelected(mMainView, filePath);
            }


            // Recorded and picked videos are handled alike. The video field is updated only when a
            // URI came back.
            if (requestCode == Constants.REQUEST_VIDEO_CAPTURE || requestCode == Constants.REQUEST_VIDEO) {
                Uri selectedVideoUri = data.getData();

                String path = FilePath.getPath(getContext(), data.getData());
                if (selectedVideoUri != null) {
                    VideoField.onVideoSelected(mMainView, path);
                }
            }
        }
    }

    public Uri setImageUri() {
        // Store image in dcim
        File file = new File(Environment.getExternalStorageDirectory() + "/DCIM/", "image_" + new Date().getTime() + ".png");
        // getUriForFile needs a FileProvider declared under this authority whose paths cover the
        // DCIM file, or it throws. The file name uses the current time in milliseconds.
        Uri imgUri = FileProvider.getUriForFile(getContext(), "com.example.android.fileprovider", file);
        Uri.fromFile(file);
        this.imgPath = file.getAbsolutePath();
        return imgUri;
    }

    public String getImagePath() {
        // Null until a camera capture has been launched from this page.
        return imgPath;
    }

    @Override
    public void onButtonClick(String buttonName, Intent finishIntent, int finishResult) {
        // Field views call back with a button name. "next", "save" and "finish" are acted on, and
        // any other name is ignored.
        switch (buttonName) {
            case "next":
                onNextClick(mMainView);
                break;
            case "save":
                onSaveClick(mMainView);
                break;

            case "finish":
                finishWithResult(finishIntent, finishResult);
                break;

            default:
                break;
        }
    }

    @Override
    public void writeValue(String step, String key, String value, boolean aSingle) throws JSONException {

        try {
            // Any exception from the host is caught here, so despite the throws clause this method
            // never passes one to its caller.
            mJsonApi.writeValue(step, key, value, aSingle);
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    public CommonListener getCommonListener() {

        // The fragment itself is passed to the field builders as their listener, so field buttons
        // reach onClick and onButtonClick.
        return this;
    }
}
