/*
 * Runs the app's onboarding flow. It shows a consent or profile survey, described by JSON assets,
 * in JsonFormActivity, then turns the answers into a chain of server calls whose callbacks arrive
 * in getNetworkResponse and getNetworkError. After consent, the order is: study token (only when
 * none is stored), participant, participant token, consent, then the profile survey, its POST, and
 * finally custom questions. Each response starts the next call. The steps share state through
 * fields (participantParams, data_response, profileData, checkpoint) and through a flow checkpoint
 * persisted in SharedPrefMemory. The recheck button uses the checkpoint field to resend whichever
 * request failed on a connection error.
 */
package com.melvano.phendo.StartupPackage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.teltevia.android.researchdroid.Forms.Activities.JsonFormActivity;
import com.melvano.phendo.DashboardPackage.CustomQuestionsActivity;
import com.melvano.phendo.DashboardPackage.DashboardActivity;
import com.melvano.phendo.Network.APIRequests;
import com.melvano.phendo.Network.NetworkInterface;
import com.melvano.phendo.Network.Security;
import com.melvano.phendo.Network.Urls;
import com.melvano.phendo.R;
import com.melvano.phendo.Utils.AppUtils;
import com.melvano.phendo.Utils.SharedPrefMemory;
import com.gmail.samehadar.iosdialog.CamomileSpinner;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Acts as its own NetworkInterface, so every callServer result comes back to this instance tagged
 * with one of the REQ_ codes below.
 */
public class SurveyControllerActivity extends AppCompatActivity implements NetworkInterface, View.OnClickListener {

    // Constants
    public static final int SURVEY_CODE_PROFILE = 11;
    /**
     * Request codes for startActivityForResult; custom questions use the literal 99, which
     * onActivityResult routes separately.
     */
    public static final int SURVEY_CODE_CONSENT = 10;
    /**
     * Request codes passed to callServer and handed back to getNetworkResponse/getNetworkError to
     * tell which call finished.
     */
    final int REQ_STUDY_TOKEN = 13005;
    final int REQ_PARTICIPANT = 13001;
    final int REQ_PARTICIPANT_TOKEN = 13002;
    final int REQ_CONSENT = 13003;
    final int REQ_PROFILE = 13004;


    // Declarations
    String json;

    /**
     * Holds the request code for the next startSurvey; callers always set it together with json
     * before launching.
     */
    public int SURVEY_CODE;
    final String consent_file_path = "consent_screen.json";
    final String profile_survey_file_path =  "profile_survey.json";
    private APIRequests apiRequests;
    Security security;

    private JSONObject JsonForServer;
    SharedPrefMemory sharedPrefMemory;
    // Progress Layout
    LinearLayout progressLayout, recheckPage;
    TextView recheckButton;
    /**
     * Separate copy of the participant params, kept so the study-token callback and the recheck
     * retry can resend the participant request.
     */
    HashMap<String, String> participantParams = new HashMap<>();
    /**
     * Profile JSON body kept for the recheck retry at checkpoint 2.
     */
    String profileData = null;
    /**
     * Raw consent answers, kept until the participant token arrives so the guardian and signature
     * fields can be built for the consent call.
     */
    String data_response = null;


    String participant_token = null;
    /**
     * Retry selector for onClick: 0 before any participant request, 1 once createParticipant ran,
     * 2 once sendProfileSurvey ran.
     */
    int checkpoint = 0;

    // Spinner
    CamomileSpinner recheckSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Font
        AppUtils.setDefaultFont("fonts/HelveticaNeueLight.ttf");

        security = new Security(this);
        setContentView(R.layout.activity_survey_controller);
        recheckButton = findViewById(R.id.recheck_button);
        recheckButton.setOnClickListener(this);
        progressLayout = findViewById(R.id.progressLayout);
        recheckPage = findViewById(R.id.recheck_page);
        recheckSpinner = findViewById(R.id.progress_spinner);
        // Passing this as the listener routes every response and error back into this activity's
        // callbacks.
        apiRequests = new APIRequests(this, this);

