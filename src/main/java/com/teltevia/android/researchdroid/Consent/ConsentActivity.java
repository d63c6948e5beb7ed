/*
 * Runs a consent flow from a JSON description passed in the "json" intent extra, turning each
 * recognised entry of data.screens into a slide and then adding a review slide built from the
 * whole JSON text. init fills the static list of accepted screen types before parsing, because
 * addScreensToConsent filters against it. Every exit sets a result before finishing. Agreeing
 * returns RESULT_OK, while disagreeing, cancelling or having no usable screens returns
 * RESULT_CANCELED with a status extra saying which. A result from the confirm request is passed
 * straight up to the caller.
 */
package com.teltevia.android.researchdroid.Consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.teltevia.android.researchdroid.Constants;
import com.teltevia.android.researchdroid.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ConsentActivity extends ResearchKitBrain {

    static String TAG = "Researchdroid";
    private static int REQUEST_CODE_CONSENT_CONFIRM = 1;
    /**
     * Static so getScreenList can be called without an instance; it is null until the first init
     * and is replaced with a fresh list on each init.
     */
    static ArrayList<String> screen_names ;
    boolean require_signature;
    boolean require_name;

    @Override
    public void init(Bundle savedInstance){
        //initialise default font
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(getResources().getString(R.string.font_family))
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        //Receives JSON Intent from MainActivity
        String jsonString = getIntent().getStringExtra("json");
        Log.i(TAG,"JSON received in ConsentActivity: \n"+jsonString);
        // Must run before parseJson, since addScreensToConsent checks each screen type against
        // this list.
        populateScreenList();

        // When the JSON is malformed or lacks data.screens, the activity ends as it does for an
        // empty screens array.
        try {
            // A JSONException thrown while building slides, for example by a screen without an
            // elements array, also lands in the catch, so the activity ends with
            // RESULT_NO_CONSENT_SCREENS even if some slides were already added.
            parseJson(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            Intent result_intent = new Intent();
            result_intent.putExtra(Constants.ACTIVITY_STATUS, Constants.RESULT_NO_CONSENT_SCREENS);
            finishWithResult(result_intent,RESULT_CANCELED);
        }

    }

    private void populateScreenList() {
        // A new list on each call, so a repeated init adds no duplicate entries; slide order
        // follows the JSON array, not this list.
        screen_names = new ArrayList<>();
        screen_names.add("consent_overview");
        screen_names.add("consent_data_gathering");
        screen_names.add("consent_privacy");
        screen_names.add("consent_data_use");
        screen_names.add("consent_time_commitment");
        screen_names.add("consent_surveys");
        screen_names.add("consent_tasks");
        screen_names.add("consent_withdrawal");
        screen_names.add("consent_custom");
    }

    public static ArrayList<String> getScreenList() {
        return screen_names;
    }

    /**
     * data and screens are read with get methods, so a missing key throws JSONException to init
     * rather than yielding an empty array.
     */
    private void parseJson(String jsonString) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonString);
        JSONObject data_obj = jsonObject.getJSONObject("data");
        JSONArray screens_arr = data_obj.getJSONArray("screens");

        if(screens_arr.length() > 0){
            addScreensToConsent(screens_arr);
            // The review slide is added after all screen slides and receives the whole JSON text,
            // not just the screens.
            addSlidefragment(Review.newInstance(jsonString));
        }else{
            Intent result_intent = new Intent();
            result_intent.putExtra(Constants.ACTIVITY_STATUS, Constants.RESULT_NO_CONSENT_SCREENS);
            finishWithResult(result_intent,RESULT_CANCELED);
        }

    }

    /**
     * A screen whose type is not in the list is skipped without notice. title and both
     * descriptions start as null for each screen, so a screen that lacks an element passes null.
     */
    public void addScreensToConsent(JSONArray screens_arr) throws JSONException {

        for(int i=0; i<screens_arr.length(); i++){
            JSONObject screen = screens_arr.getJSONObject(i);
            // optString gives "" for a missing type, which is not in the list, so such a screen is
            // skipped.
            String screen_name = screen.optString("type");

            if(getScreenList().contains(screen_name)){
                String title = null, short_desc = null, long_desc = null;
                // Unlike type, the elements, element and properties keys are required:
                // getJSONArray, getString and getJSONObject throw JSONException when they are
                // missing.
                JSONArray elements = screen.getJSONArray("elements");

                for(int k=0; k < elements.length(); k++){
                    JSONObject element_obj = elements.getJSONObject(k);
                    String element_name = element_obj.getString("element");
                    JSONObject prop = element_obj.getJSONObject("properties");
                    switch (element_name){
                        case "title" :
                            // String.valueOf turns the properties object back into JSON text, so
                            // the slide receives JSON, not display text;
                            // ConsentLayoutFragmentDynamic parses long_desc for its text_value.
                            title = String.valueOf(prop);
                            break;
                        case "short_description" :
                            short_desc = String.valueOf(prop);
                            break;
                        case "long_description" :
                            long_desc = String.valueOf(prop);
                            break;
                        // description and long_description fill the same slot, and a later element
                        // overwrites an earlier one; elements [long_description A, description B]
                        // leave long_desc holding B's properties.
                        case "description" :
                            long_desc = String.valueOf(prop);
                            break;
                    }

                }
                addSlide(R.layout.consent_layout,title,short_desc,long_desc,screen_name);
            }
        }
    }

    @Override
    public void onDisagreePressed() {
        // Only the positive button ends the activity, with RESULT_CANCELED and RESULT_DISAGREE;
        // the negative button just closes the dialog and leaves the user on the current slide.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.disagree_button));
        alert.setMessage(getResources().getString(R.string.disagree_label));
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent result_intent = new Intent();
                result_intent.putExtra(Constants.ACTIVITY_STATUS,Constants.RESULT_DISAGREE);
                finishWithResult(result_intent,RESULT_CANCELED);
            }
        });

        alert.setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Canceled.
                dialog.cancel();
            }
        });
        alert.show();
    }

    @Override
    public void onAgreePressed() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.agree_button));
        alert.setMessage(getResources().getString(R.string.agree_label));
        alert.setPositiveButton(getResources().getString(R.string.agree_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The agree result carries no status extra; RESULT_OK alone marks success, which
                // is what MainActivity checks for REQUEST_CODE_CONSENT.
                Intent result_intent = new Intent();

                finishWithResult(result_intent,RESULT_OK);

            }
        });

        alert.setNegativeButton(getResources().getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Canceled.
                dialog.cancel();
            }
        });
        alert.show();
    }

    @Override
    protected void onCancelPressed(){
        // Cancel ends at once with no confirmation dialog, unlike agree and disagree.
        Intent result_intent = new Intent();
        result_intent.putExtra(Constants.ACTIVITY_STATUS,Constants.RESULT_CANCEL);
        finishWithResult(result_intent,RESULT_CANCELED);
    }

    @Override
    public void onDotSelected(int index){

        super.onDotSelected(index);
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the default font set in init apply to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent result_data){
        super.onActivityResult(requestCode,resultCode,result_data);

        // The confirm result is passed up with the resultCode the confirm step returned.
        if(requestCode == REQUEST_CODE_CONSENT_CONFIRM){
            setResult(resultCode,result_data);
            finish();
        }

    }
    public void finishWithResult(Intent result_intent,int resultCode){
        // setResult must come before finish; a result set after finish is not delivered to the
        // caller.
        setResult(resultCode,result_intent);
        finish();
    }

}
