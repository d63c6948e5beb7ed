/*
 * Shows one selected day: a date header with previous and next arrows, the list of day questions
 * the user tracks, and a horizontal strip of the moments recorded that day. Each load or day
 * change queries the server for moment surveys and for day surveys over the whole local day held
 * in the shared calendar cal. The day response fills valueMap and questionTrackedMap, which
 * prefill the question forms and mark the list. displayQuestion opens a form for a question id,
 * and onActivityResult turns the returned answers into parent and child observations that
 * createJsonForServer packs and sendDataToServer posts with request code 2005. A successful post
 * re-queries the day, while a post that fails with no connection or a timeout is written to a
 * cache file that sendCacheDataToServer replays the next time the view is built online.
 */
package com.melvano.phendo.DashboardPackage;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.teltevia.android.researchdroid.Forms.Activities.JsonFormActivity;
import com.melvano.phendo.Interfaces.TrackDayInterface;
import com.melvano.phendo.ModelsAndAdapters.QuestionItem;
import com.melvano.phendo.ModelsAndAdapters.TrackDayAdapter;
import com.melvano.phendo.Network.APIRequests;
import com.melvano.phendo.Network.NetworkInterface;
import com.melvano.phendo.Network.Security;
import com.melvano.phendo.Network.Urls;
import com.melvano.phendo.R;
import com.melvano.phendo.Utils.AppUtils;
import com.melvano.phendo.Utils.ConstantFields;
import com.melvano.phendo.Utils.GlobalVariable;
import com.melvano.phendo.Utils.ReadWriteJsonFileUtils;
import com.melvano.phendo.Utils.SharedPrefMemory;
import com.gmail.samehadar.iosdialog.CamomileSpinner;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the arrows, back link and settings icon, as the
 * TrackDayInterface handed to the TrackDayAdapter in updateTrackedList, and as the
 * NetworkInterface of its APIRequests. Every server response and error therefore comes back to
 * getNetworkResponse or getNetworkError, told apart only by request code.
 */
public class TrackDayFragment extends Fragment implements View.OnClickListener, TrackDayInterface, NetworkInterface {

    /**
     * Request codes for the moment and day queries; they share the getNetworkResponse switch with
     * the post code 2005 and the custom list codes 101 to 107, so they must stay distinct from
     * those values.
     */
    private final int REQ_CODE_MOMENT = 12002;
    private final int REQ_CODE_DAY = 12004;
    /**
     * Number of moment observations passed through getDay. It is reset before each moment query,
     * written into each moment key as its seconds field, and shown in the tracked moments label by
     * displayMoments.
     */
    int counter = 0;
    TextView trackedMomentsLabel, noMomentsLabel, trackMomentStats;
    HorizontalScrollView momentsScrollView;
    ImageButton trackIcon, reviewIcon;
    QuestionItem mQuestionItem = new QuestionItem();
    String goBackText = null;
    long clickedDate;
    /**
     * Question items shown in the list: the first item of questionsInList plus every later item
     * whose id is in the tracked set.
     */
    List<QuestionItem> days_tracked;
    Context context;
    /**
     * Moment survey ids that had at least one observation in the latest moment response, rebuilt
     * by parseResponseData on each moment response.
     */
    ArrayList<Integer> momentSurveys = new ArrayList<>();
    HashMap<String, String> securityHeader;
    RecyclerView trackedQuestions;
    public GlobalVariable globalVariable;
    /**
     * Ids whose answers come in pairs; displayServerData checks this list before storing a newer
     * answer so it can clear both halves of a pair.
     */
    ArrayList customParentQuestions = new ArrayList();
    HashMap<Integer, Integer> customChildrenMap = new HashMap<Integer, Integer>();
    /**
     * Tracked question ids read from shared preferences in onCreate; getDaysTracked passes it with
     * the day survey list to AppUtils.compareCollections to choose which surveys to query.
     */
    Set<String> surveysTracked;
    Set<String> quesAddedToTrkSet;
    Context mContext;
    APIRequests apiRequests;
    FragmentManager fragmentManager;
    RelativeLayout momentsContainer;
    List<QuestionItem> questionsInList;
    /**
     * Header format for days other than today, giving text such as "Tue, Mar 5" in the device
     * locale.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("E, MMM d", Locale.getDefault());
    private TextView currentDay;
    private ImageView previousDay, nextDay, settings;
    private LinearLayout pressBack, mTrackFragmentParentLayout;
    /**
     * cal is the selected day, moved by the arrows and set to the end of that day by every
     * getParams call; currentDate is fixed when the fragment is created and is the reference for
     * the "today" check.
     */
    private Calendar cal = Calendar.getInstance(), currentDate = Calendar.getInstance();
    /**
     * Long local time text sent as local_date on every observation built by createJsonForServer.
     */
    private DateFormat mSimpleDateFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' hh:mm:ss a  zzzz");
    /**
     * Survey id to tracked flag, all false before the first day response; getTrackedQuestions
     * reads it when the list is rebuilt.
     */
    private HashMap<Integer, Boolean> questionTrackedMap;
    /**
     * Question id to the stored answer for the selected day, kept without its ";;" wrapper; it
     * prefills forms and is rebuilt on each day response.
     */
    private HashMap<Integer, String> valueMap;
    /**
     * Parent id to its child ids for the form result being posted, or null for a parent with no
     * children; cleared at the start of every onActivityResult.
     */
    private HashMap<Integer, List<Integer>> parentChildId;
    /**
     * Id to wrapped answer for every parent and child in parentChildId, cleared together with it.
     */
    private HashMap<Integer, String> childparenValue;
    private List<String> optionList1;
    private List<String> optionList2;
    View rootView;
    /**
     * Payload and survey id of the latest post, kept so getNetworkError can write that post to the
     * cache file if it fails.
     */
    private String cacheJson = null;
    private int question_survey = 0;
    SharedPrefMemory mSharedPrefMemory;
    TextView goBackLink;
    private Boolean alertFlag;
    Gson gson = new Gson();
    /**
     * Form JSON built by displayQuestion or retrieveOptions and read by startJsonFormActivity
     * right after; each form launch overwrites it.
     */
    String jsonString;
    /**
     * Spinner handed in through displayQuestion; shown after a form result when online and hidden
     * on any network response, and null until displayQuestion has run.
     */
    CamomileSpinner loader;
    /**
     * Gson target type for the cached custom option lists, which are stored as JSON arrays of
     * strings.
     */
    Type type = new TypeToken<List<String>>() {
    }.getType();

    /*
     * Method to sort API data
     */
    public static JSONArray getSortedList(JSONArray jsonarray) throws JSONException {
        // Copies the observations into a list, sorts it by ascending id with SortBasedOnId and
        // returns a new array, so the input array keeps its order. Throws if an element is not a
        // JSON object.
        List<JSONObject> jsonlist = new ArrayList<JSONObject>();

        for (int i = 0; i < jsonarray.length(); i++) {
            jsonlist.add(jsonarray.getJSONObject(i));
        }

        Collections.sort(jsonlist, new SortBasedOnId());
        return new JSONArray(jsonlist);
    }

