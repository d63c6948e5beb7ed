/*
 * Runs the Track This Moment screen. The user picks a moment time no more than 15 days back and
 * sees the tracked moment questions from the questions.json asset. The answers, given in form or
 * medication activities, are posted to the server as observation JSON. When the view is created
 * and each time the date changes, the screen fetches that moment's observations. It marks which
 * surveys already have answers, keeps their values in valueMap to prefill the forms, and reads any
 * medication doses already posted. A post that fails for lack of connection or by timeout is
 * cached to a file and resent the next time the view is created. Request codes tie the steps
 * together: 1 loads observations, 102 loads the medication list, and 2005 is every answer post.
 */
package com.melvano.phendo.DashboardPackage;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.teltevia.android.researchdroid.Forms.Activities.JsonFormActivity;
import com.melvano.phendo.Interfaces.TrackMomentInterface;
import com.melvano.phendo.ModelsAndAdapters.MedicationItem;
import com.melvano.phendo.ModelsAndAdapters.QuestionItem;
import com.melvano.phendo.ModelsAndAdapters.TrackedMomentAdapter;
import com.melvano.phendo.Network.APIRequests;
import com.melvano.phendo.Network.NetworkInterface;
import com.melvano.phendo.Network.Security;
import com.melvano.phendo.Network.Urls;
import com.melvano.phendo.R;
import com.melvano.phendo.Utils.AppUtils;
import com.melvano.phendo.Utils.ConstantFields;
import com.melvano.phendo.Utils.ReadWriteJsonFileUtils;
import com.melvano.phendo.Utils.SharedPrefMemory;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.gmail.samehadar.iosdialog.CamomileSpinner;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment for representing Track the Moment.
 */
public class TrackMomentFragment extends Fragment implements View.OnClickListener, TrackMomentInterface, NetworkInterface {

    View v;
    private ImageView settings;
    private FragmentManager fragmentManager;
    private TextView goBackLink;
    private LinearLayout pressBack;
    private ImageButton trackIcon, reviewIcon;
    private RecyclerView trackedMomentRecView;
    private List<QuestionItem> mQuestionItemList;
    private SharedPrefMemory mSharedPrefMemory;
    private List<QuestionItem> momentsTracked;
    private Set<String> quesAddedToTrkSet;
    /**
     * Answer strings keyed by question id, as wrapped by setViewValue. Filled for each form result
     * together with parentChildId and read by createJsonForServer.
     */
    private HashMap<Integer, String> childparenValue;
    /**
     * Maps each parent question id to its child question ids, or to null for a parent with no
     * children; each key becomes one observation. Both maps are cleared at the start of every
     * onActivityResult.
     */
    private HashMap<Integer, List<Integer>> parentChildId;
    private String jsonString;
    /**
     * Gson target type for the medication cache in shared preferences, which is a JSON list of
     * medicine names.
     */
    Type type = new TypeToken<List<String>>(){}.getType();
    /**
     * Formats the moment time for the observations query. date_string holds that text and
     * momentDate holds the same moment as a Date for the post body; both are set together.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    String date_string;
    private Date momentDate;
    Set<String> surveySet;
    private CamomileSpinner loader;
    HashMap<String, String> securityHeader;
    /**
     * Survey ids sent with each observations query, computed once in onCreate.
     */
    ArrayList<Integer> moment_survey;
    Context mContext;
    /**
     * Maps each survey id to whether the selected moment already has observations; readJson copies
     * the flag into each QuestionItem.
     */
    private HashMap<Integer, Boolean> questionTrackedMap;
    /**
     * medicationListProfile comes from the server list (request 102), medicationListTrckMoment
     * holds doses already posted for the moment (request 1), and medicationList is their merge,
     * passed to the medication screen.
     */
    private List<MedicationItem> medicationList, medicationListProfile, medicationListTrckMoment;
    private List<String> serverMedicationList;
    /**
     * Maps question id to the unwrapped answer of the selected moment. It is rebuilt by
     * setQuestionTracked on each observations response and passed to AppUtils.createJsonObject to
     * prefill the forms.
     */
    private HashMap<Integer, String> valueMap;
    private Calendar cal;
    private DateFormat mSimpleDateFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' HH:mm:ss a  zzzz");
    /**
     * cacheJson and question_survey hold the body and survey of the latest sendDataToServer, so
     * getNetworkError can cache a failed 2005 post. A second post sent before the first one fails
     * replaces both values.
     */
    private String cacheJson = null;
    private int question_survey = 0;
    private Gson gson = new Gson();
    APIRequests apiRequests;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Prepares the request helper with this fragment as callback, the study security header
        // sent with every call, and moment_survey. Survey 1 is added to the tracked set from
        // shared preferences, so it counts as tracked whatever the preferences hold.
        // AppUtils.compareCollections then derives moment_survey from that set and
        // ConstantFields.MOMENT_SURVEYS.
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();
        apiRequests = new APIRequests(mContext, this);
        Security security = new Security(mContext);
        securityHeader = security.getStudyHeader();
        mSharedPrefMemory = new SharedPrefMemory(mContext, Context.MODE_PRIVATE, true);
        surveySet = mSharedPrefMemory.getQuesAddedToTrkSet();
        surveySet.add(String.valueOf(1));
        moment_survey = AppUtils.compareCollections(ConstantFields.MOMENT_SURVEYS, surveySet);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the screen and starts loading. The order matters: cached posts are resent first,
        // and questionTrackedMap is filled before readJson. readJson must fill mQuestionItemList
        // before updateTrackedList reads its first item. getMomentQuestion then asks the server
        // for the current moment, and its response (request 1) rebuilds the list with tracked
        // flags.
        v = inflater.inflate(R.layout.track_moment_fragment_layout, container, false);

