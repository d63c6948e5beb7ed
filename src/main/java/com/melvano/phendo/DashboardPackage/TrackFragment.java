/*
 * Shows today's tracking totals and opens the day, moment and settings screens. onCreate reads the
 * tracked-survey set and seeds a default set into a second preference store if that store has
 * none. onCreateView then builds the security header and the request helper. It posts the stored
 * voice-recording value if the posted flag is still false, and requests today's observations.
 * Replies come back through getNetworkResponse by request code: code 2 sets the posted flag, and
 * request_code_track goes to parseResponseData, which fills the two stats texts. Errors are only
 * logged.
 */
package com.melvano.phendo.DashboardPackage;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.melvano.phendo.Network.APIRequests;
import com.melvano.phendo.Network.NetworkInterface;
import com.melvano.phendo.Network.Security;
import com.melvano.phendo.Network.Urls;
import com.melvano.phendo.R;
import com.melvano.phendo.Utils.AppUtils;
import com.melvano.phendo.Utils.ConstantFields;
import com.melvano.phendo.Utils.SharedPrefMemory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackFragment extends Fragment implements View.OnClickListener, NetworkInterface  {
    View view;
    Context context;
    ImageView trackDay,trackMoment,settings_icon;
    TextView trackDayStats, trackMomentStats;
    ArrayList<Integer> daySurveys, momentSurveys;
    /**
     * Set from the multi-process store in onCreate; changes to it are not committed anywhere in
     * this class.
     */
    Set<String> surveysTracked;
    FragmentManager fragmentManager;
    HashMap<String,String> securityHeader;
    APIRequests apiRequests;
    SharedPrefMemory sharedPrefMemory;
    /**
     * Read again on every onCreateView, so the voice post repeats each time the view is built
     * until a code-2 reply sets the flag.
     */
    boolean isRecordVoicePosted;
    String recordingVoice;
    /**
     * Request code routed by getNetworkResponse to parseResponseData; the voice post uses the
     * literal code 2.
     */
    final int request_code_track = 10000;
    /**
     * Captured when the fragment object is constructed, and kept across configuration changes by
     * setRetainInstance, so the Track Day button passes that moment rather than the time of the
     * click.
     */
    final Calendar dateCal = Calendar.getInstance();
    private Calendar cal = Calendar.getInstance();
    int counter=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPrefMemory = new SharedPrefMemory(getActivity(), Context.MODE_MULTI_PROCESS, true);
        context = getActivity().getApplicationContext();
        // The field store (MODE_MULTI_PROCESS) and the store read by populateQuestions and
        // parseResponseData (MODE_PRIVATE) are separate preferences.
        surveysTracked = sharedPrefMemory.getQuesAddedToTrkSet();
        // Make sure survey 1 is in the tracked set
        if(surveysTracked != null){
            // Changes only the in-memory set held in the field; nothing here writes it back, and a
            // null set is skipped.
            surveysTracked.add(String.valueOf(1));
        }
        // The instance survives configuration changes, so onCreate and populateQuestions do not
        // run again then, while onCreateView does.
        setRetainInstance(true);
        // Runs before onCreateView sends the observation request, so the private-store set that
        // parseResponseData reads has been written by the time the reply arrives.
        populateQuestions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.track_layout, container, false);
        settings_icon =  view.findViewById(R.id.track_settings);
        trackDay = view.findViewById(R.id.trackDay);
        isRecordVoicePosted = sharedPrefMemory.isRecordedVoicePosted();

        trackDay.setOnClickListener(this);
        trackMoment = view.findViewById(R.id.trackMoment);
        trackMoment.setOnClickListener(this);

        trackDayStats = view.findViewById(R.id.dayStats);
        trackMomentStats = view.findViewById(R.id.momentStats);
        settings_icon.setColorFilter(getResources().getColor(R.color.colorPrimaryDark));
        settings_icon.setOnClickListener(this);
        fragmentManager = getActivity().getFragmentManager();
        Security security = new Security(context);
        securityHeader = security.getStudyHeader();
        // securityHeader and apiRequests must be set before the two calls below, which both use
        // them.
        apiRequests = new APIRequests(context, this);

        if(!isRecordVoicePosted){createVoiceRecordingJson();}

        getSurveyObservations();
        return view;
    }

    /**
     * Builds {"observations":[one question object]} from AppUtils.getQuestionJson, filling in the
     * stored voice value, question_survey 208, the local time in mSimpleDateFormat's pattern, the
     * default zone id and an empty children array. It then posts the result to the survey 130 URL
     * with request code 2. A JSONException is swallowed, and the object built so far is still
     * posted.
     */
    public void createVoiceRecordingJson() {
        recordingVoice = sharedPrefMemory.getRecordVoiceValue();
        JSONObject voiceRecordingJson = new JSONObject();
        try {
            JSONObject question_answer = AppUtils.getQuestionJson();
            question_answer.put("str_value",recordingVoice);
            question_answer.put("question_survey",208);
            // mSimpleDateFormat is a field initialised at construction, so it is ready before any
            // lifecycle call reaches here.
            question_answer.put("local_date",mSimpleDateFormat.format(Calendar.getInstance().getTime()));
            question_answer.put("local_timezone", TimeZone.getDefault().getID());
            JSONArray jsonArray = new JSONArray();
            JSONArray jsonChildren = new JSONArray();

            question_answer.put("children",jsonChildren);
            jsonArray.put(question_answer);
            voiceRecordingJson.put("observations",jsonArray);
            Log.i("Phendo","Voice Recording Json Object" + voiceRecordingJson);

        } catch (JSONException je) {
        }
        // Call Voice Recording API
        apiRequests.callServer(Urls.getSurveyURL(130),Request.Method.POST,String.valueOf(voiceRecordingJson),securityHeader,2);
    }

    /**
     * Request code request_code_track sends the reply to parseResponseData.
     */
    private void getSurveyObservations() {
        String params =  getParams();
        String complete_url = Urls.surveyObservation_URL + params;
        // The three-argument callServer is used here, with no method argument, unlike the voice
        // post.
        apiRequests.callServer(complete_url, securityHeader, request_code_track);

    }

    /**
     * Seeds the private store only when it holds no set at all; an existing set, even an empty
     * one, is left untouched. The seed holds every day survey except 10 and every moment survey
     * except 1, as strings, and the HashSet drops any id that appears in both arrays.
     */
    public void populateQuestions() {
        // For the first time populate the questions as tracked questions into Shared Preferences
        SharedPrefMemory tracked_sharedPrefMemory = new SharedPrefMemory(context, Context.MODE_PRIVATE , true);
        Set<String> tracked_set = tracked_sharedPrefMemory.getQuesAddedToTrkSet();

        if(tracked_set == null){
            Set<String> prebuildSurveySet = new HashSet<>();
            for(int i : ConstantFields.DAY_SURVEYS) {
                // Survey 10 is not tracked by default
                if(i != 10){
                    prebuildSurveySet.add(String.valueOf(i));
                }

            }
            for(int i : ConstantFields.MOMENT_SURVEYS) {
                // Survey 1 is not tracked by default
                if(i != 1){
                    prebuildSurveySet.add(String.valueOf(i));
                }
            }
            tracked_sharedPrefMemory.setQuesAddedToTrkSet(prebuildSurveySet);
            tracked_sharedPrefMemory.commit();
        }
    }

    @Override
    public void getNetworkResponse(String response, int requestCode) {
        // A JSON failure while parsing is only printed, so the stats texts keep their previous
        // values; any other request code is ignored.
        if (requestCode==request_code_track) {
            try {
                parseResponseData(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if(requestCode == 2){
            // Only a successful code-2 reply sets this, so a failed voice post is sent again the
            // next time the view is created.
            sharedPrefMemory.setRecordVoice(true);
            sharedPrefMemory.commit();
        }
    }

    /**
     * Counts today's activity against the tracked set from the private store. The day figure is
     * the number of distinct tracked day surveys with at least one observation, out of the number
     * of tracked day surveys. For example, three tracked day surveys with one of them answered
     * gives "1/3 tracked questions". The moment figure counts every observation, not every survey.
     * So one moment survey with two observations plus another with one gives "3 tracked moments".
     */
    public void parseResponseData(String response) throws JSONException {
        daySurveys = new ArrayList<>();
        momentSurveys = new ArrayList<>();
        ArrayList<Integer> daySurveysTracked = new ArrayList<>();
        SharedPrefMemory tracked_sharedPrefMemory = new SharedPrefMemory(context, Context.MODE_PRIVATE , true);
        Set<String> tracked_set = tracked_sharedPrefMemory.getQuesAddedToTrkSet();
        int day_surveys[] = ConstantFields.DAY_SURVEYS;
        List<Integer> dailySurveys = new ArrayList<Integer>();
        for (int i = 0; i < day_surveys.length; i++) {
            dailySurveys.add(day_surveys[i]);
        }
        int moment_surveys[] = ConstantFields.MOMENT_SURVEYS;
        List<Integer> momentSurveyIds = new ArrayList<Integer>();
        for (int i = 0; i < moment_surveys.length; i++) {
            momentSurveyIds.add(moment_surveys[i]);
        }
        // This list is built from configuration alone, so its size is the denominator even for
        // tracked surveys with no data today.
        for (int surveyId : day_surveys){
            {
                if (tracked_set.contains(String.valueOf(surveyId))) {
                    daySurveysTracked.add(surveyId);
                }
            }
        }
        JSONObject json = new JSONObject(response);
        JSONArray array = json.getJSONArray("data");
        for (int index = 0; index < array.length(); index++) {
            JSONObject object = array.getJSONObject(index);
            JSONArray obsArray = object.getJSONArray("observations");

            // Entries whose observations array is empty are skipped and count toward neither
            // figure.
            if(obsArray.length()!=0) {
                int surveyId = Integer.parseInt(object.getString("survey"));

                if (dailySurveys.contains(surveyId)) {
                    if(daySurveysTracked.contains(surveyId)) {
                        // A day survey listed in several entries still counts once.
                        if(!daySurveys.contains(surveyId)) {
                            daySurveys.add(surveyId);
                        }
                    }
                }

                if (momentSurveyIds.contains(surveyId)) {
                    // Adds the survey id once per observation, so the list's size is the total
                    // number of moment observations.
                    for (int obsIndex = 0; obsIndex < obsArray.length(); obsIndex++) {
                        momentSurveys.add(surveyId);
                    }
                }
            }
        }
        trackDayStats.setText(daySurveys.size()+"/"+daySurveysTracked.size() + " tracked questions");
        trackMomentStats.setText(momentSurveys.size() + " tracked moments");
    }

    @Override
    public void onClick(View v) {
        // Each branch replaces frame_layout and adds the transaction to the back stack, so Back
        // returns to this screen. Day opens with the label "Back" and the dateCal time, while the
        // calendar's cells pass "Review".
        switch (v.getId()){
            case R.id.trackDay:
                long date_ms = dateCal.getTimeInMillis();
                fragmentManager.beginTransaction().replace(R.id.frame_layout,new TrackDayFragment().newInstance("Back",date_ms)).addToBackStack(null).commit();
                break;
            case R.id.trackMoment:
                fragmentManager.beginTransaction().replace(R.id.frame_layout, new TrackMomentFragment()).addToBackStack(null).commit();
                break;
            case R.id.track_settings:
                fragmentManager.beginTransaction().replace(R.id.frame_layout, new SettingsFragment().newInstance("Back")).addToBackStack(null).commit();


        }
    }

    /**
     * Builds the query for today in local time. Form:
     * "?start_date=yyyy-MM-ddT00:00:00-0500&end_date=yyyy-MM-ddT23:59:59-0500&survey_id=a&survey_id=b…",
     * each date encoded for the query, so the '+' of an offset east of UTC is not read as a space.
     * Every day survey comes first, then every moment survey.
     */
    private String getParams() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Log.i("Phendo","Date time start   "+sdf.format(calendar.getTime()));
        String start = "?start_date="+Uri.encode(sdf.format(calendar.getTime()));
        // The same Calendar is reused, and only its time fields change, so the end time falls on
        // the same local day as the start.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE,59);
        calendar.set(Calendar.SECOND,59);
        calendar.set(Calendar.MILLISECOND,0);
        Log.i("Phendo","Date time end    "+sdf.format(calendar.getTime()));
        String end = "&end_date="+Uri.encode(sdf.format(calendar.getTime()));
        String day_sur="";
        // Each configured id becomes its own survey_id parameter; an empty array adds nothing.
        for(int j:ConstantFields.DAY_SURVEYS){
            day_sur += "&survey_id="+j;
        }
        String moment_sur = "";
        for(int i:ConstantFields.MOMENT_SURVEYS){
            moment_sur += "&survey_id="+i;
        }
        return start + end + day_sur + moment_sur;
    }

    @Override
    public void getNetworkError(VolleyError error, int requestCode) {
        // Used for both request codes; the body, if any, is decoded with the platform default
        // charset and logged. The stats are left unchanged and nothing is retried here.
        NetworkResponse response = error.networkResponse;
        String errorMsg = null;
        if(response != null && response.data != null){
            errorMsg = new String(response.data);
        }
        Log.e("Phendo","Error Response Track Survey"+error+"\n"+errorMsg);
    }
    /**
     * Pattern gives the weekday and month names, the day, the year, a 12-hour time with AM/PM and
     * the full zone name, all in the default locale.
     */
    private DateFormat mSimpleDateFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' hh:mm:ss a  zzzz");
}