    /**
     * Creates a fresh fragment carrying the back link text and the selected day in milliseconds;
     * onCreate reads both, so the fragment must be built through this method to have its
     * arguments.
     */
    public TrackDayFragment newInstance(String pgText, long date) {
        TrackDayFragment fragment = new TrackDayFragment();
        Bundle args = new Bundle();
        args.putString("goBackText", pgText);
        args.putLong("DateInMillis", date);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments returns null for a fragment made without newInstance, and these calls then
        // fail.
        goBackText = getArguments().getString("goBackText");
        clickedDate = getArguments().getLong("DateInMillis");
        mContext = getActivity().getApplicationContext();
        // The same study header is attached to every query and post this fragment sends.
        securityHeader = new Security(mContext).getStudyHeader();
        apiRequests = new APIRequests(mContext, this);
        // cal starts on the clicked day; only the arrows change the date afterwards.
        cal.setTimeInMillis(clickedDate);
        mSharedPrefMemory = new SharedPrefMemory(mContext, Context.MODE_PRIVATE, true);
        // Marks survey 1 as tracked in the set read here, so the day query always covers it
        // alongside the user's choices.
        surveysTracked = mSharedPrefMemory.getQuesAddedToTrkSet();
        if (surveysTracked != null) {
            surveysTracked.add(String.valueOf(1));
        }
        //creating a list of custom question IDs and a map linking each to its paired question ID
        customParentQuestions.add(12);
        customParentQuestions.add(13);
        customParentQuestions.add(34);
        customParentQuestions.add(37);
        customParentQuestions.add(35);
        customParentQuestions.add(36);
        customParentQuestions.add(14);
        customParentQuestions.add(18);

        // Each pair is entered in both directions, for example 12 to 13 and 13 to 12, so a lookup
        // from either half finds the other.
        customChildrenMap.put(12, 13);
        customChildrenMap.put(34, 37);
        customChildrenMap.put(13, 12);
        customChildrenMap.put(37, 34);
        customChildrenMap.put(35, 36);
        customChildrenMap.put(14, 18);
        customChildrenMap.put(36, 35);
        customChildrenMap.put(18, 14);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.track_day_fragment_layout, container, false);
        Context c = rootView.getContext();
        globalVariable = (GlobalVariable) c.getApplicationContext();
        // Reset here as well as in getMomentsTracked, since the label counts observations of the
        // current moment response only.
        counter = 0;
        mTrackFragmentParentLayout = (LinearLayout) rootView.findViewById(R.id.trackDayFragParent);
        trackedQuestions = (RecyclerView) rootView.findViewById(R.id.trackedQuestions);
        trackedQuestions.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Tells the shared application state which month the selected day falls in.
        globalVariable.setDisplayMonth(clickedDate);
        fragmentManager = getActivity().getFragmentManager();
        currentDay = (TextView) rootView.findViewById(R.id.display_current_date);
        previousDay = (ImageView) rootView.findViewById(R.id.previous_day);
        previousDay.setOnClickListener(this);
        nextDay = (ImageView) rootView.findViewById(R.id.next_day);
        nextDay.setOnClickListener(this);
        settings = (ImageView) rootView.findViewById(R.id.settings);
        settings.setOnClickListener(this);
        // The review and track icons belong to the activity's layout rather than this fragment's
        // view, so they are looked up through getActivity.
        reviewIcon = (ImageButton) getActivity().findViewById(R.id.review_icon);
        reviewIcon.setClickable(true);
        trackIcon = (ImageButton) getActivity().findViewById(R.id.track_icon);
        trackIcon.setClickable(true);
        pressBack = (LinearLayout) rootView.findViewById(R.id.pressed_back);
        pressBack.setOnClickListener(this);
        context = getActivity().getApplicationContext();
        goBackLink = (TextView) rootView.findViewById(R.id.goBackLink);
        trackMomentStats = (TextView) rootView.findViewById(R.id.trackedMomentsLabel);
        optionList1 = new ArrayList<>();
        optionList2 = new ArrayList<>();
        parentChildId = new HashMap<Integer, List<Integer>>();
        childparenValue = new HashMap<Integer, String>();