        fragmentManager = getActivity().getFragmentManager();
        goBackLink = (TextView) v.findViewById(R.id.goBackLink);
        settings = (ImageView) v.findViewById(R.id.settings);
        settings.setOnClickListener(this);
        pressBack = (LinearLayout) v.findViewById(R.id.pressed_back);
        pressBack.setOnClickListener(this);
        // The review and track buttons belong to the host activity's layout, not this fragment's
        // view; both are set clickable here.
        reviewIcon = (ImageButton) getActivity().findViewById(R.id.review_icon);
        reviewIcon.setClickable(true);
        trackIcon = (ImageButton) getActivity().findViewById(R.id.track_icon);
        trackIcon.setClickable(true);

        trackedMomentRecView = (RecyclerView) v.findViewById(R.id.trackedMomentList);
        trackedMomentRecView.setLayoutManager(new LinearLayoutManager(getActivity()));
        parentChildId = new HashMap<>();
        childparenValue = new HashMap<>();
        questionTrackedMap = new HashMap<>();
        serverMedicationList = new ArrayList<>();

        // The picker starts at now with seconds zeroed, so the first query and post use a whole
        // minute, matching the one-minute step.
        cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, 0);
        momentDate = cal.getTime();
        date_string = dateFormat.format(cal.getTime());
        String currentTime = new SimpleDateFormat("EEE MMM dd").format(momentDate);
        final SingleDateAndTimePicker singleDateAndTimePicker = (SingleDateAndTimePicker) v.findViewById(R.id.date_time_picker);
        Date mDate = new Date();
        String strDate =  mSimpleDateFormat.format(mDate);
        try {
            mDate = mSimpleDateFormat.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        singleDateAndTimePicker.setMaxDate(new Date());
        singleDateAndTimePicker.selectDate(cal);
        singleDateAndTimePicker.setStepMinutes(1);
        singleDateAndTimePicker.setTodayText(currentTime);
        singleDateAndTimePicker.setSelectorColor(0);
        singleDateAndTimePicker.setTextColor(getResources().getColor(R.color.white));
        singleDateAndTimePicker.setSelectedTextColor(getResources().getColor(R.color.white));
        // The picker follows the device's 12 or 24 hour setting.
        if(android.text.format.DateFormat.is24HourFormat(getActivity())) {
            singleDateAndTimePicker.setIsAmPm(false);
        } else {
            singleDateAndTimePicker.setIsAmPm(true);
        }

        singleDateAndTimePicker.setTextSize(AppUtils.dpToPixel(20));
        Date todayDate = new Date();
        // Moments can be tracked up to 15 days back
        singleDateAndTimePicker.setMinDate(new Date(todayDate.getTime() - 1296000000L));
        singleDateAndTimePicker.setListener(new SingleDateAndTimePicker.Listener() {
            @Override
            public void onDateChanged(String displayed, Date date) {
                Log.i("Phendo", "clicked time"+ singleDateAndTimePicker.getDate() + "date" +date);
                // Seconds are zeroed as at start. Both date_string and momentDate are updated
                // before the query, so a later post uses the chosen moment.
                date.setSeconds(0);
                date_string = dateFormat.format(date);
                momentDate = date;

                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                Calendar todayDate = Calendar.getInstance();

                // A moment after now only pulls the maximum back to now and loads nothing. A past
                // moment reloads its observations under request code 1, which refreshes tracked
                // flags, prefill values and doses.
                if (cal.getTimeInMillis() > todayDate.getTimeInMillis()) {
                    singleDateAndTimePicker.setMaxDate(todayDate.getTime());
                } else {
                    Log.i("Phendo", "date_string"+ singleDateAndTimePicker.getDate() + "\nDateFormat" +dateFormat.format(date));
                    String observationsUrl = Urls.surveyObservation_URL + getParams(moment_survey, date_string);
                    Log.i("Phendo", "Calling URl: \n" + observationsUrl);
                    apiRequests.callServer(observationsUrl, securityHeader, 1);
                }
            }
        });

        // Posts cached during earlier offline submissions are resent online before the list loads.
        if (isNetworkAvailable())
            sendCacheDataToServer();

        try {
            initializeQuestionsTrackedMap();
            readJson();
        } catch (Exception e) {
            e.printStackTrace();
        }

        updateTrackedList();
        TrackedMomentAdapter adapter = new TrackedMomentAdapter(getActivity(), momentsTracked, this);
        trackedMomentRecView.setAdapter(adapter);
        getMomentQuestion();

        return v;
    }

    @Override
    public void onClick(View v) {

        // Settings replaces the shared frame with a SettingsFragment added to the back stack; the
        // back link pops that stack.
        switch (v.getId()) {
            case R.id.settings:
                SettingsFragment fragment = new SettingsFragment();
                fragmentManager.beginTransaction().replace(R.id.frame_layout, fragment.newInstance("Track This Moment")).addToBackStack(null).commit();
                break;

            case R.id.pressed_back:
                fragmentManager.popBackStack();
                break;
        }
    }

    /* Reading Json File**/
    public void readJson() {

        // Builds mQuestionItemList from the questions array of the questions.json asset, keeping
        // only items of type moment in file order. isChecked comes from questionTrackedMap and is
        // null for an id the map lacks. Errors are swallowed: a failure inside the loop leaves the
        // items read so far, and a failure before the new list is made leaves the previous list in
        // place.
        try {
            String loadJSONFromFile = AppUtils.loadJSONFromAsset(getActivity(), "questions.json");
            JSONObject obj = new JSONObject(loadJSONFromFile);
            JSONArray questionsArray = obj.getJSONArray("questions");

            mQuestionItemList = new ArrayList<>();
            for (int i = 0; i < questionsArray.length(); i++) {

                int question_id = questionsArray.getJSONObject(i).optInt("id");
                String question_label = questionsArray.getJSONObject(i).optString("label");
                String question_type = questionsArray.getJSONObject(i).optString("type");
                Boolean isChecked = questionTrackedMap.get(question_id);

                QuestionItem mQuestionItem = new QuestionItem(question_id, question_label, question_type, isChecked);
                if(mQuestionItem.getQuestionType().equals("moment"))
                    mQuestionItemList.add(mQuestionItem);
            }

        } catch (Exception e) {

        }
    }

    public void updateTrackedList() {

        // Rebuilds momentsTracked from mQuestionItemList. The first moment question is always
        // shown, and each later one only if its id is in the tracked set from shared preferences.
        // mQuestionItemList must already hold at least one item. With questions 1, 2 and 3 and the
        // set {"3"}, the list is 1 and 3.
        quesAddedToTrkSet = mSharedPrefMemory.getQuesAddedToTrkSet();
        momentsTracked = new ArrayList<>();
        momentsTracked.add(mQuestionItemList.get(0));
        for (int i = 1; i < mQuestionItemList.size(); i++) {

            QuestionItem questionItem = mQuestionItemList.get(i);
            String question_id = String.valueOf(questionItem.getQuestionId());

            if(questionItem.getQuestionType().equals("moment")) {
                if (quesAddedToTrkSet != null) {
                    if (quesAddedToTrkSet.contains(question_id)) {
                        momentsTracked.add(questionItem);
                    }
                }
            }
        }
        Log.i("Phendo", "phendo_questions" +momentsTracked.toString());
    }

    @Override
    public void displayQuestion(int questionId, CamomileSpinner loader) {
        // Called from the adapter with the tapped question id. Ids 1, 2, 3, 4 and 14 open
        // JsonFormActivity on a form asset prefilled from valueMap, each with its own request code
        // that onActivityResult maps back to the survey. Ids other than these and 19 do nothing.
        // The loader is kept so a later network response can hide it.
        Log.i("Phendo", String.valueOf(questionId));
        this.loader = loader;
        switch (questionId) {

            case 1:
                jsonString = AppUtils.createJsonObject(getActivity(), 1, valueMap, "pain_now.json");
                startJsonFormActivity(jsonString, 2001);
                break;

            case 2:
                jsonString = AppUtils.createJsonObject(getActivity(), 2, valueMap, "experiencing_something.json");
                startJsonFormActivity(jsonString, 2003);
                break;

            case 3:
                jsonString = AppUtils.createJsonObject(getActivity(), 3, valueMap, "your_mood.json");
                startJsonFormActivity(jsonString, 2004);
                break;

            case 4:
                jsonString = AppUtils.createJsonObject(getActivity(), 4, valueMap, "bleeding.json");
                startJsonFormActivity(jsonString, 2005);
                break;

            case 14:
                jsonString = AppUtils.createJsonObject(getActivity(), 14, valueMap, "GI_urine.json");
                startJsonFormActivity(jsonString, 2002);
                break;

            case 19:
                loader.setVisibility(View.VISIBLE);
                loader.start();
                // Medication (19) needs the medication list first. The request with code 102 is
                // answered in getNetworkResponse, which opens MedicationQuestionActivity with code
                // 102.
                String medicationUrl = Urls.getCustomSurveyUrl(Integer.parseInt("1331"));
                apiRequests.callServer(medicationUrl, securityHeader, 102);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both maps are cleared so answers from an earlier form are not posted again. Each case
        // names the question ids its form returns, links children to their parent and posts under
        // the survey id. For example, code 2001 posts survey 1 with question 1 as parent of 2 and
        // 3. A cancelled result posts nothing.
        parentChildId.clear();
        childparenValue.clear();
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case 2001:

                    List<Integer> anatomical_child_ids = new ArrayList<>(Arrays.asList(2, 3));
                    parentChildId.put(1, anatomical_child_ids);
                    childparenValue.put(1, setViewValue(1, data));
                    childparenValue.put(2, setViewValue(2, data));
                    childparenValue.put(3, setViewValue(3, data));
                    sendDataToServer(1, parentChildId, childparenValue, 2005);
                    break;

                case 2004:

                    // Only answered questions are sent. If both are empty, the mood check matches
                    // first, so question 7 alone is posted with an empty value.
                    String mood_val = setViewValue(6, data);
                    String others_val = setViewValue(7, data);

                    if(!mood_val.isEmpty() && !others_val.isEmpty()) {
                        List<Integer> mood_child_ids = new ArrayList<>(Arrays.asList(7));
                        parentChildId.put(6, mood_child_ids);
                        childparenValue.put(6, mood_val);
                        childparenValue.put(7, others_val);
                    } else if (mood_val.isEmpty()) {
                        parentChildId.put(7, null);
                        childparenValue.put(7, others_val);
                    } else if (others_val.isEmpty()) {
                        parentChildId.put(6, null);
                        childparenValue.put(6, mood_val);
                    }
                    sendDataToServer(3, parentChildId, childparenValue, 2005);
                    break;

                case 2003:

                    List<Integer> experiencing_child_ids = new ArrayList<>(Arrays.asList(5));
                    parentChildId.put(4, experiencing_child_ids);
                    childparenValue.put(4, setViewValue(4, data));
                    childparenValue.put(5, setViewValue(5, data));
                    sendDataToServer(2, parentChildId, childparenValue, 2005);
                    break;

                case 2005:

                    parentChildId.put(8, null);
                    childparenValue.put(8, setViewValue(8, data));
                    sendDataToServer(4, parentChildId, childparenValue, 2005);
                    break;

                case 2002:

                    parentChildId.put(25, new ArrayList<>(Arrays.asList(26)));
                    childparenValue.put(25, setViewValue(25, data));
                    childparenValue.put(26, setViewValue(26, data));
                    sendDataToServer(14, parentChildId, childparenValue, 2005);
                    break;

                case 102:

                    parentChildId.put(401, null);
                    // Medication answers come back as a parcelable list rather than json_data, and
                    // setMedicationValue flattens them.
                    childparenValue.put(401, setMedicationValue(401, data));
                    sendDataToServer(19, parentChildId, childparenValue, 2005);
                    break;
            }
            // The loader is shown while the post runs and getNetworkResponse hides it. It is null
            // until displayQuestion has been called.
            loader.setVisibility(View.VISIBLE);
            loader.start();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The form JSON goes in the survey_json extra; the answers come back to onActivityResult under
     * the same request code.
     */
    public void startJsonFormActivity(String json, int requestCode) {

        Intent mIntent = new Intent(getActivity(), JsonFormActivity.class);
        mIntent.putExtra("survey_json", json);
        startActivityForResult(mIntent, requestCode);
    }

    public String getParams(ArrayList<Integer> moment_survey, String date_string) {
        Log.i("Phendo", "entry date moment"+date_string);
        // moment_survey [1, 3] gives "?entry_date=<date_string>&survey_id=1&survey_id=3", the date
        // encoded for the query so the '+' of its offset is not read as a space. An empty list
        // sends only entry_date.
        String params = "?entry_date=" + Uri.encode(date_string);
        for (int val : moment_survey) {
            params += "&survey_id=" + val;
        }
        return params;
    }

    public void postData(int question_survey, String json_body, int request_code) {

        // POSTs the body to the survey URL. Success arrives in getNetworkResponse and failure in
        // getNetworkError, each with request_code.
        String url = Urls.getSurveyURL(question_survey);
        apiRequests.callServer(url, Request.Method.POST, json_body, securityHeader, request_code);
        Log.i("Phendo", "data to server " + json_body);
    }

    public void saveData(int question_survey, String json_body, int request_code) {

        // Writes one post to trackMomentCache.txt through ReadWriteJsonFileUtils, together with
        // its survey and request code so sendCacheDataToServer can rebuild the request. Errors are
        // only printed.
        try {
            ReadWriteJsonFileUtils fileUtils = new ReadWriteJsonFileUtils(getActivity());
                fileUtils.createJsonFileData(question_survey, "trackMomentCache.txt", json_body, request_code, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendCacheDataToServer() {

        // The cache is a JSON object whose keys are read as a survey id and a request code
        // separated by a double underscore, and whose values are post bodies. If the file cannot
        // be read, nothing happens.
        String strJson = new ReadWriteJsonFileUtils(getActivity()).readJsonFileData("trackMomentCache.txt");
        if (strJson == null) {
            return;
        }

        Log.i("Phendo", "Track Moments Cache File"+strJson);
        try {
            JSONObject mainObj = new JSONObject(strJson);
            Log.i("Phendo", "Track Moment Cache Json Object "+mainObj.toString());
            Iterator<String> keys = mainObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A resend that fails puts its own entry back.
                Object value = mainObj.getString(key);
                Log.i("Phendo", "Track Moment cache Entry"+key+ "---" + value.toString());
                String[] cacheSurveyKeys = key.split("__");
                String surveyId = cacheSurveyKeys[0];
                String request_code = cacheSurveyKeys[1];
                Log.i("Phendo", "Track Moment Entry Survey Key"+surveyId+ request_code);
                final int cachedSurvey = Integer.valueOf(surveyId);
                final String cachedJson = String.valueOf(value);
                // Each entry gets its own APIRequests. Success is handed to this fragment's
                // getNetworkResponse, where code 2005 falls to the default case and reloads the
                // moment. Failure writes the body back under the same survey.
                new APIRequests(mContext, new NetworkInterface() {
                    @Override
                    public void getNetworkResponse(String response, int requestCode) {
                        TrackMomentFragment.this.getNetworkResponse(response, requestCode);
                    }

                    @Override
                    public void getNetworkError(VolleyError error, int requestCode) {
                        new ReadWriteJsonFileUtils(mContext).createJsonFileData(cachedSurvey, "trackMomentCache.txt", cachedJson, requestCode, 1);
                    }
                }).callServer(Urls.getSurveyURL(cachedSurvey), Request.Method.POST, cachedJson, securityHeader, Integer.parseInt(request_code));
                // Each entry leaves the cache once its post is queued, so it is sent only once.
                try {
                    new ReadWriteJsonFileUtils(getActivity()).modifyCacheFile("trackMomentCache.txt", key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
        }
    }

    public void sendDataToServer(int question_survey, HashMap<Integer, List<Integer>> parentChildQuestion, HashMap<Integer, String> childValuesQuestion, int request_code) {

        // Builds the body and keeps it, with the survey, in cacheJson and question_survey for
        // getNetworkError, then posts it. If building fails, the exception is printed and nothing
        // is sent.
        JSONObject jsonBody = null;
        try {
            jsonBody = createJsonForServer(parentChildQuestion, childValuesQuestion);
            cacheJson = String.valueOf(jsonBody);
            this.question_survey = question_survey;
            postData(question_survey, String.valueOf(jsonBody), request_code);

        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getNetworkResponse(String Response, int request_code) {
        Log.i("Phendo", "network response id" + String.valueOf(request_code));

        // The loader exists only once displayQuestion has run, so it is null-checked before
        // hiding.
        if(loader != null)
            loader.setVisibility(View.GONE);

        // Code 1 is the observations load and 102 the medication list. Any other code, such as
        // 2005 after a post, reloads the moment's observations so the list shows the new answers.
        switch (request_code) {

            case 1:
                setQuestionTracked(Response);
                updateTrackedList();
                TrackedMomentAdapter adapter = new TrackedMomentAdapter(getActivity(), momentsTracked, this);
                trackedMomentRecView.setAdapter(adapter);
                medicationListTrckMoment = getDoses(Response);
                Log.i("Phendo", "Moment Response is " + Response);
                break;

            case 102:
                medicationListProfile = getListFromServer(Response);
                // The server list is merged with the doses posted for the moment before the
                // medication screen opens; medicationListTrckMoment is set only by a code 1
                // response.
                medicationList = getMedicationList();
                Intent mIntentMedicationQtn = new Intent(getActivity(), MedicationQuestionActivity.class);
                startMedicationActivity(mIntentMedicationQtn, medicationList, 102);
                break;

            default:
                getMomentQuestion();
                break;
        }
    }

    @Override
    public void getNetworkError(VolleyError volleyError, int request_code) {
        String json = null;
        NetworkResponse response = volleyError.networkResponse;

        // On no connection or timeout, a failed post (2005) is written to the cache under
        // question_survey and this request code. sendCacheDataToServer resends it the next time
        // the view is created.
        if (volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) {
            Log.i("Phendo", "Cannot connect to Internet...Please check your connection!");
            if (request_code == 2005)
                saveData(question_survey, cacheJson, request_code);
            switch (request_code) {

                // Offline, the medication screen still opens with names from the medication cache
                // in shared preferences, each with dose 0, or with an empty list if nothing is
                // cached.
                case 102:

                    List<MedicationItem> medicationItemList;
                    String value = mSharedPrefMemory.getMedicationCache();
                    if (value == null) {
                        medicationItemList = new ArrayList<>();
                    } else {
                        List<String> string_items = gson.fromJson(value, type);
                        medicationItemList = new ArrayList<>();
                        MedicationItem medicationItem;
                        if (string_items.size()!=0) {
                            for (int j = 0; j < string_items.size(); j++) {
                                medicationItem = new MedicationItem();
                                medicationItem.setMedicineName(string_items.get(j));
                                medicationItem.setMedicineNumber(0);
                                medicationItemList.add(medicationItem);
                            }
                        }
                    }

                    Intent mIntentMedicationQtn = new Intent(getActivity(), MedicationQuestionActivity.class);
                    startMedicationActivity(mIntentMedicationQtn, medicationItemList, 102);
                    break;
            }
        } else {
            if (request_code == 1) {
                if (volleyError instanceof NoConnectionError) {
                    Toast.makeText(getActivity().getApplicationContext(), "Network Error!", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Other failures are only logged, with the response body when the server sent one.
                if (response != null && response.data != null) {
                    json = new String(response.data);
                }
                Log.e("Phendo", "Error Response " + request_code + " " + volleyError + "\n" + json);
            }
        }
    }

    public JSONObject createJsonForServer(HashMap<Integer, List<Integer>> parentChildQuestion, Map<Integer, String> childValuesQuestion) throws JSONException {

        // Each parent key becomes one observation holding its wrapped value and question id, with
        // its child questions in a children array that is empty for a null list. local_date is the
        // posting time in mSimpleDateFormat with the device zone, while entry_date is the chosen
        // moment converted to UTC. Observation order follows HashMap key iteration, not the order
        // of the puts.
        JSONObject schemaObj = new JSONObject();
        JSONArray observations = new JSONArray();

        for (Integer key : parentChildQuestion.keySet()) {

            JSONObject json_ques_ans_parent = AppUtils.getQuestionJson();
            json_ques_ans_parent.put("str_value", childValuesQuestion.get(key));
            json_ques_ans_parent.put("question_survey", key);
            json_ques_ans_parent.put("local_date", mSimpleDateFormat.format(Calendar.getInstance().getTime()));
            json_ques_ans_parent.put("local_timezone", TimeZone.getDefault().getID());

            List<Integer> list_child_id = parentChildQuestion.get(key);
            JSONArray childArray = new JSONArray();
            if (list_child_id != null) {
                for (int i = 0; i < list_child_id.size(); i++) {
                    JSONObject json_ques_ans_child = AppUtils.getQuestionJson();
                    json_ques_ans_child.put("str_value", childValuesQuestion.get(list_child_id.get(i)));
                    json_ques_ans_child.put("question_survey", list_child_id.get(i));
                    json_ques_ans_child.put("local_date", mSimpleDateFormat.format(Calendar.getInstance().getTime()));
                    json_ques_ans_child.put("local_timezone", TimeZone.getDefault().getID());
                    childArray.put(json_ques_ans_child);
                }
            }

            json_ques_ans_parent.put("children", childArray);
            observations.put(json_ques_ans_parent);
        }

        schemaObj.put("observations", observations);
        String date = AppUtils.convertTimezone(momentDate, TimeZone.getTimeZone("UTC"));
        Log.i("Phendo", "date" + date);
        schemaObj.put("entry_date", date);
        schemaObj.put("survey_type", "Moment");

        Log.i("Phendo", " track multipage question server json" + schemaObj.toString());
        return schemaObj;
    }

    public String setViewValue(int question_id, Intent data) {

        // Reads question_id's answer from the json_data extra and wraps a non-empty one as
        // ";;value;;", so "5" becomes ";;5;;". A missing answer or unparsable JSON gives an empty
        // string. displayServerData strips the same wrapping on the way back.
        String value = "";
        String output = data.getStringExtra("json_data");
        Log.i("Phendo", "Data Moment: " + question_id + "\n" + "Data: " + output);
        try {
            JSONObject jsonData = new JSONObject(output);
            JSONObject answer = jsonData.getJSONObject(String.valueOf(question_id));
            value = answer.optString("value");

            if (valueMap == null) valueMap = new HashMap<>();
            else
                valueMap.put(question_id, value);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return (value.isEmpty())? value : ";;"+value + ";;";
    }

    public void setQuestionTracked(String Response) {

        // Parses the observations response. Each group in data names a survey, which is marked
        // tracked if it has observations, and its values are unwrapped into the freshly cleared
        // valueMap. readJson then rebuilds the questions so their flags reflect the server. A
        // parse error stops the loop at that group, but readJson still runs.
        JSONObject jsonObject;
        valueMap = new HashMap<>();
        try {
            JSONObject jsonResponse = new JSONObject(Response);
            JSONArray data = jsonResponse.getJSONArray("data");

            for (int i = 0; i < data.length(); i++) {

                jsonObject = data.getJSONObject(i);
                String survey_id = jsonObject.getString("survey");
                JSONArray observations = jsonObject.getJSONArray("observations");
                if(observations.length() == 0) questionTrackedMap.put(Integer.parseInt(survey_id), false);
                else  {
                    questionTrackedMap.put(Integer.parseInt(survey_id), true);
                    displayServerData(observations);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        readJson();
    }

    public void getMomentQuestion() {
        // Loads observations for the current date_string; the result comes back under request code
        // 1.
        String observationsUrl = Urls.surveyObservation_URL + getParams(moment_survey, date_string);
        apiRequests.callServer(observationsUrl, securityHeader, 1);
    }

    public List<MedicationItem> getListFromServer(String Response) {
        JSONObject observation;
        // Takes the first group in data and turns each observation's str_value into a medicine
        // with dose 0. A JSONException stops the loop and returns what was read so far.
        List<MedicationItem> mList = new ArrayList<>();

        try {
            JSONObject jsonResponse = new JSONObject(Response);
            JSONArray data = jsonResponse.optJSONArray("data");
            JSONObject json_data = data.optJSONObject(0);
            JSONArray observations = json_data.optJSONArray("observations");

            for (int i = 0; i < observations.length(); i++) {

                observation = observations.getJSONObject(i);
                String medication_string = observation.optString("str_value");
                MedicationItem med = new MedicationItem();
                med.setMedicineName(medication_string);
                med.setMedicineNumber(0);
                mList.add(med);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("Phendo", "Medication List"+mList.toString());
        return mList;
    }

    public String setMedicationValue(int question_id, Intent data) {
        // Flattens the returned list as name---dose pairs, each closed by ";;", and the leading
        // ";;" gives the same wrapping as other answers. A with 2 and B with 1 give
        // ";;A---2;;B---1;;", and an empty list gives ";;". getDoses parses this back.
        String value = "";

        List<MedicationItem> medication_item_list = data.getParcelableArrayListExtra("medication_item_list");
        for (int i = 0; i < medication_item_list.size(); i++) {
            MedicationItem item = medication_item_list.get(i);
            Log.i("Phendo", "medicine name "+item.getMedicineName());
            Log.i("Phendo", "medicine number "+item.getMedicineNumber());
            value += item.getMedicineName() + "---" + item.getMedicineNumber();
            value += ";;";
        }

        Log.i("Phendo", "Medication VALUE "+value);
        return ";;"+value;
    }

    public void startMedicationActivity(Intent medication_intent, List<MedicationItem> list, int requestCode) {
        // The cast requires an ArrayList; both callers here pass one.
        medication_intent.putParcelableArrayListExtra("medication_item_list", (ArrayList<MedicationItem>) list);
        startActivityForResult(medication_intent, requestCode);
    }

    public void initializeQuestionsTrackedMap() {
        // Every moment survey starts untracked, so readJson gives false rather than null for those
        // ids until a response marks them.
        for (int i = 0; i < ConstantFields.MOMENT_SURVEYS.length; i++) {
            questionTrackedMap.put(ConstantFields.MOMENT_SURVEYS[i], false);
        }
    }

    public void displayServerData(JSONArray observations) throws JSONException {

        for (int i = 0; i < observations.length(); i++) {

            // Parents and children share valueMap by question id, so a later observation for the
            // same id replaces an earlier one.
            JSONObject parentObj = observations.getJSONObject(i);

            int parent_id = parentObj.optInt("question_survey");
            String parent_value = parentObj.optString("str_value");
            JSONArray children = parentObj.optJSONArray("children");

            // Server values are stored wrapped as ";;value;;" (see setViewValue), and the
            // substring strips two characters from each end, so ";;5;;" becomes "5". A str_value
            // shorter than four characters, such as an empty answer or ";;", holds no value.
            valueMap.put(parent_id, parent_value.length() < 4 ? "" : parent_value.substring(2, parent_value.length()-2));
            if (children != null) {
                for (int j = 0; j < children.length(); j++) {
                    JSONObject childObj = children.getJSONObject(j);
                    int child_id = childObj.optInt("question_survey");
                    String child_value = childObj.optString("str_value");

                    valueMap.put(child_id, child_value.length() < 4 ? "" : child_value.substring(2, child_value.length()-2));
                }
            }
        }
    }

    public List<MedicationItem> getDoses(String Response) {

        // Reads the doses already posted for the moment from the medication survey's observations.
        // With str_value ";;A---2;;B---1;;", the wrapping is stripped to "A---2;;B---1". That is
        // split on ";;", and each part on "---", giving A with 2 and B with 1.
        JSONArray observations;
        JSONObject observation;
        List<MedicationItem> mList = new ArrayList<>();

        try {
            JSONObject jsonResponse = new JSONObject(Response);
            JSONArray data = jsonResponse.optJSONArray("data");
            // The doses are in the group of survey 19, wherever it stands in data.
            JSONObject json_data = null;
            for (int k = 0; k < data.length(); k++)
                if (data.optJSONObject(k).optString("survey").equals("19"))
                    json_data = data.optJSONObject(k);

            if(json_data != null) {

                observations = json_data.optJSONArray("observations");

                for (int i = 0; i < observations.length(); i++) {

                    observation = observations.getJSONObject(i);
                    String medication_string = observation.getString("str_value");
                    // An empty list was posted as ";;" and holds no dose.
                    if (medication_string.length() < 4)
                        continue;
                    String medication_line = medication_string.substring(2, medication_string.length() - 2);
                    String[] medication_items = medication_line.split(";;");
                    for(int j = 0; j < medication_items.length; j++) {
                        String med_item[] = medication_items[j].split("---");
                        MedicationItem med = new MedicationItem();
                        med.setMedicineName(med_item[0]);
                        med.setMedicineNumber(Integer.valueOf(med_item[1]));
                        mList.add(med);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("Phendo", "medicationDoses"+mList.toString());
        return mList;
    }

    public List<MedicationItem> getMedicationList() {
        // Merges the server's medicine list with doses already posted for the moment. For each
        // profile medicine, the first item in the moment list that equals it is used, bringing its
        // dose; otherwise the profile item with dose 0 is kept. With profile A and B, and a moment
        // item equal to A with dose 3, the result is A with 3 and B with 0. Without posted doses
        // the profile list itself is returned; without a profile list the result is empty.
        List<MedicationItem> mList = new ArrayList<>();
        if (medicationListProfile != null && medicationListProfile.size() > 0) {
            if (medicationListTrckMoment != null && medicationListTrckMoment.size() > 0){
                boolean notFound = false;
                for (int i = 0; i < medicationListProfile.size(); i++) {
                    MedicationItem medItemProfile = medicationListProfile.get(i);
                    for (int j = 0; j < medicationListTrckMoment.size(); j++) {
                        MedicationItem medItemMoment = medicationListTrckMoment.get(j);
                        if (medItemProfile.equals(medItemMoment)) {
                            mList.add(medItemMoment);
                            notFound = false;
                            break;
                        } else {
                            notFound = true;
                        }
                    }
                    if (notFound) {
                        mList.add(medItemProfile);
                    }
                }
            } else {
                mList = medicationListProfile;
            }
        }
        return mList;
    }

    private boolean isNetworkAvailable() {
        // True only when there is an active network and it reports being connected.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
