/*
 * Steps the user through the "questions" array in the "survey_json" extra, one
 * FragmentCustomQuestion at a time. When the fragment reports answers through getNextQuestion, the
 * current question's type picks a survey id and a payload builder. sendCustomData then POSTs the
 * payload with request code 1, keeps the body and URL for a retry, and writes the answered names
 * to a per-type cache in SharedPrefMemory. A successful reply advances questionPosition and shows
 * the next question or finishes with RESULT_OK; on a connection or timeout error the screen either
 * finishes or shows a recheck page whose button resends the stored payload. type and surveyID are
 * shared fields, so createJsonForServer has to run before sendCustomData reads surveyID.
 */
package com.melvano.phendo.DashboardPackage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melvano.phendo.ModelsAndAdapters.Item;
import com.melvano.phendo.Network.APIRequests;
import com.melvano.phendo.Network.NetworkInterface;
import com.melvano.phendo.Network.Security;
import com.melvano.phendo.Network.Urls;
import com.melvano.phendo.R;
import com.melvano.phendo.Utils.AppUtils;
import com.melvano.phendo.Utils.ReadWriteJsonFileUtils;
import com.melvano.phendo.Utils.SharedPrefMemory;
import com.gmail.samehadar.iosdialog.CamomileSpinner;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CustomQuestionsActivity extends AppCompatActivity implements FragmentCustomQuestion.OnFragmentInteractionListener, NetworkInterface, View.OnClickListener {

    CamomileSpinner spinner;
    /**
     * The current question object; its "type" is copied into type.
     */
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    /**
     * Index into jsonArray; starts at 0 because onCreate shows item 0 itself. A screen rebuilt
     * after a rotation takes it back from onSaveInstanceState.
     */
    private Integer questionPosition = 0;
    /**
     * The type of the question on screen. createJsonForServer switches on it, and an unrecognized
     * or empty value produces no payload.
     */
    private String type;
    private FragmentCustomQuestion mFragmentQuestion = new FragmentCustomQuestion();
    private FragmentManager fragmentManager = getSupportFragmentManager();
    private ArrayList<Item> list;
    private JSONObject customSurvey;
    /**
     * Set as a side effect of createJsonForServer and read by sendCustomData to build the URL and
     * choose the cache, so the two must run in that order.
     */
    private String surveyID;
    private APIRequests apiRequests;
    private SharedPrefMemory mSharedPrefMemory;
    /**
     * The body and URL of the last POST, kept so the recheck button can resend the same request
     * after a connection failure.
     */
    private String customCacheData = null;
    private String customDataUrl = null;
    /**
     * The label from the "back" extra. The first fragment shows it, and getNetworkError compares
     * it with "Back To Profile" to decide whether a failed connection closes the screen.
     */
    private String backLabel = null;
    private LinearLayout recheckPage;
    private TextView recheckButton;
    private CamomileSpinner recheckSpinner;
    private String cacheJson = null;
    private int question_survey = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_questions);

        spinner = (CamomileSpinner) findViewById(R.id.progress_spinner);

        recheckPage = (LinearLayout) findViewById(R.id.recheck_page);
        recheckButton = (TextView) findViewById(R.id.recheck_button);
        recheckButton.setOnClickListener(this);
        recheckSpinner=(CamomileSpinner)findViewById(R.id.spinner);

        AppUtils.setDefaultFont("fonts/HelveticaNeueLight.ttf");
        apiRequests = new APIRequests(this, this);
        mSharedPrefMemory = new SharedPrefMemory(this, Context.MODE_PRIVATE, true);
        // The extra must be a JSON object with a "questions" array; otherwise convertStringToJSON
        // returns null.
        String survey = getIntent().getStringExtra("survey_json");
        backLabel = getIntent().getStringExtra("back");
        list = getIntent().getParcelableArrayListExtra("custom_item_list");
        jsonArray = convertStringToJSON(survey);
        if (savedInstanceState != null)
            questionPosition = savedInstanceState.getInt("questionPosition");
        try {
            jsonObject = jsonArray.getJSONObject(questionPosition);
            // optString gives an empty string when "type" is missing, and createJsonForServer
            // later treats that as an unknown type.
            type = jsonObject.optString("type");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The first question is added with the caller's label and list; later questions replace it
        // with "Continue" and an empty list. A rebuilt screen keeps the question restored with it.
        if (savedInstanceState == null)
            fragmentManager.beginTransaction().add(R.id.fragment_container,
                    FragmentCustomQuestion.newInstance(jsonObject.toString(), backLabel, list)).commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("questionPosition", questionPosition);
    }

    /**
     * Returns the "questions" array, or null if the text is not a JSON object or has no such
     * array; the error is only logged.
     */
    public JSONArray convertStringToJSON(String response) {
        JSONArray jsonArray = null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(response);
            jsonArray = jsonObject.getJSONArray("questions");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    @Override
    public void getNextQuestion(ArrayList<Item> list) {
        // The fragment hands back the answered items. The screen moves on only after the server
        // replies, in getNetworkResponse.
        saveQuestions(list);
    }

    /**
     * Called from getNetworkResponse on success. Example: with three questions, saving the third
     * raises questionPosition from 2 to 3, which is not below 3, so the activity finishes with
     * RESULT_OK and an empty intent.
     */
    public void startNextQues() {
        questionPosition = questionPosition + 1;
        int count = jsonArray.length();
        // show the next question if there is one
        if (questionPosition < count) {
            try {
                jsonObject = jsonArray.getJSONObject(questionPosition);
                // getString throws if "type" is missing. The exception is logged and no new
                // fragment is added, so the previous question stays on screen while
                // questionPosition has already advanced.
                type = jsonObject.getString("type");
                fragmentManager.beginTransaction().replace(R.id.fragment_container,
                        FragmentCustomQuestion.newInstance(jsonObject.toString(), "Continue", new ArrayList<Item>())).commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // all questions answered
        else {
            Intent intent = new Intent();
            finishWithResult(intent, RESULT_OK);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the context so that the default font set in onCreate applies to
        // inflated text views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void finishWithResult(Intent intent, int resultCode) {
        setResult(resultCode, intent);
        finish();
    }

    public void saveQuestions(ArrayList<Item> list) {
        JSONObject createdJson = createJsonForServer(list);
        sendCustomData(createdJson);
    }

    /**
     * Maps type to a survey id and a question id. The hormone, medicine and supplement types send
     * one observation per item through multipleObjects; the food and exercise types join all names
     * into one observation through singleObject. An unknown type returns null and leaves surveyID
     * unchanged.
     */
    public JSONObject createJsonForServer(ArrayList<Item> list) {
        switch (type) {
            case "hormone":
                surveyID = "1330";
                return multipleObjects(241, list);

            case "medicine":
                surveyID = "1331";
                return multipleObjects(244, list);

            case "supplement":
                surveyID = "1332";
                return multipleObjects(247, list);

            case "food_improve" :
                surveyID = "20";
                return singleObject(31,list);

            case "food_worsen" :
                surveyID = "18";
                return singleObject(30,list);

            case "exercise_improve" :
                surveyID="21";
                return singleObject(32,list);

            case "exercise_worsen" :
                surveyID="22";
                return singleObject(33,list);

            default:
                break;
        }
        return null;
    }

    /**
     * One observation per item. A dose child uses question_survey + 1 and a start-date child uses
     * question_survey + 2, e.g. hormone 241 gives 242 and 243. Their ids are the parent id + 1
     * and + 2, and both point to the parent id.
     */
    public JSONObject multipleObjects(int question_survey, ArrayList<Item> list) {
        JSONObject jsonForMultipleEntries = new JSONObject();
        try {
            customSurvey = new JSONObject();
            customSurvey.put("survey", surveyID);
            JSONArray observationsMultipleEntries = new JSONArray();
            for (int i = 0; i < list.size(); i++) {

                int maxID = 1100;
                int minID = 101;
                // Math.random() lies in [0, 1), so this gives 101 to 1099; with the +1 and +2
                // children, ids stay between 101 and 1101.
                int itemID = (int) (Math.random() * (maxID - minID) + minID);
                JSONObject objectMultipleEntries = null;
                Item medItem = list.get(i);
                String itemName = medItem.getItemName();
                String itemDose = medItem.getItemDose();
                String startedDate = null;
                if (medItem.getStartedDay() != null) {
                    // Only a set start day produces a date child.
                    startedDate = AppUtils.getDateValue(medItem.getStartedDay());
                }
                if (itemName != null) {
                    objectMultipleEntries = AppUtils.getQuestionJson();
                    objectMultipleEntries.put("question_survey", question_survey);
                    objectMultipleEntries.put("id", itemID);
                    objectMultipleEntries.put("str_value", itemName);
                }
                JSONArray childrenOptionsMultipleEntries = new JSONArray();
                if (itemDose != null) {
                    JSONObject childOptionObjectMultipleEntries = AppUtils.getQuestionJson();
                    childOptionObjectMultipleEntries.put("id", itemID + 1);
                    childOptionObjectMultipleEntries.put("parent", itemID);
                    childOptionObjectMultipleEntries.put("question_survey", question_survey + 1);
                    childOptionObjectMultipleEntries.put("str_value", itemDose);
                    childrenOptionsMultipleEntries.put(childOptionObjectMultipleEntries);
                }
                if (startedDate != null) {
                    JSONObject childOptionObjectMultipleEntries = AppUtils.getQuestionJson();
                    childOptionObjectMultipleEntries.put("question_survey", question_survey + 2);
                    childOptionObjectMultipleEntries.put("id", itemID + 2);
                    childOptionObjectMultipleEntries.put("parent", itemID);
                    childOptionObjectMultipleEntries.put("date_value", startedDate);
                    childrenOptionsMultipleEntries.put(childOptionObjectMultipleEntries);
                }
                // children is set even when it is empty, that is, when the item has neither a dose
                // nor a start date.
                objectMultipleEntries.put("children", childrenOptionsMultipleEntries);

                observationsMultipleEntries.put(objectMultipleEntries);
            }
            jsonForMultipleEntries.put("observations", observationsMultipleEntries);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonForMultipleEntries;
    }

    /**
     * Joins every item name into one observation: ["Dairy", "Gluten"] becomes ";;Dairy;;Gluten;;",
     * with ";;" before each name and one more at the end. An empty list gives an empty
     * observations array.
     */
    public JSONObject singleObject(int question_survey, ArrayList<Item> list){
        JSONObject jsonForSingleEntry = new JSONObject();
        try {
            customSurvey = new JSONObject();
            customSurvey.put("survey", surveyID);
            JSONArray strValueJSON = new JSONArray();
            if(list.size()>0)
            {
                String itemName = "";
                for (int i=0; i < list.size(); i++) {
                    itemName=itemName+ ";;"+list.get(i).getItemName();
                }
                int maxID = 1100;
                int minID = 101;
                // Uses the same 101 to 1099 range as multipleObjects; this observation has no
                // children, so only this id is used.
                int itemID = (int) (Math.random() * (maxID - minID) + minID);
                JSONArray childrenStrValueJSON = new JSONArray();

                JSONObject objectSingleEntry = null;
                if (itemName != null) {
                    objectSingleEntry = AppUtils.getQuestionJson();
                    objectSingleEntry.put("question_survey", question_survey);
                    objectSingleEntry.put("id", itemID);
                    objectSingleEntry.put("str_value", itemName+";;");
                    objectSingleEntry.put("children", childrenStrValueJSON);
                }
                strValueJSON.put(objectSingleEntry);
            }

            jsonForSingleEntry.put("observations", strValueJSON);

        } catch (JSONException e) {

            e.printStackTrace();
        }
        return jsonForSingleEntry;

    }

    /**
     * Requires surveyID from createJsonForServer; Integer.parseInt turns, for example, "1330" into
     * the number passed to Urls.getSurveyURL.
     */
    private void sendCustomData(JSONObject customJson) {
        Log.i("Phendo", "Custom Question Data"+customJson.toString());
        Log.i("Phendo", "Preforming Api Request for Consent Creation");
        String url = Urls.getSurveyURL(Integer.parseInt(surveyID));
        // Stored before the POST so that onClick can resend exactly this body to this URL.
        customCacheData = String.valueOf(customJson);
        customDataUrl = url;
        spinner.start();
        spinner.setVisibility(View.VISIBLE);

        // Request code 1 routes the reply to case 1 in getNetworkResponse and getNetworkError.
        apiRequests.callServer(url, Request.Method.POST, String.valueOf(customJson), new Security(this).getStudyHeader(), 1);
        Gson gson = new Gson();
        // The serialized empty list, "[]", written as the cache when no names were sent.
        String json = gson.toJson(new ArrayList<String>());
        List<String> list = new ArrayList<String>();
        question_survey = 0;
        // The cache is written here, not in getNetworkResponse, so it is replaced whatever the
        // POST's outcome. Each id selects its own SharedPrefMemory setter, and an id not listed
        // writes nothing.
        switch(surveyID){
            case "1330" :
                question_survey = Integer.valueOf(surveyID);
                // For the hormone, medicine and supplement surveys this holds one name per item;
                // for the food and exercise surveys it holds the single joined string, such as
                // ";;Dairy;;Gluten;;".
                list = setCacheList(String.valueOf(customJson));
                if(list.size()==0){
                    mSharedPrefMemory.setHormoneCache(json);
                }else{
                    List<String> cachedNames = new ArrayList<>();
                    cachedNames.clear();
                    cachedNames.addAll(list);
                    String cachedNamesJson = gson.toJson(cachedNames);
                    mSharedPrefMemory.setHormoneCache(cachedNamesJson);
                }
                return;
            case "1331" :
                question_survey = Integer.valueOf(surveyID);
                list.clear();
                list = setCacheList(String.valueOf(customJson));
                if(list.size()==0){
                    mSharedPrefMemory.setMedicationCache(json);
                }else{
                    List<String> cachedNames = new ArrayList<>();
                    cachedNames.addAll(list);
                    String cachedNamesJson = gson.toJson(cachedNames);
                    mSharedPrefMemory.setMedicationCache(cachedNamesJson);
                }
                return;
            case "1332" :
                question_survey = Integer.valueOf(surveyID);
                list.clear();
                list = setCacheList(String.valueOf(customJson));
                if(list.size()==0){
                    mSharedPrefMemory.setSupplementCache(json);
                }else{
                    List<String> cachedNames = new ArrayList<>();
                    cachedNames.addAll(list);
                    String cachedNamesJson = gson.toJson(cachedNames);
                    mSharedPrefMemory.setSupplementCache(cachedNamesJson);
                }
                return;
            case "20" :
                question_survey = Integer.valueOf(surveyID);
                list.clear();
                list = setCacheList(String.valueOf(customJson));
                if(list.size()==0){
                    mSharedPrefMemory.setFoodImproveCache(json);
                }else{
                    List<String> cachedNames = new ArrayList<>();
                    cachedNames.addAll(list);
                    String cachedNamesJson = gson.toJson(cachedNames);
                    mSharedPrefMemory.setFoodImproveCache(cachedNamesJson);
                }
                return;
            case "18" :
                question_survey = Integer.valueOf(surveyID);
                list.clear();
                list = setCacheList(String.valueOf(customJson));
                if(list.size()==0){
                    mSharedPrefMemory.setFoodWorsenCache(json);
                }else{
                    List<String> cachedNames = new ArrayList<>();
                    cachedNames.addAll(list);
                    String cachedNamesJson = gson.toJson(cachedNames);
                    mSharedPrefMemory.setFoodWorsenCache(cachedNamesJson);
                }
                return;
            case "21" :
                question_survey = Integer.valueOf(surveyID);
                list.clear();
                list = setCacheList(String.valueOf(customJson));
                if(list.size()==0){
                    mSharedPrefMemory.setExerciseImproveCache(json);
                }else{
                    List<String> cachedNames = new ArrayList<>();
                    cachedNames.addAll(list);
                    String cachedNamesJson = gson.toJson(cachedNames);
                    mSharedPrefMemory.setExerciseImproveCache(cachedNamesJson);
                }
                return;
            case "22" :
                question_survey = Integer.valueOf(surveyID);
                list.clear();
                list = setCacheList(String.valueOf(customJson));
                if(list.size()==0){
                    mSharedPrefMemory.setExerciseWorsenCache(json);
                }else{
                    List<String> cachedNames = new ArrayList<>();
                    cachedNames.addAll(list);
                    String cachedNamesJson = gson.toJson(cachedNames);
                    mSharedPrefMemory.setExerciseWorsenCache(cachedNamesJson);
                }
                return;
        }

    }

    /**
     * Collects each observation's "str_value". A missing value throws JSONException, which is
     * logged and ends the loop, so the names read before it are returned.
     */
    public List<String> setCacheList(String jsonString){
        List<String> list = new ArrayList<String>();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray = jsonObject.getJSONArray("observations");
            for(int i=0; i<jsonArray.length(); i++){
                JSONObject ob = jsonArray.getJSONObject(i);
                String name = ob.getString("str_value");
                list.add(name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Writes a request entry into "customQuestionFile.txt" through ReadWriteJsonFileUtils; any
     * exception is only logged.
     */
    public void saveData(int pendingReq, String url, int requestCode){
        try {
            ReadWriteJsonFileUtils readWriteJsonFileUtils = new ReadWriteJsonFileUtils(this);
            readWriteJsonFileUtils.createJsonFileData(pendingReq, "customQuestionFile.txt", url, requestCode, 2);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    @Override
    public void getNetworkResponse(String resp, int reqCode) {
        // Any successful reply, including a retry sent from onClick, hides the recheck page and
        // the main spinner.
        recheckPage.setVisibility(View.INVISIBLE);

        spinner.stop();
        spinner.setVisibility(View.GONE);

        switch (reqCode) {
            case 1:
                Log.i("Phendo", " custom APi call executed successfully and response is   "+resp);
                startNextQues();
                break;
        }
    }

    @Override
    public void getNetworkError(VolleyError error, int reqCode) {

        // The spinner is stopped first, so every error path leaves it hidden.
        spinner.stop();
        spinner.setVisibility(View.GONE);

        String errorStr = null;
        // On a connection or timeout error, the caller's label decides: "Back To Profile" finishes
        // with RESULT_OK without retrying, and any other label shows the recheck page so the
        // stored payload can be resent. Other errors are only logged, and the current question
        // stays on screen.
        if (error instanceof NoConnectionError || error instanceof TimeoutError) {
            if(backLabel.equals("Back To Profile")){
                Intent intent = new Intent();
                finishWithResult(intent, RESULT_OK);
            }else {
                recheckPage.setVisibility(View.VISIBLE);
            }
            Log.i("Phendo", "Cannot connect to Internet...Please check your connection!");
        } else {
            switch (reqCode) {
                case 1:
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        errorStr = new String(error.networkResponse.data);
                    }
                    Log.e("Phendo", "Error Response Consent" + error + "\n" + errorStr);
                    break;
            }
        }

    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.recheck_button:
                // Resends the body and URL saved by sendCustomData with the same request code, so
                // a success runs getNetworkResponse and advances as usual.
                apiRequests.callServer(customDataUrl, Request.Method.POST,customCacheData, new Security(this).getStudyHeader(), 1);
                        // Only affects the display: recheckSpinner is shown on each 1000 ms tick
                        // and hidden after 2000 ms, whenever the reply arrives.
                        new CountDownTimer(2000,1000){

                            @Override
                            public void onTick(long millisUntilFinished) {
                                recheckSpinner.setVisibility(View.VISIBLE);
                                recheckSpinner.start();

                            }

                            @Override
                            public void onFinish() {
                                recheckSpinner.setVisibility(View.INVISIBLE);

                            }
                        }.start();
                break;
            default:
                break;
        }
    }


    /**
     * The body is empty, so the back button does not close the screen; it closes only through
     * finishWithResult.
     */
    @Override
    public void onBackPressed() {
    }
}
