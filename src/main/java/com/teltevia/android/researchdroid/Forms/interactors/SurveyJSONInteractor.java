/*
 * Turns survey JSON into a flat list of Android views for a form. getViews reads display_type. The
 * value single means a page whose questions array is expanded in order with single set to true;
 * any other value treats the whole object as one question with single false. getJsonViews switches
 * on the type, logs the JSON, builds the matching field class and appends its view or views, and
 * an unmatched type adds nothing. The static display_single records the mode of the last getViews
 * call for isDisplaySingle.
 */
package com.teltevia.android.researchdroid.Forms.interactors;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.teltevia.android.researchdroid.Forms.Utils.ParseJson;
import com.teltevia.android.researchdroid.Forms.fields.AudioField;
import com.teltevia.android.researchdroid.Forms.fields.CheckBoxField;
import com.teltevia.android.researchdroid.Forms.fields.CheckBoxTextField;
import com.teltevia.android.researchdroid.Forms.fields.ConsentField;
import com.teltevia.android.researchdroid.Forms.fields.DateTimeField;
import com.teltevia.android.researchdroid.Forms.fields.EmailField;
import com.teltevia.android.researchdroid.Forms.fields.GridField;
import com.teltevia.android.researchdroid.Forms.fields.GridRadioFieldDub;
import com.teltevia.android.researchdroid.Forms.fields.ImageCheckboxField;
import com.teltevia.android.researchdroid.Forms.fields.ImageField;
import com.teltevia.android.researchdroid.Forms.fields.Instruction;
import com.teltevia.android.researchdroid.Forms.fields.IntegerField;
import com.teltevia.android.researchdroid.Forms.fields.Label;
import com.teltevia.android.researchdroid.Forms.fields.LocationField;
import com.teltevia.android.researchdroid.Forms.fields.PasswordField;
import com.teltevia.android.researchdroid.Forms.fields.PhoneField;
import com.teltevia.android.researchdroid.Forms.fields.RadioField;
import com.teltevia.android.researchdroid.Forms.fields.RadioGridField;
import com.teltevia.android.researchdroid.Forms.fields.RadioTextField;
import com.teltevia.android.researchdroid.Forms.fields.ReviewField;
import com.teltevia.android.researchdroid.Forms.fields.SeekbarField;
import com.teltevia.android.researchdroid.Forms.fields.SignatureField;
import com.teltevia.android.researchdroid.Forms.fields.SpinnerField;
import com.teltevia.android.researchdroid.Forms.fields.TextArea;
import com.teltevia.android.researchdroid.Forms.fields.VideoField;
import com.teltevia.android.researchdroid.Forms.interfaces.CommonListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyJSONInteractor {
    private static final String TAG = "FormInteractor";
    /**
     * Shared by every form; if reading display_type throws, it keeps the value from the previous
     * call.
     */
    private static boolean display_single;

    /**
     * Only static methods are offered, so no instance is made.
     */
    private SurveyJSONInteractor() {

    }

    public static List<View> getViews(JSONObject json, Context context, CommonListener listener, int ordinal) {
        List<View> views = new ArrayList<>();

        try {
            // A missing key throws JSONException and an empty list is returned; a non-string value
            // throws ClassCastException, which the catch below does not handle.
            String display_type = (String) json.get("display_type");


            if(display_type.equals("single")){

                display_single=true;


                // Questions are built in order into one views list, so if question three of five
                // fails to parse, the views of the first two are still returned and the rest are
                // skipped.
                JSONArray questions=json.getJSONArray("questions");
                for(int i = 0; i < questions.length(); i++)
                {
                    JSONObject question= questions.getJSONObject(i);
                    String type = (String) question.get("display_type");
                    // Every question on the page receives the same ordinal.
                    views.addAll(getJsonViews(question, type, context, listener, ordinal,true));
                }

            }
            else{


                display_single=false;
                // Here the object itself is the question, so its own display_type is the one
                // already read.
                views.addAll(getJsonViews(json, display_type, context, listener, ordinal,false));

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return views;
    }



    private static List<View> getJsonViews(JSONObject json, String display_type, Context context, CommonListener listener, int ordinal,boolean single) throws JSONException {


        List<View> views = new ArrayList<>();




        // Matching is exact and case-sensitive; a type with no case leaves views empty.
        switch (display_type) {

            case "label":
                Log.i(TAG, "***LABEL JSON***\n" + json + "\n---------------");

                views.add(new Label(context, json).getView());
                break;


            case "edit_text":

                Log.i(TAG, "***EDIT_TEXT JSON***\n" + json + "\n---------------");

                // edit_text and text build the same multi-line TextArea, with the required flag
                // taken from ParseJson.isRequiredInput.
                views.addAll(new TextArea(json, context, ParseJson.isRequiredInput(json), ordinal,single).getView());

                break;


            case "text":

                Log.i(TAG, "***TEXT JSON***\n" + json + "\n---------------");

                views.addAll(new TextArea(json, context, ParseJson.isRequiredInput(json), ordinal,single).getView());
                break;


            case "email":

                Log.i(TAG, "***EMAIL_TEXT JSON***\n" + json + "\n---------------");

                // The typed text fields all take the same arguments: the JSON, the context, the
                // required flag, the ordinal and the single flag.
                views.addAll(new EmailField(json, context, ParseJson.isRequiredInput(json), ordinal,single).getView());
                break;


            case "phone":

                Log.i(TAG, "***PHONE_TEXT JSON***\n" + json + "\n---------------");

                views.addAll(new PhoneField(json, context, ParseJson.isRequiredInput(json), ordinal,single).getView());
                break;


            case "password":

                Log.i(TAG, "***PHONE_TEXT JSON***\n" + json + "\n---------------");

                views.addAll(new PasswordField(json, context, ParseJson.isRequiredInput(json), ordinal,single).getView());
                break;


            case "integer":

                Log.i(TAG, "***INTEGER_TEXT JSON***\n" + json + "\n---------------");

                views.addAll(new IntegerField(json, context, ParseJson.isRequiredInput(json), ordinal,single).getView());
                break;

            case "signature":

                Log.i(TAG, "***SIGNATURE JSON***\n" + json + "\n---------------");

                // The signature field gets the required flag and single flag but no ordinal or
                // listener.
                views.add(new SignatureField(json, context,ParseJson.isRequiredInput(json),single).getView());
                break;

            case "checkbox":

                Log.i(TAG, "***CHECK_BOX JSON***\n" + json + "\n---------------");

                // Option-based fields get the listener and ordinal, and no required flag is passed
                // in.
                views.addAll(new CheckBoxField(context, json, listener,ordinal,single).getViews());

                break;

            case "text_checkbox":

                Log.i(TAG, "***CHECK_BOX_TEXT JSON***\n" + json + "\n---------------");

                views.addAll(new CheckBoxTextField(context, json, listener,ordinal,single).getViews());
                break;

            case"radio":

                Log.i(TAG, "***RADIO JSON***\n" + json + "\n---------------");

                views.addAll(new RadioField(context, json, listener,ordinal,single).getViews());
                break;


            case "text_radio":

                Log.i(TAG, "***RADIO TEXT JSON***\n" + json + "\n---------------");

                views.addAll(new RadioTextField(context, json, listener,ordinal,single).getViews());
                break;

            case "dropdown":

                Log.i(TAG, "***SPINNER JSON***\n" + json + "\n---------------");

                // SpinnerField gets no required flag here; its getView uses the inherited
                // is_required instead.
                views.addAll(new SpinnerField(json, context, listener,ordinal,single).getView());
                break;

            case "picture":

                Log.i(TAG, "***IMAGE JSON***\n" + json + "\n---------------");

                // Media fields return a single view, so add is used instead of addAll.
                views.add(new ImageField(context, json, listener,single).getView());
                break;

            case "audio":

                Log.i(TAG, "***AUDIO JSON***\n" + json + "\n---------------");
                views.add(new AudioField(context, json, listener,single).getView());
                break;

            case "video":

                Log.i(TAG, "***AUDIO JSON***\n" + json + "\n---------------");
                // VideoField and LocationField get no single flag; VideoField reads is_required
                // from the JSON itself.
                views.add(new VideoField(context, json, listener).getView());
                break;

            case "location":

                Log.i(TAG, "***AUDIO JSON***\n" + json + "\n---------------");
                views.add(new LocationField(context, json, listener).getView());
                break;

            case "date":

                Log.i(TAG, "***DATE_TEXT JSON***\n" + json + "\n---------------");
                // date and time make the same call, so any difference between them can come only
                // from the JSON.
                views.addAll(new DateTimeField(json, context, ParseJson.isRequiredInput(json), ordinal,single).getView());
                break;


            case "time":
                Log.i(TAG, "***TIME_TEXT JSON***\n" + json + "\n---------------");
                views.addAll(new DateTimeField(json, context, ParseJson.isRequiredInput(json), ordinal,single).getView());
                break;

            case "instruction":
                // Unlike the other cases, the JSON itself is not logged.
                Log.i(TAG, "***INSTRUCTION_TEXT JSON***");
                views.add(new Instruction(context, json).getView());
                break;

            case "scale":
                Log.i(TAG, "***SEEKBAR_TEXT JSON***\n" + json + "\n---------------");
                // SeekbarField gets only the JSON and context: no listener, ordinal, single flag
                // or required flag.
                views.addAll(new SeekbarField(json, context).getView());
                break;

            case "consent_screen":
                Log.i(TAG, "***CONSENT_SCREEN JSON***\n" + json + "\n---------------");

                // The consent screen and review each get the listener but no single flag.
                views.add(new ConsentField(context, json, listener).getView());
                break;

            case "consent_review":
                Log.i(TAG, "***CONSENT_SCREEN JSON***\n" + json + "\n---------------");

                views.add(new ReviewField(context, json, listener).getView());
                break;

            case "image_radio_grid":

                Log.i(TAG, "***GRID JSON***\n" + json + "\n---------------");
                // GridField gets the ordinal but no listener or single flag.
                views.addAll(new GridField(context, json, ordinal).getView());
                Log.i(TAG,"after grid");
                break;

            case "grid_radio":

                Log.i(TAG, "***GRID JSON***\n" + json + "\n---------------");
                views.addAll(new GridRadioFieldDub(context, json, listener,ordinal,single).getViews());
                break;

            case "radio_grid-matrix":

                Log.i(TAG, "***GRID JSON***\n" + json + "\n---------------");
                // The case label mixes an underscore and a hyphen, and the JSON must spell it the
                // same way.
                views.addAll(new RadioGridField(context, json, listener,ordinal,single).getViews());
                break;
            case "image_checkbox":

                Log.i(TAG, "***imagecheckbox JSON***\n" + json + "\n---------------");
                // ImageCheckboxField gets the ordinal and single flag but no listener.
                views.addAll(new ImageCheckboxField(context, json,ordinal,single).getViews());
                break;

        }
        return views;

    }

    /**
     * Reflects the last getViews call for any form, and is false before the first.
     */
    public static boolean isDisplaySingle(){
        return display_single;
    }
}