        // Cached offline posts are resent each time the view is built online, before the day is
        // queried.
        if (isNetworkAvailable())
            sendCacheDataToServer();
        // The back link keeps its layout text when no text was passed in.
        if (goBackText != null) {
            goBackLink.setText(goBackText);
        }
        // Must run after currentDay and nextDay are found, since it writes to both.
        setUpClickedDate(formatter.format(cal.getTime()));
        // Every day survey starts untracked so the first rendering of the list shows nothing as
        // done until the day response arrives.
        questionTrackedMap = new HashMap<Integer, Boolean>();
        initializeQuestionsTrackedMap();
        noMomentsLabel = (TextView) rootView.findViewById(R.id.noMomentsLabel);
        trackedMomentsLabel = (TextView) rootView.findViewById(R.id.trackedMomentsLabel);
        momentsScrollView = (HorizontalScrollView) rootView.findViewById(R.id.momentsScrollView);
        String json = AppUtils.loadJSONFromAsset(getActivity(), "questions.json");
        try {
            questionsInList = mQuestionItem.getTrackedQuestions(json, questionTrackedMap);
        } catch (JSONException e) {
        }
        // Builds the list once from local data, then both queries are sent; the moment response
        // also sends another day query, which refreshes the list again.
        updateTrackedList(questionsInList);
        getDaysTracked();
        getMomentsTracked();
        return rootView;
    }

    /**
     * Rebuilds the adapter from questionsInList: the first item is always shown, and each later
     * item only when its id, as text, is in the tracked set from shared preferences. The set is
     * read again on every call, so changes saved elsewhere appear on the next response.
     * questionsInList must hold at least one item.
     */
    public void updateTrackedList(List<QuestionItem> questionsInList) {
        quesAddedToTrkSet = mSharedPrefMemory.getQuesAddedToTrkSet();
        days_tracked = new ArrayList<QuestionItem>();
        days_tracked.add(questionsInList.get(0));
        for (int i = 1; i < questionsInList.size(); i++) {
            QuestionItem item = questionsInList.get(i);
            String surveyIdstring = String.valueOf(item.getQuestionId());
            if (quesAddedToTrkSet != null && quesAddedToTrkSet.contains(surveyIdstring)) {
                days_tracked.add(item);
            }
        }
        TrackDayAdapter trackDayAdapter = new TrackDayAdapter(getActivity(), days_tracked, this);
        trackedQuestions.setAdapter(trackDayAdapter);
    }

    /**
     * Compares day, month and year with the creation-time date; on today the header reads the
     * "today" string and the next arrow is hidden, so the user cannot move past today.
     */
    public void setUpClickedDate(String formattedDate) {
        if (cal.get(cal.DAY_OF_MONTH) == currentDate.get(currentDate.DAY_OF_MONTH) && cal.get(cal.MONTH) == currentDate.get(currentDate.MONTH) && cal.get(cal.YEAR) == currentDate.get(currentDate.YEAR)) {
            currentDay.setText(R.string.today);
            nextDay.setVisibility(View.INVISIBLE);
        } else {
            currentDay.setText(formattedDate);
            nextDay.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next_day:
                // Adding to DAY_OF_WEEK moves the date by whole days, rolling month and year as
                // needed, the same as DAY_OF_MONTH would.
                cal.add(Calendar.DAY_OF_WEEK, 1);
                // getMomentsTracked runs before the header update; its getParams call only changes
                // cal's time of day, so the date shown is unaffected. The day query is sent here
                // and again when the moment response arrives.
                getMomentsTracked();
                setUpClickedDate(formatter.format(cal.getTime()));
                Log.i("Phendo", "next day clicked");
                getDaysTracked();
                break;
            case R.id.pressed_back:
                // Returns to whichever fragment added this one to the back stack.
                fragmentManager.popBackStack();
                break;
            case R.id.previous_day:
                cal.add(Calendar.DAY_OF_WEEK, -1);
                getMomentsTracked();
                setUpClickedDate(formatter.format(cal.getTime()));
                Log.i("Phendo", "previous day clicked");
                getDaysTracked();
                break;
            case R.id.settings:
                // Opens settings with the label of this screen and keeps this fragment on the back
                // stack so pressing back comes back here.
                fragmentManager.beginTransaction().replace(R.id.frame_layout, new SettingsFragment().newInstance("Track This Day")).addToBackStack(null).commit();
                break;
        }

    }

    /**
     * Keeps the spinner, then builds the form JSON for the question id and launches the matching
     * activity; valueMap supplies the answers already stored for the day so the form opens
     * prefilled. Each id has its own request code, which onActivityResult uses to decide how to
     * read the result. An id with no case does nothing.
     */
    @Override
    public void displayQuestion(int questionID, final CamomileSpinner loader) {
        this.loader = loader;
        // valueMap is null only before the first day response, so forms opened then start empty.
        if (valueMap == null)
            valueMap = new HashMap<Integer, String>();
        switch (questionID) {
            case 5:
                jsonString = AppUtils.createJsonObject(getActivity(), 5, valueMap, "your_day.json");
                startJsonFormActivity(jsonString, 1001);
                break;
            case 6:
                jsonString = AppUtils.createJsonObject(getActivity(), 6, valueMap, "self_manage.json");
                startJsonFormActivity(jsonString, 1002);
                break;
            case 16:
                jsonString = AppUtils.createJsonObject(getActivity(), 16, valueMap, "hard_activities.json");
                startJsonFormActivity(jsonString, 1003);
                break;
            case 23:
                // Cached custom options are a JSON array of strings; with no cache the form gets
                // an empty list.
                String supplementListCache = mSharedPrefMemory.getSupplementCache();
                List<String> customQuestionList1 = retrieveCustomList(supplementListCache);
                // retrieveOptions sets jsonString, which must happen before the launch;
                // lengthCheck is false, so the cached list is used as stored.
                retrieveOptions(400, null, customQuestionList1, null, "supplements.json", false);
                startJsonFormActivity(jsonString, 247);
                break;
            case 9:
                String hormoneListCache = mSharedPrefMemory.getHormoneCache();
                customQuestionList1 = retrieveCustomList(hormoneListCache);
                retrieveOptions(15, null, customQuestionList1, null, "hormones.json", false);
                startJsonFormActivity(jsonString, 241);
                break;
            case 10:
                jsonString = AppUtils.createJsonObject(getActivity(), 10, valueMap, "how_was_sex.json");
                startJsonFormActivity(jsonString, 1007);
                break;
            case 13:
                jsonString = AppUtils.createJsonObject(getActivity(), 13, valueMap, "periods.json");
                startJsonFormActivity(jsonString, 270);
                break;
            case 7:
                String foodWorsenCache = mSharedPrefMemory.getFoodWorsenCache();
                String foodImproveCache = mSharedPrefMemory.getFoodImproveCache();
                List<String> customQuestionList2;

                // Each of the two caches is parsed on its own, so either can be missing and yields
                // an empty list.
                if (foodWorsenCache == null) {
                    customQuestionList1 = new ArrayList<>();
                    if (foodImproveCache == null)
                        customQuestionList2 = new ArrayList<>();
                    else
                        customQuestionList2 = gson.fromJson(foodImproveCache, type);
                } else {
                    customQuestionList1 = gson.fromJson(foodWorsenCache, type);
                    if (foodImproveCache == null)
                        customQuestionList2 = new ArrayList<>();
                    else
                        customQuestionList2 = gson.fromJson(foodImproveCache, type);
                }
                // The worsen list becomes the options of id 34 and the improve list the options of
                // id 12.
                retrieveOptions(34, 12, customQuestionList1, customQuestionList2, "Food.json", true);
                startJsonFormActivity(jsonString, 1005);
                break;
            case 8:
                String exerciseWorsenCache = mSharedPrefMemory.getExerciseWorsenCache();
                String exerciseImproveCache = mSharedPrefMemory.getExerciseImproveCache();

                // Here customQuestionList1 holds the improve options and customQuestionList2 the
                // worsen options.
                if (exerciseImproveCache == null) {
                    customQuestionList1 = new ArrayList<>();
                    if (exerciseWorsenCache == null)
                        customQuestionList2 = new ArrayList<>();
                    else
                        customQuestionList2 = gson.fromJson(exerciseWorsenCache, type);
                } else {
                    customQuestionList1 = gson.fromJson(exerciseImproveCache, type);
                    if (exerciseWorsenCache == null)
                        customQuestionList2 = new ArrayList<>();
                    else
                        customQuestionList2 = gson.fromJson(exerciseWorsenCache, type);
                }
                // The lists are passed in swapped order so the worsen options go to id 35 and the
                // improve options to id 14, matching the worsen-first order used for food.
                retrieveOptions(35, 14, customQuestionList2, customQuestionList1, "Exercise.json", true);
                startJsonFormActivity(jsonString, 1006);
                break;
            case 24:
                // The image question uses its own activity and does not use jsonString.
                startImageQuestionActivity(1004);
                break;
            case 15:
                // The form is built for id 27, the id its answer is stored and posted under.
                jsonString = AppUtils.createJsonObject(getActivity(), 27, valueMap, "daily_journal.json");
                startJsonFormActivity(jsonString, 1008);
                break;
        }

    }

    /**
     * Parses a cached JSON array of strings, or returns a new empty list when nothing is cached.
     */
    public List<String> retrieveCustomList(String listcache) {
        return (listcache == null) ? new ArrayList<>() : gson.fromJson(listcache, type);
    }

    /**
     * Builds the form JSON for one or two custom option questions into jsonString. With
     * lengthCheck set, only the first stored string of each non-empty list is used and split on
     * ";;": for example ";;rice;;milk;;" splits to ["", "rice", "milk"], since split drops
     * trailing empty strings, and removing the first "" leaves ["rice", "milk"]. An empty list is
     * left as it is.
     */
    public void retrieveOptions(Integer parentId, Integer childId, List<String> optionList1, List<String> optionList2, String fileName, boolean lengthCheck) {
        if (lengthCheck) {
            if (optionList1.size() > 0) {
                List<String> listItems = new ArrayList<String>(Arrays.asList(optionList1.get(0).split(";;")));
                if (listItems.contains("")) {
                    listItems.remove("");
                }
                optionList1 = listItems;
            }
            if (optionList2.size() > 0) {
                List<String> listItems = new ArrayList<String>(Arrays.asList(optionList2.get(0).split(";;")));
                if (listItems.contains("")) {
                    listItems.remove("");
                }
                optionList2 = listItems;
            }
        }
        // The parent id goes first with optionList1; a child id, when given, goes second with
        // optionList2.
        List<Integer> childList = new ArrayList<Integer>();
        HashMap<Integer, List<String>> customOptionListMap = new HashMap<Integer, List<String>>();
        childList.add(parentId);
        customOptionListMap.put(parentId, optionList1);
        if (childId != null) {
            childList.add(childId);
            customOptionListMap.put(childId, optionList2);
            Log.i("Phendo", "Custom Question List 2 " + optionList2.toString());
        }
        Log.i("Phendo", "Custom Question List 1 " + optionList1.toString());
        jsonString = AppUtils.createCustomTypeJsonObject(getActivity(), childList, valueMap, customOptionListMap, fileName);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both maps are fields reused by every form result, so they are emptied before this result
        // is read.
        parentChildId.clear();
        childparenValue.clear();
        // A cancelled form posts nothing and skips the alert and spinner step.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                //Pulls values of food, posts them to the server
                case 1005:
                    String foodWorsenVal, foodWorsenEffect, foodImproveVal, foodImproveEffect;
                    // A null from setViewValue means the form returned an empty answer object, so
                    // nothing is posted and the spinner is not shown.
                    if (setViewValue(0, data) == null) {
                        Log.i("Phendo", "Returning no value present");
                        return;
                    }
                    foodWorsenVal = setViewValue(34, data);
                    foodWorsenEffect = setViewValue(37, data);
                    foodImproveVal = setViewValue(12, data);
                    foodImproveEffect = setViewValue(13, data);

                    Log.i("Phendo", "Food Values: \nfoodWorsenVal: " + foodWorsenVal + "\nfoodWorsenEffect: " + foodWorsenEffect + "\nfoodImproveVal: " + foodImproveVal + "\nfoodImproveEffect: " + foodImproveEffect);
                    // A pair with both parts answered is posted as parent 34 with child 37, a pair
                    // with one part answered is posted as that id alone with no children, and an
                    // empty pair is left out. For example a worsen value ";;rice;;" with no effect
                    // gives parentChildId {34: null}.
                    if (!foodWorsenEffect.isEmpty() && !foodWorsenVal.isEmpty()) {
                        parentChildId.put(34, new ArrayList<Integer>(Arrays.asList(37)));
                        childparenValue.put(34, foodWorsenVal);
                        childparenValue.put(37, foodWorsenEffect);
                    } else if (foodWorsenEffect.isEmpty() && foodWorsenVal.isEmpty()) {
                        Log.i("Phendo", "Both are empty. Food Worsen");
                    } else if (foodWorsenVal.isEmpty()) {
                        parentChildId.put(37, null);
                        childparenValue.put(37, foodWorsenEffect);
                    } else {
                        parentChildId.put(34, null);
                        childparenValue.put(34, foodWorsenVal);
                    }
                    // The improve pair follows the same three cases with parent 12 and child 13.
                    if (!foodImproveEffect.isEmpty() && !foodImproveVal.isEmpty()) {
                        parentChildId.put(12, new ArrayList<Integer>(Arrays.asList(13)));
                        childparenValue.put(12, foodImproveVal);
                        childparenValue.put(13, foodImproveEffect);

                    } else if (foodImproveEffect.isEmpty() && foodImproveVal.isEmpty()) {
                        Log.i("Phendo", "Both are empty. Food Improve");
                    } else if (foodImproveVal.isEmpty()) {
                        parentChildId.put(13, null);
                        childparenValue.put(13, foodImproveEffect);
                    } else {
                        parentChildId.put(12, null);
                        childparenValue.put(12, foodImproveVal);
                    }
                    // Food answers are posted under survey 7; if every pair is empty the post
                    // carries an empty observations array.
                    sendDataToServer(7, parentChildId, childparenValue, 2005);
                    break;

                case 247:
                    parentChildId.put(400, null);
                    // The supplement answer is sent even when empty, as a single observation with
                    // no children.
                    childparenValue.put(400, setViewValue(400, data));
                    sendDataToServer(23, parentChildId, childparenValue, 2005);
                    break;

                //Pulls values of exercise, posts them to the server
                case 1006:
                    String exerciseWorsenVal, exerciseWorsenEffect, exerciseImproveVal, exerciseImproveEffect;
                    if (setViewValue(0, data) == null) {
                        Log.i("Phendo", "Returning no value present");
                        return;
                    }
                    exerciseWorsenVal = setViewValue(35, data);
                    exerciseWorsenEffect = setViewValue(36, data);
                    exerciseImproveVal = setViewValue(14, data);
                    exerciseImproveEffect = setViewValue(18, data);
                    // Exercise pairs follow the food rules, with 35 and 36 for worsen and 14 and
                    // 18 for improve.
                    if (!exerciseWorsenEffect.isEmpty() && !exerciseWorsenVal.isEmpty()) {
                        parentChildId.put(35, new ArrayList<Integer>(Arrays.asList(36)));
                        childparenValue.put(35, exerciseWorsenVal);
                        childparenValue.put(36, exerciseWorsenEffect);
                    } else if (exerciseWorsenEffect.isEmpty() && exerciseWorsenVal.isEmpty()) {
                        Log.i("Phendo", "Both are empty. Exercise Worsen");
                    } else if (exerciseWorsenVal.isEmpty()) {
                        parentChildId.put(36, null);
                        childparenValue.put(36, exerciseWorsenEffect);
                    } else {
                        parentChildId.put(35, null);
                        childparenValue.put(35, exerciseWorsenVal);
                    }
                    if (!exerciseImproveEffect.isEmpty() && !exerciseImproveVal.isEmpty()) {
                        parentChildId.put(14, new ArrayList<Integer>(Arrays.asList(18)));
                        childparenValue.put(14, exerciseImproveVal);
                        childparenValue.put(18, exerciseImproveEffect);

                    } else if (exerciseImproveEffect.isEmpty() && exerciseImproveVal.isEmpty()) {
                        Log.i("Phendo", "Both are empty. Exercise Improve");
                    } else if (exerciseImproveVal.isEmpty()) {
                        parentChildId.put(18, null);
                        childparenValue.put(18, exerciseImproveEffect);
                    } else {
                        parentChildId.put(14, null);
                        childparenValue.put(14, exerciseImproveVal);
                    }
                    sendDataToServer(8, parentChildId, childparenValue, 2005);
                    break;

                case 1003:
                    parentChildId.put(28, null);
                    childparenValue.put(28, setViewValue(28, data));
                    sendDataToServer(16, parentChildId, childparenValue, 2005);
                    break;

                case 1008:
                    parentChildId.put(27, null);
                    // Journal text is sent as typed, without the ";;" wrapper; displayServerData
                    // likewise keeps id 27 unwrapped when it reads it back.
                    childparenValue.put(27, data.getStringExtra("dailyJournalText"));
                    sendDataToServer(15, parentChildId, childparenValue, 2005);
                    break;

                //Pulls values of periods question, posts them to the server
                case 270:
                    // Id 24 is posted with child 38; setViewValue leaves 24 unwrapped, and
                    // createJsonForServer drops child 38 when its answer is empty.
                    parentChildId.put(24, new ArrayList<Integer>(Arrays.asList(38)));
                    childparenValue.put(24, setViewValue(24, data));
                    childparenValue.put(38, setViewValue(38, data));

                    sendDataToServer(13, parentChildId, childparenValue, 2005);
                    break;

                case 241:
                    parentChildId.put(15, null);
                    childparenValue.put(15, setViewValue(15, data));
                    sendDataToServer(9, parentChildId, childparenValue, 2005);
                    break;

                //Pulls values of how was sex question, posts them to the server
                case 1007:
                    // Both answers are read; an empty child answer is left out of the post by
                    // createJsonForServer.
                    parentChildId.put(16, new ArrayList<Integer>(Arrays.asList(17)));
                    childparenValue.put(16, setViewValue(16, data));
                    childparenValue.put(17, setViewValue(17, data));
                    sendDataToServer(10, parentChildId, childparenValue, 2005);
                    break;

                case 1002:
                    parentChildId.put(10, new ArrayList<Integer>(Arrays.asList(11)));
                    childparenValue.put(10, setViewValue(10, data));
                    childparenValue.put(11, setViewValue(11, data));
                    sendDataToServer(6, parentChildId, childparenValue, 2005);
                    break;

                case 1001:
                    parentChildId.put(9, null);
                    childparenValue.put(9, setViewValue(9, data));
                    sendDataToServer(5, parentChildId, childparenValue, 2005);
                    break;

                case 1004:
                    parentChildId.put(600, null);
                    // An empty selection is sent as ";;none;;", and startImageQuestionActivity
                    // turns a stored "none" back into no selection when the form is opened again.
                    if ((data.getStringExtra("imageCheckboxValue").isEmpty())) {
                        childparenValue.put(600, ";;none;;");
                    } else {
                        childparenValue.put(600, ";;" + data.getStringExtra("imageCheckboxValue") + ";;");
                    }
                    Log.i("Phendo", "checkboxImage   ------" + data.getStringExtra("imageCheckboxValue"));
                    sendDataToServer(24, parentChildId, childparenValue, 2005);
                    break;
            }

            // When offline, the post just queued is expected to fail and be cached by
            // getNetworkError, so the offline alert is shown while its preference flag is set;
            // when online the spinner stays up until getNetworkResponse hides it.
            if (!isNetworkAvailable()) {
                alertFlag = mSharedPrefMemory.isAlertFlagSet();
                if (alertFlag) {
                    try {
                        displayAlertMessage();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else
                loader.setVisibility(View.VISIBLE);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request code 1008 opens the journal screen with the stored journal text, or null before the
     * first day response; every other code opens the generic form with jsonString, which is
     * ignored for 1008.
     */
    public void startJsonFormActivity(String jsonString, int reqCode) {
        if (reqCode == 1008) {
            Intent i = new Intent(getActivity(), DailyJournalActivity.class);
            i.putExtra("value", valueMap != null ? valueMap.get(27) : "");
            startActivityForResult(i, reqCode);
        } else {
            Intent i = new Intent(getActivity(), JsonFormActivity.class);
            i.putExtra("survey_json", jsonString);
            startActivityForResult(i, reqCode);
        }
    }

    /**
     * Prefills the image question from valueMap entry 600: a stored "none" or a missing value
     * becomes "", any other stored value is passed on unchanged.
     */
    public void startImageQuestionActivity(int reqCode) {
        Intent i = new Intent(getActivity(), ImageCheckboxActivity.class);
        String value = "";
        if (valueMap != null) {
            value = valueMap.get(600);
        }
        value = (value != null && !(value.equals("none"))) ? value : "";
        i.putExtra("value", value);
        startActivityForResult(i, reqCode);
    }

    public void getMomentsTracked() {
        // getDay increments counter once per moment observation, so it starts at zero before each
        // moment query.
        counter = 0;
        ArrayList<Integer> idList = new ArrayList<>();
        // Moment survey ids queried for the selected day; getParams also moves cal to the end of
        // that day.
        idList.add(1);
        idList.add(14);
        idList.add(2);
        idList.add(3);
        idList.add(4);
        idList.add(19);
        String params = getParams(idList);
        String url = Urls.surveyObservation_URL + params;
        apiRequests.callServer(url, securityHeader, REQ_CODE_MOMENT);
    }

    /**
     * The arrows are disabled until the day response or a network error re-enables them, so cal
     * cannot change while the day query is pending.
     */
    public void getDaysTracked() {
        nextDay.setClickable(false);
        previousDay.setClickable(false);
        ArrayList<Integer> idList = AppUtils.compareCollections(ConstantFields.DAY_SURVEYS, surveysTracked);
        String params = getParams(idList);
        String url = Urls.surveyObservation_URL + params;
        apiRequests.callServer(url, securityHeader, REQ_CODE_DAY);
    }

    @Override
    public void getNetworkResponse(String response, int requestCode) {
        // The spinner is hidden on any response, including the moment and day queries.
        if (loader != null) {
            loader.setVisibility(View.INVISIBLE);
        }
        switch (requestCode) {
            // After the tracked flags and valueMap are filled, the question list is rebuilt from
            // the asset so the adapter reflects the new flags.
            case REQ_CODE_DAY:
                handleDayResult(response);
                String json = AppUtils.loadJSONFromAsset(getActivity(), "questions.json");
                try {
                    questionsInList = mQuestionItem.getTrackedQuestions(json, questionTrackedMap);
                } catch (JSONException e) {
                }
                updateTrackedList(questionsInList);
                nextDay.setClickable(true);
                previousDay.setClickable(true);
                break;
            case REQ_CODE_MOMENT:
                // The moment strip is drawn first and the day query follows, so the two requests
                // for a day run one after the other.
                handleMomentResult(response);
                getDaysTracked();
                break;

            // Successful posts refresh the day so the stored answers and tracked flags include the
            // new entry.
            case 1001:
                getDaysTracked();
                break;

            case 1003:
                getDaysTracked();
                break;

            case 2005:
                getDaysTracked();
                break;

            // Responses 104 and 105 arrive in sequence: 104 stores the first option list and
            // requests custom survey 20 with code 105, whose response stores the second list and
            // opens the food form.
            case 104:
                optionList1.clear();
                optionList1 = getListFromServer(response);
                apiRequests.callServer(Urls.getCustomSurveyUrl(Integer.parseInt("20")), securityHeader, 105);
                break;

            case 105:
                optionList2.clear();
                optionList2 = getListFromServer(response);
                retrieveOptions(34, 12, optionList1, optionList2, "Food.json", true);
                startJsonFormActivity(jsonString, 1005);
                break;

            // Responses 106 and 107 do the same for exercise, with the second list fetched from
            // custom survey 21.
            case 106:
                optionList1.clear();
                optionList1 = getListFromServer(response);
                apiRequests.callServer(Urls.getCustomSurveyUrl(Integer.parseInt("21")), securityHeader, 107);
                break;

            case 107:
                optionList2.clear();
                optionList2 = getListFromServer(response);
                retrieveOptions(35, 14, optionList1, optionList2, "Exercise.json", true);
                startJsonFormActivity(jsonString, 1006);
                break;

            // Single list responses build and open their form at once.
            case 103:
                optionList1.clear();
                optionList1 = getListFromServer(response);
                retrieveOptions(400, null, optionList1, null, "supplements.json", false);
                startJsonFormActivity(jsonString, 247);
                break;

            case 101:
                optionList1.clear();
                optionList1 = getListFromServer(response);
                retrieveOptions(15, null, optionList1, null, "hormones.json", false);
                startJsonFormActivity(jsonString, 241);
                break;
        }

    }

    /*
     * Handles the server response after querying day questions
     */
    private void handleDayResult(String response) {
        // Only fills valueMap and questionTrackedMap; the caller rebuilds the list afterwards.
        setQuestionTracked(response);

    }

    /*
     * Handles the server response after querying moments
     */
    private void handleMomentResult(String response) {
        // parseResponseData runs first; if it throws, the error is logged and the moment map is
        // still built from the same response.
        try {
            parseResponseData(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Keys are moment times in the form "HH:mm:<counter> a", sorted as text, so the
        // zero-padded hour and minute put the strip in time order.
        TreeMap<String, List<String>> map = new TreeMap<String, List<String>>();
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray main_array = jsonObject.optJSONArray("data");
            for (int main_count = 0; main_count < main_array.length(); main_count++) {
                JSONObject array_object = main_array.optJSONObject(main_count);
                JSONArray observations_jsonarray = array_object.optJSONArray("observations");
                for (int obs_count = 0; obs_count < observations_jsonarray.length(); obs_count++) {
                    JSONObject curr_obj = observations_jsonarray.getJSONObject(obs_count);
                    // getDay increments counter, so keys from successful calls differ even for
                    // moments recorded in the same minute.
                    String day = getDay(curr_obj.optString("entry_date"));
                    // keySet is a live view of the map, so a key put for this observation is
                    // already present when its children are added below.
                    Set keySet = map.keySet();
                    if (keySet.contains(day)) {
                        List<String> current_day_list = map.get(day);
                        // Stored values look like ";;a;;b;;". Two characters are cut from each end
                        // and the rest is split on ";;", giving ["a", "b"]. A str_value shorter
                        // than four characters, such as an empty answer, adds nothing.
                        if (curr_obj.optString("str_value").length() >= 4)
                            current_day_list.addAll(Arrays.asList(curr_obj.optString("str_value").substring(2, curr_obj.optString("str_value").length() - 2).split(";;")));
                        map.put(day, current_day_list);
                    } else {
                        List<String> new_day_list = new ArrayList<String>();
                        if (curr_obj.optString("str_value").length() >= 4)
                            new_day_list.addAll(Arrays.asList(curr_obj.optString("str_value").substring(2, curr_obj.optString("str_value").length() - 2).split(";;")));
                        map.put(day, new_day_list);
                    }
                    // Child answers are added to the same time key as their parent, and a child
                    // value shorter than four characters is skipped.
                    JSONArray children_jsonarray = curr_obj.optJSONArray("children");

                    if (children_jsonarray != null) {
                        for (int child_count = 0; child_count < children_jsonarray.length(); child_count++) {
                            JSONObject child_obj = children_jsonarray.getJSONObject(child_count);
                            if (child_obj.optString("str_value").length() < 4) {
                                continue;
                            }
                            if (keySet.contains(day)) {
                                String[] child_jsonarray = child_obj.optString("str_value").substring(2, child_obj.optString("str_value").length() - 2).split(";;");
                                List<String> current_day_list = map.get(day);
                                current_day_list.addAll(Arrays.asList(child_jsonarray));
                                map.put(day, current_day_list);
                            } else {
                                String[] child_jsonarray = child_obj.optString("str_value").substring(2, child_obj.optString("str_value").length() - 2).split(";;");
                                List<String> current_day_list = new ArrayList<String>();
                                current_day_list.addAll(Arrays.asList(child_jsonarray));
                                map.put(day, current_day_list);
                            }
                        }
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The strip is redrawn even when parsing failed, showing whatever the map holds.
        displayMoments(map);
    }

    public void parseResponseData(String jsonString) throws JSONException {

        // Fills momentSurveys from the response, and on first use saves a default tracked set into
        // shared preferences.
        ArrayList<Integer> trackedDaysIDList = new ArrayList<>();
        momentSurveys.clear();
        SharedPrefMemory mSharedPrefMemory = new SharedPrefMemory(context, Context.MODE_PRIVATE, true);
        Set<String> quesAddedToTrkSet = mSharedPrefMemory.getQuesAddedToTrkSet();
        int array[] = ConstantFields.DAY_SURVEYS;
        List<Integer> dayList = new ArrayList<>();
        for (int i = 0; i < array.length; i++)
            dayList.add(array[i]);

        int momentArray[] = ConstantFields.MOMENT_SURVEYS;
        List<Integer> momentList = new ArrayList<>();
        for (int i = 0; i < momentArray.length; i++)
            momentList.add(momentArray[i]);

        // With no saved set, every day survey except 10 is saved as tracked, so later reads find a
        // set.
        if (quesAddedToTrkSet == null) {
            Set<String> set = new HashSet<>();
            for (int i : array) {
                if (i != 10) {
                    set.add(String.valueOf(i));
                    trackedDaysIDList.add(i);
                }
            }
            mSharedPrefMemory.setQuesAddedToTrkSet(set);
        } else {
            for (int i : array) {
                if (quesAddedToTrkSet.contains(String.valueOf(i))) {
                    trackedDaysIDList.add(i);
                }
            }
        }

        // A survey entry with at least one observation whose id is a moment survey is added to
        // momentSurveys.
        JSONObject jsonObject = new JSONObject(jsonString);
        JSONArray main_array = jsonObject.getJSONArray("data");
        for (int i = 0; i < main_array.length(); i++) {
            JSONObject momentObj = main_array.getJSONObject(i);
            if (!(momentObj.getJSONArray("observations").length() == 0)) {
                int id = Integer.parseInt(momentObj.getString("survey"));
                if (momentList.contains(id))
                    momentSurveys.add(id);
            }
        }
    }

    /*
     * Displays moments
     */
    private void displayMoments(TreeMap<String, List<String>> treeMap) {
        // Rebuilds the strip from scratch: for each time key a clock icon, one view per recorded
        // value, then a divider.
        String resID;

        // Clears the previous day's strip before drawing the new one.
        momentsScrollView.removeAllViews();
        if (treeMap.size() == 0) {
            noMomentsLabel.setVisibility(View.VISIBLE);
        } else {
            noMomentsLabel.setVisibility(View.GONE);
            LinearLayout mainLinearLayout = new LinearLayout(getActivity());
            mainLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            mainLinearLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mainLinearLayout.setPadding(0, 0, 30, 0);
            // Keys come out in TreeMap order, so the strip runs from the earliest time to the
            // latest.
            Object[] listOfKeys = treeMap.keySet().toArray();

            for (Object day : listOfKeys) {
                String curr_day = String.valueOf(day);
                // For a key "14:30:3 PM", the hour part is "14" and the text after the space is
                // "pm"; periods are stripped so a marker such as "p.m." becomes "pm".
                String[] dayAndTime = curr_day.split(":");
                String timeStamp = curr_day.split(" ")[1].toLowerCase();
                if (timeStamp.contains(".")) {
                    timeStamp = timeStamp.replace(".", "");
                }
                ImageView iv = new ImageView(getActivity());
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv.setLayoutParams(new ViewGroup.LayoutParams(AppUtils.dpToPixel(66), AppUtils.dpToPixel(66)));
                try {
                    // Hours above 12 are turned into 12-hour values, so the key above loads the
                    // asset "2_pm.png".
                    int dayValue = Integer.parseInt(dayAndTime[0]);
                    if (dayValue > 12)
                        dayValue -= 12;
                    resID = dayValue + "_" + timeStamp + ".png";
                    loadBitmapFromIS(resID, iv);

                } catch (IOException e) {
                    e.printStackTrace();
                }
                mainLinearLayout.addView(iv);

                List<String> dayTrackedList = treeMap.get(curr_day);
                String[] momentstr;
                momentstr = dayTrackedList.toArray(new String[dayTrackedList.size()]);

                // Each recorded value becomes its own view in the strip, in the order the values
                // were added.
                for (int i = 0; i < momentstr.length; i++) {

                    LinearLayout linearLayout = new LinearLayout(getActivity());
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(AppUtils.dpToPixel(60), LinearLayout.LayoutParams.WRAP_CONTENT);
                    lp.setMarginEnd(AppUtils.dpToPixel(10));
                    linearLayout.setLayoutParams(lp);
                    ImageView momentImage = new ImageView(getActivity());
                    momentImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    momentImage.setLayoutParams(new ViewGroup.LayoutParams(AppUtils.dpToPixel(83), AppUtils.dpToPixel(83)));

                    // A value "Label---5" splits into the text "Label" and the level 5, showing
                    // "five_selected.png" above the bold label.
                    if (momentstr[i].contains("---")) {
                        ImageView stressImage = new ImageView(getActivity());
                        stressImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        TextView titleText = new TextView(getActivity());
                        titleText.setGravity(Gravity.CENTER);
                        titleText.setTextSize(10);
                        titleText.setTextColor(getResources().getColor(R.color.appColor));
                        stressImage.setLayoutParams(new ViewGroup.LayoutParams(AppUtils.dpToPixel(50), AppUtils.dpToPixel(50)));
                        String[] curr_string = momentstr[i].split("---");
                        String valueString = curr_string[0];
                        int value = Integer.parseInt(curr_string[1]);
                        String stressImageString = "";
                        String stress_image_string_array[] = {"zero_selected", "one_selected", "two_selected", "three_selected", "four_selected", "five_selected", "six_selected", "seven_selected", "eight_selected", "nine_selected", "ten_selected", "eleven_selected", "twelve_selected"};
                        // Levels 0 to 12 pick an image by index; a level above 12 shows no image,
                        // and the extra top padding keeps its label level with the others.
                        if (value >= 0 && value <= 12)
                            stressImageString = stress_image_string_array[value];
                        try {
                            if (value <= 12) {
                                loadBitmapFromIS(stressImageString + ".png", stressImage);
                                linearLayout.setPadding(15, 15, 0, 0);
                                linearLayout.addView(stressImage);
                            } else
                                linearLayout.setPadding(AppUtils.dpToPixel(13), AppUtils.dpToPixel(56), 0, 0);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        SpannableString ss = new SpannableString(valueString);
                        ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);

                        titleText.setMaxEms(8);
                        titleText.setMaxLines(1);
                        titleText.setText(ss);
                        linearLayout.addView(titleText);
                        mainLinearLayout.addView(linearLayout);

                    } else {
                        try {
                            // Any other value is shown by its matching "_selected.png" asset.
                            resID = momentstr[i] + "_selected.png";
                            loadBitmapFromIS(resID, momentImage);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        mainLinearLayout.addView(momentImage);
                    }
                }

                // A three-pixel line in the app colour separates one time group from the next.
                View view = new View(getActivity());
                view.setLayoutParams(new ViewGroup.LayoutParams(3, ViewGroup.LayoutParams.MATCH_PARENT));
                view.setBackgroundColor(getResources().getColor(R.color.appColor));
                mainLinearLayout.addView(view);

            }
            momentsScrollView.addView(mainLinearLayout);
        }
        // The label uses counter, the number of observations read by getDay, not the number of
        // values drawn.
        trackedMomentsLabel.setText(counter + " Tracked moments");
    }

    /**
     * Opens the named asset and decodes it at full size (sample size 1) into the image view; a
     * missing asset throws IOException to the caller.
     */
    public void loadBitmapFromIS(String fileName, ImageView iv) throws IOException {

        InputStream is = getActivity().getAssets().open(fileName);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        iv.setImageBitmap(bitmap);
    }

    /**
     * Shows the offline notice with two choices and no cancel; "dismiss" only closes it, while
     * "don't show again" clears the preference flag so onActivityResult stops showing it.
     */
    public void displayAlertMessage() {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.offline_alert).setIcon(R.mipmap.ic_launcher_round);
        builder.setPositiveButton(R.string.dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(R.string.dont_show_again, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSharedPrefMemory.setAlertFlag(false);
            }
        });
        builder.setCancelable(false);
        AlertDialog alert = builder.show();
        alert.getWindow();
    }

    /**
     * Parses the UTC entry date, converts it to the device time zone, keeps the text after "T" cut
     * before any "+", and parses its leading HH:mm:ss. The result is reformatted with the counter
     * as the seconds field, for example "14:30:3 PM" when counter is 3. On a parse error it
     * returns "".
     */
    private String getDay(String entryDate) {

        String calc_date = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            entryDate = AppUtils.convertTimezone(sdf.parse(entryDate), TimeZone.getDefault());
            entryDate = entryDate.split("T")[1].split("\\+")[0];
            Calendar c = Calendar.getInstance();
            SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
            // Digits are not pattern letters in SimpleDateFormat, so the counter is copied into
            // the output as literal text.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:" + counter + " a", Locale.getDefault());
            counter++;
            Date d = f.parse(entryDate);
            c.setTime(d);
            calc_date = formatter.format(c.getTime());

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return calc_date;
    }

    @Override
    public void getNetworkError(VolleyError error, int requestCode) {
        // Only a post (2005) that fails with no connection or a timeout caches cacheJson with
        // question_survey and the failed request code; other errors are only logged. The arrows
        // are re-enabled either way, so a failed day query does not lock navigation.
        if (error instanceof NoConnectionError || error instanceof TimeoutError) {
            Log.i("Phendo", "Cannot connect to Internet...Please check your connection!");
            if (requestCode == 2005)
                saveData(question_survey, cacheJson, requestCode);
        } else {
            Log.i("Phendo", "network error");
        }
        nextDay.setClickable(true);
        previousDay.setClickable(true);
    }

    /*
     * Builds the query params covering the whole selected day
     */
    public String getParams(ArrayList<Integer> surveyIdList) {

        // Moves cal to 00:00:00.000 and then to 23:59:59 of the selected day, so the query covers
        // the whole local day and cal is left at its end. Only time fields change, so the day
        // arithmetic in onClick is unaffected. Both bounds carry the device offset through "Z",
        // for example "T00:00:00-0500", encoded for the query so a '+' is not read as a space. One
        // survey_id parameter is appended per id, and an empty list adds none.
        String params;
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        params = "?start_date=" + Uri.encode(formatter.format(cal.getTime()));

        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        params += "&end_date=" + Uri.encode(formatter.format(cal.getTime()));

        // For example the ids [1, 14] append "&survey_id=1&survey_id=14".
        Iterator<Integer> it = surveyIdList.iterator();

        while (it.hasNext()) {
            params += "&survey_id=" + it.next();
        }
        return params;
    }

    /**
     * Returns the str_value of each observation in the first data entry, in response order; on a
     * JSON error it returns the values read so far.
     */
    public List<String> getListFromServer(String response) {

        List<String> currentListfromServer = new ArrayList<>();
        try {
            JSONObject responseObject = new JSONObject(response);
            JSONObject objectInMainArray = responseObject.optJSONArray("data").optJSONObject(0);
            JSONArray observationArray = objectInMainArray.optJSONArray("observations");
            for (int index = 0; index < observationArray.length(); index++) {
                JSONObject valObject = observationArray.getJSONObject(index);
                currentListfromServer.add(valObject.optString("str_value"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return currentListfromServer;
    }

    /*
         * Posts data to the server
         * */
    public void postData(int questionID, String jsonString, int requestCode) {
        // Posts to the survey's own URL; the request code comes back to getNetworkResponse on
        // success or getNetworkError on failure.
        String questionURL = Urls.getSurveyURL(questionID);
        apiRequests.callServer(questionURL, Request.Method.POST, jsonString, securityHeader, requestCode);

    }

    /*
     * Sends data to server
     * */
    public void sendDataToServer(int questionID, HashMap<Integer, List<Integer>> parentChildID, HashMap<Integer, String> parentChildValue, int requestCode) {
        // The payload and survey id are stored before posting so getNetworkError can cache this
        // post if it fails; a JSON error logs and sends nothing.
        JSONObject actualJsonToSend;
        try {
            actualJsonToSend = createJsonForServer(parentChildID, parentChildValue);
            cacheJson = String.valueOf(actualJsonToSend);
            question_survey = questionID;
            postData(questionID, String.valueOf(actualJsonToSend), requestCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * Saves data in the event of offline server
     * */

    public void saveData(int questionID, String jsonString, int requestCode) {
        // Writes the payload into the cache file under the survey id and request code; any error
        // is logged and the payload is not kept.
        try {
            ReadWriteJsonFileUtils obj = new ReadWriteJsonFileUtils(getActivity());
            obj.createJsonFileData(questionID, "trackDayCache.txt", jsonString, requestCode, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Sends cached data
     * */
    public void sendCacheDataToServer() {
        // The cache is a JSON object with keys of the form "<questionId>__<requestCode>" and saved
        // payloads as values. Each entry is posted again with its saved request code and taken
        // out of the file once the post is queued; a resend that fails puts its own entry back.
        ReadWriteJsonFileUtils obj = new ReadWriteJsonFileUtils(getActivity());
        // No cache file means nothing to resend.
        String jsoncache = obj.readJsonFileData("trackDayCache.txt");
        if (jsoncache == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsoncache);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.getString(key);
                // A key such as "7__2005" gives survey 7 and request code 2005.
                String[] keyString = key.split("__");
                String questionID = keyString[0];
                String requestCode = keyString[1];
                final int cachedID = Integer.valueOf(questionID);
                final String cachedJson = value;
                // Each resend gets its own listener holding that entry's id and payload; a success
                // is handed to this fragment's handler, which for 2005 refreshes the day.
                new APIRequests(mContext, new NetworkInterface() {
                    @Override
                    public void getNetworkResponse(String response, int requestCode) {
                        TrackDayFragment.this.getNetworkResponse(response, requestCode);
                    }

                    @Override
                    public void getNetworkError(VolleyError error, int requestCode) {
                        new ReadWriteJsonFileUtils(mContext).createJsonFileData(cachedID, "trackDayCache.txt", cachedJson, requestCode, 1);
                    }
                }).callServer(Urls.getSurveyURL(cachedID), Request.Method.POST, cachedJson, securityHeader, Integer.parseInt(requestCode));
                try {
                    // The entry is removed right after the post is queued, before its outcome is
                    // known.
                    obj.modifyCacheFile("trackDayCache.txt", key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(getActivity().CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reads one answer from the form result's "json_data" extra. It returns null when that object
     * is empty, "" when the id is absent, and otherwise the value wrapped in ";;" (for example
     * "rice" becomes ";;rice;;"); id 24 and empty values are left unwrapped. The raw value also
     * replaces the id's entry in valueMap.
     */
    public String setViewValue(int questionId, Intent data) {

        String str_value = "";
        try {
            JSONObject jsonObject = new JSONObject(data.getStringExtra("json_data"));
            // The null result tells onActivityResult that the form came back empty.
            if (jsonObject.length() == 0)
                return null;
            JSONObject json = jsonObject.optJSONObject(String.valueOf(questionId));
            if (json == null)
                return "";
            str_value = json.optString("value");
            if (valueMap == null)
                valueMap = new HashMap<>();
            else
                valueMap.put(questionId, str_value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (questionId != 24 && !str_value.isEmpty())
            str_value = ";;" + str_value + ";;";
        return str_value;
    }

    /*
   *Creates a JSON object of the data being sent to the server
   */
    public JSONObject createJsonForServer(HashMap<Integer, List<Integer>> parentChildID, Map<Integer, String> parentChildValue) throws JSONException {

        // Builds the post body: one observation per parent id, each with its children, and a
        // top-level entry date for the selected day.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        JSONObject obj = new JSONObject();
        JSONObject question;
        JSONArray array = new JSONArray();
        JSONArray child_array;
        JSONObject childquestion;
        // Parents are iterated in HashMap order; each gets the current time as entry_date, the
        // long local text and the time zone id.
        for (Integer key : parentChildID.keySet()) {
            question = AppUtils.getQuestionJson();
            question.put("str_value", parentChildValue.get(key));
            question.put("question_survey", key);
            question.put("entry_date", df.format(Calendar.getInstance().getTime()));
            question.put("local_date", mSimpleDateFormat.format(Calendar.getInstance().getTime()));
            question.put("local_timezone", TimeZone.getDefault().getID());
            List<Integer> child_list = parentChildID.get(key);
            child_array = new JSONArray();
            if (child_list != null) {
                for (int i = 0; i < child_list.size(); i++) {
                    String valueString = parentChildValue.get(child_list.get(i));
                    // Children with a null or empty answer are left out, so a parent may carry an
                    // empty children array.
                    if (valueString != null && !valueString.isEmpty()) {
                        childquestion = AppUtils.getQuestionJson();
                        childquestion.put("str_value", parentChildValue.get(child_list.get(i)));
                        childquestion.put("question_survey", child_list.get(i));
                        childquestion.put("local_date", mSimpleDateFormat.format(Calendar.getInstance().getTime()));
                        childquestion.put("local_timezone", TimeZone.getDefault().getID());
                        childquestion.put("entry_date", df.format(Calendar.getInstance().getTime()));
                        child_array.put(childquestion);
                    }
                }
            }
            question.put("children", child_array);
            array.put(question);
        }
        obj.put("observations", array);
        // Takes the current time of day and sets the selected year, month and day, so a post made
        // while viewing an earlier day is dated to that day; AppUtils.convertTimezone expresses it
        // in UTC.
        Calendar selectedCalendar = Calendar.getInstance();
        selectedCalendar.set(Calendar.DAY_OF_MONTH, cal.get(cal.DAY_OF_MONTH));
        selectedCalendar.set(Calendar.YEAR, cal.get(cal.YEAR));
        selectedCalendar.set(Calendar.MONTH, cal.get(cal.MONTH));

        obj.put("entry_date", AppUtils.convertTimezone(selectedCalendar.getTime(), TimeZone.getTimeZone("UTC")));
        // Every post from this screen is sent as a "Day" survey.
        obj.put("survey_type", "Day");
        return obj;
    }

    /**
     * Starts a new valueMap, then for each survey entry marks it tracked when it has observations
     * and copies those observations into valueMap. An exception stops parsing, leaving the entries
     * read so far.
     */
    public void setQuestionTracked(String jsonString) {
        valueMap = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray main_array = jsonObject.getJSONArray("data");
            for (int i = 0; i < main_array.length(); i++) {
                JSONObject curr_obj = main_array.getJSONObject(i);
                String questionId = curr_obj.getString("survey");
                JSONArray observations_jsonarray = curr_obj.getJSONArray("observations");

                if (observations_jsonarray.length() == 0) {
                    questionTrackedMap.put(Integer.parseInt(questionId), false);
                } else {
                    questionTrackedMap.put(Integer.parseInt(questionId), true);
                    displayServerData(observations_jsonarray);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets every day survey to untracked so each id has a flag before any response is read.
     */
    public void initializeQuestionsTrackedMap() {
        for (int i = 0; i < ConstantFields.DAY_SURVEYS.length; i++)
            questionTrackedMap.put(ConstantFields.DAY_SURVEYS[i], false);

    }

    /**
     * Applies observations in ascending id order, so a later entry for a question overwrites an
     * earlier one; nextId skips any id not larger than the last one applied. For a paired id both
     * halves are removed first, so a newer entry holding only 34 does not keep an older 37. Stored
     * values lose their ";;" wrapper, except 24 and 27, and values under four characters become
     * "".
     */
    public void displayServerData(JSONArray observations_jsonarray) throws JSONException {
        JSONArray sortedObsArray = getSortedList(observations_jsonarray);
        int nextId = 0;

        for (int index = 0; index < sortedObsArray.length(); index++) {
            JSONObject valObject = sortedObsArray.getJSONObject(index);
            int key = valObject.optInt("question_survey");
            String value = valObject.optString("str_value");
            int id = valObject.optInt("id");
            if (id > nextId) {
                if (customParentQuestions.contains(key)) {
                    valueMap.remove(key);
                    valueMap.remove(customChildrenMap.get(key));
                }
                JSONArray children = valObject.optJSONArray("children");
                if (key != 24 && key != 27)
                    valueMap.put(key, value.length() < 4 ? "" : value.substring(2, value.length() - 2));
                else
                    valueMap.put(key, value);

                if (children != null) {
                    for (int childIndex = 0; childIndex < children.length(); childIndex++) {
                        JSONObject childObject = children.getJSONObject(childIndex);
                        int childKey = childObject.optInt("question_survey");
                        String childValue = childObject.optString("str_value");
                        // Child values are always unwrapped, since no child id is stored
                        // unwrapped.
                        valueMap.put(childKey, childValue.length() < 4 ? "" : childValue.substring(2, childValue.length() - 2));
                    }
                }
                nextId = id;
            }
        }
    }

    /*
     * Comparator that orders JSON objects by their id
     */
    public static class SortBasedOnId implements Comparator<JSONObject> {

        /**
         * Orders by ascending integer id; if either object lacks a numeric id the two are treated
         * as equal.
         */
        @Override
        public int compare(JSONObject o1, JSONObject o2) {

            int result = 0;
            try {
                if (o1.getInt("id") > o2.getInt("id")) {
                    result = 1;
                } else if (o1.getInt("id") < o2.getInt("id")) {
                    result = -1;
                } else
                    result = 0;
                return result;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
    }


}