        try {
            JsonForServer = new JSONObject(AppUtils.loadJSONFromAsset(this, "serverFile.json"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i("Phendo","Inside SURVEY Controller Activity");
        // Selects which asset survey to load; only "TYPE_CONSENT" and "TYPE_PROFILE_SURVEY" set
        // json and SURVEY_CODE.
        String which_screen = getIntent().getStringExtra("ACTIVITY_REQUEST_TYPE");

        sharedPrefMemory = new SharedPrefMemory(SurveyControllerActivity.this, MODE_MULTI_PROCESS, true);

        switch (which_screen) {
            case "TYPE_CONSENT":
                json = AppUtils.loadJSONFromAsset(this, consent_file_path);
                SURVEY_CODE = SURVEY_CODE_CONSENT;
                break;
            case "TYPE_PROFILE_SURVEY":
                json = AppUtils.loadJSONFromAsset(this, profile_survey_file_path);
                SURVEY_CODE = SURVEY_CODE_PROFILE;
                break;
        }
        // The survey is launched at once; this activity's own layout only serves as a progress and
        // recheck backdrop.
        startSurvey();
    }

    /**
     * Uses whatever json and SURVEY_CODE hold at call time; the form's result returns to
     * onActivityResult under that code.
     */
    public void startSurvey() {
        Intent intent = new Intent(this, JsonFormActivity.class);
        intent.putExtra("survey_json", json);
        startActivityForResult(intent, SURVEY_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each request code matches at most one of these checks, so exactly one handler (or none)
        // runs per result.
        if (requestCode == SURVEY_CODE_CONSENT) {
            handleConsentResult(resultCode, data);
        }
        if (requestCode == SURVEY_CODE_PROFILE) {
            handleProfileSurveyResult(resultCode, data);
        }
        if (requestCode == 99) {
            handleCustomQuestionResult(resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * OK posts the converted answers. A cancel that carries data records checkpoint 6 and, on
     * STATUS_UNSUCCESS, moves on to custom questions. A cancel with no data restarts MainActivity
     * and then sends the user to the home screen.
     */
    private void handleProfileSurveyResult(int resultCode, Intent data) {

        String status = "";
        String jsonData;
        if (resultCode == Activity.RESULT_OK) {

            jsonData = data.getStringExtra("json_data");
            String json = createProfileJsonForServer(jsonData);
            sendProfileSurvey(json);

        } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
            try {
                status = data.getStringExtra("status");
                // Checkpoint 6 is written before the status is examined, so every cancel that
                // returns data records it.
                sharedPrefMemory.setFlowCheckpoint(6);
                sharedPrefMemory.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (status.equals("STATUS_UNSUCCESS")) {
                String custom_questions_json = AppUtils.loadJSONFromAsset(this, "custom_profile_ques.json");
                startCustomQuestionActivity(custom_questions_json, 99);
            }
        } else if (resultCode == Activity.RESULT_CANCELED && data == null) {

            startMainActivity();
            // The HOME intent after MainActivity puts the freshly started task in the background
            // instead of showing it.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Handles the consent form: OK starts the server chain, and the cancel statuses decide between
     * returning to MainActivity and repeating the form.
     */
    private void handleConsentResult(int resultCode, Intent data) {
        String status = "";
        String jsonData;
        HashMap<String, String> params;
        if (resultCode == Activity.RESULT_OK) {

            jsonData = data.getStringExtra("json_data");
            data_response = jsonData;
            // Now must be saved and server request is to be sent
            String[] participant_elements = {"first_name", "last_name", "email", "25"};
            params = createParams(jsonData, participant_elements, true);
            participantParams = (HashMap<String, String>) params.clone();
            // Without a stored study token, one is fetched first; its callback then calls
            // createParticipant with participantParams.
            if (sharedPrefMemory.getStudyToken().isEmpty()) {
                generateStudyToken();
            } else {
                createParticipant(params);
            }

        }
        if (resultCode == Activity.RESULT_CANCELED && data != null) {
            try {
                status = data.getStringExtra("status");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // CONSENT_DISAGREE and CONSENT_CANCEL leave the stored checkpoint as it is, while
            // STATUS_UNSUCCESS and a cancel with no data both store 4 before returning.
            if (status.equals("CONSENT_DISAGREE")) {
                startMainActivity();
            } else if (status.equals("STATUS_UNSUCCESS")) {
                sharedPrefMemory.setFlowCheckpoint(4);
                sharedPrefMemory.commit();
                startMainActivity();
                Log.i("Phendo", "User disagreed the consent, Starting Main Activity");
            } else if (status.equals("NO_CONSENT_SCREENS")) {
                Log.i("Phendo", "No consent screen present, starting consent confirmation");
            } else if (status.equals("CONSENT_CANCEL")) {
                Log.i("Phendo", "User cancelled the consent. starting Main Activity");
                startMainActivity();

            } else if (status.equals("RESULT_REPEAT_CONSENT")) {
                // Reloads the consent asset and relaunches the form under the consent code,
                // looping until another result arrives.
                json = AppUtils.loadJSONFromAsset(this, consent_file_path);
                SURVEY_CODE = SURVEY_CODE_CONSENT;
                startSurvey();
            }
        } else if (resultCode == Activity.RESULT_CANCELED && data == null) {
            sharedPrefMemory.setFlowCheckpoint(4);
            sharedPrefMemory.commit();
            startMainActivity();
        }
    }

    private void startMainActivity() {
        // NEW_TASK with CLEAR_TASK removes the existing task, this activity included, so
        // MainActivity becomes the task root.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Only RESULT_OK moves on to the dashboard; any other result leaves this activity showing.
     */
    private void handleCustomQuestionResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(this, DashboardActivity.class);
            startActivity(intent);
        }
    }

    public void startCustomQuestionActivity(String json, int request_code) {

        // Records checkpoint 3 before launch. After a REQ_PROFILE success, which stores 6 first,
        // this overwrites it, so the stored value ends at 3.
        sharedPrefMemory = new SharedPrefMemory(SurveyControllerActivity.this, MODE_MULTI_PROCESS, true);
        sharedPrefMemory.setFlowCheckpoint(3);
        sharedPrefMemory.commit();
        Intent intent = new Intent(this, CustomQuestionsActivity.class);
        intent.putExtra("survey_json", json);
        intent.putExtra("back", "Continue");
        // The custom question screen starts with an empty item list.
        intent.putParcelableArrayListExtra("custom_item_list", new ArrayList<>());
        startActivityForResult(intent, request_code);
    }

    /**
     * Proves the client by hashing the study id with the client secret; the token in the response
     * is parsed and stored in the REQ_STUDY_TOKEN branch.
     */
    private void generateStudyToken() {
        String study_id = String.valueOf(security.getStudyId());
        HashMap<String, String> study_token_params = new HashMap<>();
        study_token_params.put("study_id", study_id);
        study_token_params.put("hash", Security.generateHash(study_id, security.getClientSecret()));
        Log.i("Phendo","Preforming Api Request for Study Token");
        // The progress overlay stays up until an error callback or a later success branch hides
        // it.
        progressLayout.setVisibility(View.VISIBLE);
        apiRequests.callServer(Urls.studyToken_URL, Request.Method.POST, study_token_params, new HashMap<String, String>(), REQ_STUDY_TOKEN);
    }

    public void createParticipant(final HashMap<String, String> params) {
        // Checkpoint 1 makes a connection-failure retry resend this participant request.
        checkpoint = 1;
        progressLayout.setVisibility(View.VISIBLE);
        apiRequests.callServer(Urls.participant_URL, Request.Method.POST, params, security.getStudyToken(), REQ_PARTICIPANT);
    }

    /**
     * Reads the UUID stored by the REQ_PARTICIPANT response, so it must run after that response
     * has been saved.
     */
    private void createParticipantToken() {
        String participant_id = sharedPrefMemory.getParticipantUuid();
        String secret = sharedPrefMemory.getClientSecret();
        HashMap<String, String> participant_params = new HashMap<>();
        participant_params.put("participant_id", participant_id);
        participant_params.put("hash", Security.generateHash(participant_id, secret));
        generateParticipantToken(participant_params);
    }

    /**
     * The token arrives later through getNetworkResponse, so the returned value is whatever
     * participant_token holds when the request is sent.
     */
    private String generateParticipantToken(HashMap<String, String> params) {
        apiRequests.callServer(Urls.participantToken_URL, Request.Method.POST, params, new Security(SurveyControllerActivity.this).getStudyToken(), REQ_PARTICIPANT_TOKEN);
        return participant_token;
    }

    private void createConsent(HashMap<String, String> params) {
        apiRequests.callServer(Urls.participantConsent_URL, Request.Method.POST, params, new Security(this).getStudyHeader(), REQ_CONSENT);
    }

    /**
     * Copies each listed answer's "value" into the request params and saves name, email and the
     * voice setting to prefs. When isFullParams is set it adds device and notification fields, and
     * it removes the guardian fields when answer "19" is "Yes".
     */
    private HashMap<String, String> createParams(String jsonData, String[] element, boolean isFullParams) {

        // Its returned whichever mandatory attributes required in server request
        HashMap<String, String> params = new HashMap<>();
        JSONObject object;
        String optValue = null;
        try {
            object = new JSONObject(jsonData);
            // Answer 19 is read before the loop because it decides whether guardian fields are
            // dropped at the end.
            optValue = object.optJSONObject("19").optString("value");
            for (String key : element) {

                // Keys missing from the answers are skipped, so they simply don't appear in the
                // params.
                JSONObject object_new = object.optJSONObject(key);
                if (object_new != null) {
                    // "25" is stored in prefs but never sent.
                    if (!key.equals("25")) {
                        params.put(key, object_new.getString("value"));
                    }
                    switch (key) {
                        case "first_name":
                            sharedPrefMemory.setFirstName(object_new.getString("value"));
                            break;
                        case "last_name":
                            sharedPrefMemory.setLastName(object_new.getString("value"));
                            break;
                        case "email":
                            sharedPrefMemory.setEmail(object_new.getString("value"));
                            break;
                        case "25":
                            sharedPrefMemory.setRecordVoiceValue(object_new.getString("value"));
                            break;
                    }
                    sharedPrefMemory.commit();

                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The full set is only for participant creation; the consent call from
        // REQ_PARTICIPANT_TOKEN passes false.
        if (isFullParams) {

            // Adding other params

            String timezone = TimeZone.getDefault().getID();
            params.put("timezone", timezone);
            params.put("enable_notifications", String.valueOf(1));
            // The SDK level is appended as a string, giving for example "ANDROID 28".
            params.put("app_os", "ANDROID " + Build.VERSION.SDK);
            params.put("is_android", String.valueOf(1));
            // Users eligible as controls are registered with is_participant 0, all others with 1.
            if(sharedPrefMemory.getEligibleAsControl()){
                params.put("is_participant", String.valueOf(0));
            }else{
                params.put("is_participant", String.valueOf(1));
            }

            // The push token is only added when one is available at this moment.
            final String gcm_token = FirebaseInstanceId.getInstance().getToken();
            if (gcm_token != null) {
                params.put("gcm_token", gcm_token);
            }
        }
        // Example: with the consent element list, a "Yes" for 19 removes all four guardian keys,
        // leaving only "signature".
        if (optValue.equals("Yes")) {
            params.remove("guardian_first_name");
            params.remove("guardian_last_name");
            params.remove("guardian_email");
            params.remove("guardian_signature");
        }
        return params;
    }

    /**
     * Converts the answers map, keyed by numeric question ids, into {"observations":[...]}. Each
     * entry is built from the AppUtils question template and has question_survey, one typed value
     * field and a children array.
     */
    public String createProfileJsonForServer(String jsonData) {
        Math.random();
        JSONObject react_profile = null;

        try {
            react_profile = new JSONObject();
            JSONArray react_parent = new JSONArray();

            JSONObject react_object = new JSONObject(jsonData);
            Iterator<String> keys = react_object.keys();

            while (keys.hasNext()) {
                String key = keys.next();

                JSONArray child_array = new JSONArray();
                JSONObject child_object = react_object.getJSONObject(key);
                JSONObject parent_object = new JSONObject(AppUtils.getQuestionMap());
                // Keys must be numeric strings; Integer.valueOf throws NumberFormatException
                // otherwise, which the JSONException handler does not catch.
                parent_object.put("question_survey", Integer.valueOf(key));
                // Answer types other than these three keep the template's value fields unchanged.
                switch (child_object.optString("type")) {

                    case "String":
                        parent_object.put("str_value",
                                child_object.optString("value"));
                        break;

                    case "date":
                        parent_object.put("date_value",
                                AppUtils.getDateValue(child_object.optString("value")));
                        break;

                    case "Double":
                        parent_object.put("double_value",
                                child_object.optString("value"));
                        break;
                }
                // Question 201 is sent as int_value, with str_value blanked, whatever its declared
                // type.
                if (key.equals("201")) {

                    parent_object.put("str_value", "");
                    parent_object.put("int_value", child_object.optString("value"));
                }

                if(key.equals("280")){

                    // The next answer belongs to this question and is sent as its child
                    JSONObject grand_child_object = new JSONObject(AppUtils.getQuestionMap());
                    // Consumes the next key from the iterator, so that answer is not emitted as
                    // its own observation and becomes this question's child instead.
                    JSONObject grand_child = react_object.getJSONObject(keys.next());
                    // The follow-up answer is always filed under question 750.
                    grand_child_object.put("question_survey", 750);
                    grand_child_object.put("str_value",
                            grand_child.getString("value"));
                    // Example: 280 with value "3" followed by an answer "x" yields one observation
                    // with question_survey 280, double_value "3" and str_value " ", plus one child
                    // with question_survey 750 and str_value "x".
                    parent_object.put("str_value", " ");
                    parent_object.put("double_value",
                            child_object.optString("value"));
                    child_array.put(grand_child_object);
                }
                parent_object.put("children", child_array);
                react_parent.put(parent_object);
            }
            react_profile.put("observations", react_parent);
            JSONArray react_profile_array = new JSONArray();
            react_profile_array.put(react_profile);
            HashMap<String, String> react_profile_map = new HashMap<>();
            react_profile_map.put("observations", String.valueOf(react_parent));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If the answers fail to parse, react_profile is still the empty object created first, so
        // the result is "{}".
        return String.valueOf(react_profile);
    }

    private void sendProfileSurvey(String params) {

        // Survey 130 receives the profile; the body and checkpoint 2 are kept so the recheck
        // button can resend it.
        String req_url = Urls.getSurveyURL(130);
        profileData = params;
        progressLayout.setVisibility(View.VISIBLE);
        checkpoint = 2;
        apiRequests.callServer(req_url, Request.Method.POST, params, new Security(this).getStudyHeader(), REQ_PROFILE);
    }


    /**
     * Each case stores what the server returned and starts the next step of the chain.
     */
    @Override
    public void getNetworkResponse(String response, int Req_Code) {
        switch (Req_Code) {
            case REQ_STUDY_TOKEN:
                // Once stored, later consent submissions find a non-empty token and go straight to
                // createParticipant.
                String study_token = Security.parseResponse(response);
                sharedPrefMemory.setStudyToken(study_token);
                sharedPrefMemory.commit();
                createParticipant(participantParams);
                break;

            case REQ_PARTICIPANT:
                try {
                    JSONObject object = new JSONObject(response);
                    // The participant id and uuid sit under "data" in the response.
                    object = object.optJSONObject("data");
                    int participant_id = object.optInt("id");
                    String participant_uuid = object.optString("uuid");
                    sharedPrefMemory.setParticipantId(participant_id);
                    sharedPrefMemory.setParticipantUuid(participant_uuid);
                    Log.i("Phendo","Particiant UUID: "+participant_uuid);
                    sharedPrefMemory.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs whatever the parse outcome, using the UUID currently in prefs.
                createParticipantToken();
                break;


            case REQ_PARTICIPANT_TOKEN:
                sharedPrefMemory = new SharedPrefMemory(SurveyControllerActivity.this, MODE_MULTI_PROCESS, true);
                participant_token = Security.parseResponse(response);
                sharedPrefMemory.setParticipantToken(participant_token);
                sharedPrefMemory.commit();
                String[] elements = {"guardian_first_name", "guardian_last_name", "guardian_email", "guardian_signature", "signature"};
                // Consent params come from the saved consent answers without the device fields;
                // the guardian fields may be dropped depending on answer 19.
                HashMap<String, String> params = createParams(data_response, elements, false);
                createConsent(params);
                break;

            case REQ_CONSENT:
                progressLayout.setVisibility(View.GONE);
                json = AppUtils.loadJSONFromAsset(this, profile_survey_file_path);
                SURVEY_CODE = SURVEY_CODE_PROFILE;

                long current_time = Calendar.getInstance().getTimeInMillis();
                // Checkpoint 2 and a start time in epoch milliseconds are stored before the
                // profile survey is shown.
                sharedPrefMemory.setFlowCheckpoint(2);
                sharedPrefMemory.setStartDateTime(current_time);
                sharedPrefMemory.commit();

                startSurvey();
                break;

            case REQ_PROFILE:
                progressLayout.setVisibility(View.GONE);
                // Stores 6, which startCustomQuestionActivity then replaces with 3.
                sharedPrefMemory.setFlowCheckpoint(6);
                sharedPrefMemory.commit();
                String custom_questions_json = AppUtils.loadJSONFromAsset(this, "custom_profile_ques.json");
                startCustomQuestionActivity(custom_questions_json, 99);
                break;
        }
    }


    @Override
    public void getNetworkError(VolleyError error, int Req_Code) {
        // The progress overlay is hidden for every failed request before the code-specific
        // handling.
        progressLayout.setVisibility(View.GONE);
        NetworkResponse response = error.networkResponse;
        String errorMsg = null;
        switch (Req_Code) {
            case REQ_STUDY_TOKEN:
                Toast.makeText(this, "Something went wrong. Please try again later", Toast.LENGTH_SHORT).show();
                break;
            case REQ_PARTICIPANT:
                // Connection failures show the recheck page; because checkpoint is 1 here, the
                // button resends the participant request.
                if (error instanceof NoConnectionError || error instanceof TimeoutError) {
                    Log.i("Phendo","Connection Issue!\n" + error+"\n"+"Req Code 13001");
                    recheckPage.setVisibility(View.VISIBLE);
                } else {
                    if (response != null && response.data != null) {
                        String responseBody = new String(response.data);
                        try {
                            JSONObject errorResponse = new JSONObject(responseBody);
                            String errorMessage = errorResponse.optString("error");
                            // An "exists" error stores checkpoint -1 and replaces the task with
                            // AlreadyRegisteredActivity.
                            if (errorMessage.equals("participant exsists") || errorMessage.equals("participant exists")) {
                                sharedPrefMemory.setFlowCheckpoint(-1);
                                sharedPrefMemory.commit();
                                Intent intent = new Intent(this, AlreadyRegisteredActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case REQ_PARTICIPANT_TOKEN:
                Toast.makeText(this, "Something went wrong. Please try again later", Toast.LENGTH_SHORT).show();
                if (response != null && response.data != null) {
                    errorMsg = new String(response.data);
                }
                Log.e("Phendo","Error Response token"+error+"\n"+errorMsg);
                break;
            case REQ_CONSENT:
                if (response != null && response.data != null) {
                    errorMsg = new String(response.data);
                }
                Log.e("Phendo","Error Response Consent"+error+"\n"+errorMsg);
                // A connection failure on consent still moves the user on to the profile survey at
                // checkpoint 2; other consent errors are only logged.
                if (error instanceof NoConnectionError || error instanceof TimeoutError) {
                    json = AppUtils.loadJSONFromAsset(this, profile_survey_file_path);
                    SURVEY_CODE = SURVEY_CODE_PROFILE;
                    sharedPrefMemory.setFlowCheckpoint(2);
                    sharedPrefMemory.commit();
                    startSurvey();
                }
                break;

            case REQ_PROFILE:
                if (error instanceof NoConnectionError || error instanceof TimeoutError) {
                    Log.i("Phendo","Connection Issue!\n" + error+"\n"+"Req Code: 13004");
                    recheckPage.setVisibility(View.VISIBLE);
                    // Breaking here skips the error-body logging below for connection failures.
                    break;
                }
                if (response != null && response.data != null) {
                    errorMsg = new String(response.data);
                }
                Log.e("Phendo","Error Response profile"+error+"\n"+errorMsg);
                break;
        }

    }

    @Override
    public void onClick(View view) {

        // The recheck button is the only view this listener handles.
        switch (view.getId()) {

            case R.id.recheck_button:

                // Retry the request that failed at the current checkpoint
                switch (checkpoint) {
                    case 1:
                        apiRequests.callServer(Urls.participant_URL, Request.Method.POST, participantParams, security.getStudyToken(), REQ_PARTICIPANT);
                        break;
                    case 2:
                        apiRequests.callServer(Urls.getSurveyURL(130), Request.Method.POST, profileData, security.getStudyHeader(), REQ_PROFILE);
                        break;
                    default:
                        // Checkpoint 0 restarts from the study token, whose callback chains into
                        // createParticipant with participantParams.
                        generateStudyToken();
                        break;
                }

                // Shows the spinner for about two seconds, ticking each second, whatever the
                // request's outcome; the recheck page itself is not hidden here.
                CountDownTimer cTimer = new CountDownTimer(2000,1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        recheckSpinner.setVisibility(View.VISIBLE);
                        recheckSpinner.start();
                    }

                    @Override
                    public void onFinish() {
                        recheckSpinner.setVisibility(View.INVISIBLE);
                    }
                };
                cTimer.start();

                break;

        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the default font set in onCreate applies to
        // this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


}
