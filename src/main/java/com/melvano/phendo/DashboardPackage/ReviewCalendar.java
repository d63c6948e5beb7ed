/*
 * Shows one month of tracked observations as a six-week grid and fetches that month's observations
 * from the server. Creating the view flushes any cached survey posts when online, requests the
 * month held in cal, and draws the grid. The previous and next arrows shift cal by a month, clear
 * the three day lists and repeat those steps. The reply arrives through the NetworkInterface
 * callbacks and fills the observation, bleeding and menstruation day lists, then redraws the grid
 * and sets the summary label. The arrows stay disabled from each request until its reply or error
 * arrives.
 */
package com.melvano.phendo.DashboardPackage;

import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.melvano.phendo.ModelsAndAdapters.CalendarAdapter;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewCalendar extends Fragment implements NetworkInterface {

    /**
     * Six weeks of seven days. A 31-day month whose 1st falls on a Friday or Saturday needs six
     * rows, so the grid always has 42 cells.
     */
    private static final int MAX_CALENDAR_COLUMN = 42;
    private static final String TAG = ReviewCalendar.class.getSimpleName();
    private GlobalVariable globalVariable;
    private long dispMonth;
    private boolean isCellSelected;
    private ImageView previousButton;
    private ImageView nextButton;
    private TextView currentDate;
    private GridView calendarGridView;
    TextView trackedDaysLabel;
    private Button addEventButton;
    private String saveMonth;
    /**
     * Pattern for the month title; its leading space is part of the displayed text.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat(" MMM yyyy", Locale.getDefault());
    /**
     * The month being shown, starting at the current time. The arrows, getparams and
     * setUpCalendarAdapter all read or change this one instance.
     */
    private Calendar cal = Calendar.getInstance(Locale.getDefault());
    private Calendar reviewCal = Calendar.getInstance();
    private Context context;
    /**
     * Day strings in the MMM d yyyy form that getDay returns, kept free of duplicates by a
     * contains check before each add.
     */
    ArrayList<String> observationDays=new ArrayList<String>();
    ArrayList<String> bleedingDays=new ArrayList<>();
    ArrayList<String> menstruateDays=new ArrayList<>();
    View v;

    Gson gson = new Gson();
    private SharedPrefMemory sharedPreferences;

    /**
     * Read once in onCreate and sent with every cached post from postData; callServer reads its
     * own header on each call.
     */
    private HashMap<String, String> securityHeader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        Security mSecurity = new Security(context);
        securityHeader = mSecurity.getStudyHeader();

        sharedPreferences = new SharedPrefMemory(context,Context.MODE_MULTI_PROCESS,true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.review_calendar_layout, container, false);
        // callServer also checks the network and flushes the cache, so a first view with a
        // connection flushes twice.
        if(isNetworkAvailable())
        sendCacheDataToServer();

        initializeUILayout(v);
        // setUpCalendarAdapter draws the grid from the lists as they are now;
        // handleNetworkResponse redraws it once the reply fills them.
        callServer(cal);
        setUpCalendarAdapter();
        setPreviousButtonClickEvent();
        setNextButtonClickEvent();
        setGridCellClickEvents();

        return v;
    }

    private void initializeUILayout(View view) {
        globalVariable = (GlobalVariable) getActivity().getApplicationContext();
        dispMonth = globalVariable.getDisplayMonth();
        isCellSelected = globalVariable.isCellSelected();
        previousButton = (ImageView) view.findViewById(R.id.previous_month);
        nextButton = (ImageView) view.findViewById(R.id.next_month);
        currentDate = (TextView) view.findViewById(R.id.display_current_date);
        trackedDaysLabel = (TextView) view.findViewById(R.id.reviewTrackedDaysLabel);
        reviewCal.setTimeInMillis(dispMonth);
        calendarGridView = (GridView) view.findViewById(R.id.calendar_grid);
    }

    private void setPreviousButtonClickEvent() {
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackedDaysLabel.setText("Loading text....");
                String saveMonthData = sharedPreferences.getCalendarMonth();
                Type type = new TypeToken<Calendar>() {
                }.getType();
                // Calendar.add keeps the day inside the target month, so the 31st moved into a
                // 30-day month lands on the 30th; getparams then sets day and time again for the
                // query.
                cal.add(Calendar.MONTH, -1);
                callServer(cal);
                // These are new lists rather than cleared ones, so the grid built next starts
                // blank, and the reply for the new month adds to them.
                observationDays=new ArrayList<String>();
                bleedingDays=new ArrayList<>();
                menstruateDays=new ArrayList<>();
                setUpCalendarAdapter();
            }
        });
    }

    private void setNextButtonClickEvent() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackedDaysLabel.setText("Loading text....");
                String saveMonthData = sharedPreferences.getCalendarMonth();
                Type type = new TypeToken<Calendar>() {
                }.getType();
                // Same steps as the previous arrow, one month forward.
                cal.add(Calendar.MONTH, +1);
                callServer(cal);
                observationDays=new ArrayList<String>();
                bleedingDays=new ArrayList<>();
                menstruateDays=new ArrayList<>();
                setUpCalendarAdapter();
            }
        });
    }

    private void setGridCellClickEvents() {
        calendarGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Toast.makeText(context, "Clicked " + currentDate.getText(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds 42 consecutive dates starting on the Sunday on or before the 1st of cal's month, then
     * hands them to a new CalendarAdapter together with cal and the three day lists. For example,
     * if the 1st is a Wednesday, DAY_OF_WEEK is 4, so three days of the previous month come first,
     * then the month itself, then days of the next month.
     */
    private void setUpCalendarAdapter() {
        List<Date> dayValueInCells = new ArrayList<Date>();
        String saveMonthData = sharedPreferences.getCalendarMonth();
        Type type = new TypeToken<Calendar>() {}.getType();
        Calendar mCal = cal;
        // Cloned so that setting day 1 and stepping through the cells leave cal untouched.
        Calendar calendar = (Calendar) mCal.clone();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        int monthBeginningCell = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        calendar.add(Calendar.DAY_OF_MONTH, -monthBeginningCell);
        while (dayValueInCells.size() < MAX_CALENDAR_COLUMN) {
            dayValueInCells.add(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        String sDate = formatter.format(mCal.getTime());
        currentDate.setText(sDate);
        CalendarAdapter mAdapter = new CalendarAdapter(context, dayValueInCells, mCal,nextButton,observationDays,bleedingDays,menstruateDays);
        calendarGridView.setAdapter(mAdapter);
    }

    /**
     * Disables both arrows until getNetworkResponse or getNetworkError enables them again, so the
     * shown month cannot change while a request is in flight.
     */
    public void callServer(Calendar month)
    {
        previousButton.setEnabled(false);
        nextButton.setEnabled(false);
        APIRequests apiRequests=new APIRequests(context,this);
        Security mSecurity = new Security(context);
        HashMap<String,String> studyHeader=mSecurity.getStudyHeader();
        String url=Urls.surveyObservation_URL+getparams(month);
        if(isNetworkAvailable())
        {
            sendCacheDataToServer();
        }
        // Identifier 1 comes back in both callbacks, which do not check it.
        apiRequests.callServer(url,studyHeader,1);
    }

    /**
     * Returns the query string: the encoded start and end of the month, then one survey_id for
     * each day survey and each moment survey, in the form
     * ?start_date=…&end_date=…&survey_id=a&survey_id=b. It sets fields on the Calendar it is
     * given, so cal is left at the month's last day, 23:59:59.
     */
    private String getparams(Calendar month) {
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Calendar cal=month;
        // The range is the whole month, from day 1 00:00:00 to the last day 23:59:59 in the
        // calendar's zone. Pattern Z writes the offset as, say, -0500 or +0530; each date is
        // encoded for the query, so a '+' is not read as a space.
        cal.set(Calendar.DAY_OF_MONTH,cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        String startTime=iso8601Format.format(cal.getTime());
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY,23);
        cal.set(Calendar.MINUTE,59);
        cal.set(Calendar.SECOND,59);
        String endTime=iso8601Format.format(cal.getTime());
        String params="?start_date="+Uri.encode(startTime)+"&end_date="+Uri.encode(endTime);


        for(int i:ConstantFields.DAY_SURVEYS)
        {
            params+="&survey_id="+i;
        }

        for (int i:ConstantFields.MOMENT_SURVEYS)
        {
            params+="&survey_id="+i;
        }
        return params;
    }


    @Override
    public void getNetworkResponse(String response, int requestIdentifier) {
        // Enabled before parsing, so a reply that fails to parse still frees the arrows; a
        // JSONException is only printed, and the lists keep whatever was added before it.
        previousButton.setEnabled(true);
        nextButton.setEnabled(true);
        try {
            handleNetworkResponse(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Expects data to be an array of days, each with an observations array. Each observation marks
     * its local day as observed. A question_survey of 24 whose str_value is Yes, in any case, also
     * marks menstruation, and a question_survey of 8 with a non-empty str_value marks bleeding. A
     * missing question_survey or str_value throws and ends the loop.
     */
    private void handleNetworkResponse(String response) throws JSONException {
        JSONObject jsonObject=new JSONObject(response);
        JSONArray jsonArray=jsonObject.optJSONArray("data");

        for(int i=0;i<jsonArray.length();i++)
        {
            JSONObject day = jsonArray.optJSONObject(i);
            JSONArray observationsArray=day.optJSONArray("observations");
            if(observationsArray.length()!=0)
            {
                for(int j=0;j<observationsArray.length();j++)
                {

                    JSONObject observationObject=observationsArray.optJSONObject(j);
                    String entryDateString=observationObject.optString("entry_date","");
                    entryDateString=getDay(entryDateString);
                    if(!observationDays.contains(entryDateString))
                    {
                        observationDays.add(entryDateString);
                    }

                    if(observationObject.getInt("question_survey")==24)
                    {
                        if(observationObject.getString("str_value").equalsIgnoreCase("Yes") && !menstruateDays.contains(entryDateString) )
                        menstruateDays.add(entryDateString);
                    }

                    if(observationObject.getInt("question_survey")==8)
                    {
                        if(!observationObject.optString("str_value").isEmpty() && !observationObject.optString("str_value").equals(null)) {
                            if(!bleedingDays.contains(entryDateString)) {
                                bleedingDays.add(entryDateString);
                            }
                        }
                    }

                }

                // Redrawn after each day that has observations, so the grid shows marks as they
                // build up; a reply with none leaves the grid as already drawn.
                setUpCalendarAdapter();
            }
        }

        // Counts distinct observed days: 0 and 1 use string resources, and higher counts put the
        // number into the text.
        switch (observationDays.size())
        {
            case 0 :trackedDaysLabel.setText(R.string.review_no_days);
                    break;
            case 1:trackedDaysLabel.setText(R.string.review_1_day);
                    break;
             default:trackedDaysLabel.setText("This month you tracked "+observationDays.size()+" days. The more you track, the more we all learn about endometriosis");

        }


    }

    /**
     * Turns a UTC timestamp of the form yyyy-MM-ddTHH:mm:ssZ into the local calendar day in MMM d
     * yyyy form, so an observation near midnight UTC can land on the previous or next local day.
     * Returns an empty string when either parse fails.
     */
    private String getDay(String date) {
        String day="";
        try {
            SimpleDateFormat isoformatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            isoformatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date utcDate = isoformatter.parse(date);
            String requiredDateString = AppUtils.convertTimezone(utcDate, TimeZone.getDefault());
            // Only the part before T is kept, which drops the time and leaves the local date
            // alone.
            String datePart=requiredDateString.split("T")[0];

            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat isoDateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat format = new SimpleDateFormat("MMM d yyyy", Locale.getDefault());
            calendar.setTime(isoDateFormatter.parse(datePart));
            day=format.format(calendar.getTime());

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return day;
    }

    @Override
    public void getNetworkError(VolleyError error, int requestIdentifier) {
        previousButton.setEnabled(true);
        nextButton.setEnabled(true);
    }

    /**
     * A null active network counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Reads trackDayCache.txt as a JSON object whose keys have the form
     * surveyId__requestIdentifier and whose values are request bodies. For example, key 5__2 posts
     * its value to survey 5 with identifier 2. With no file it returns at once, and malformed JSON
     * ends the flush with nothing logged.
     */
    public void sendCacheDataToServer()
    {
        ReadWriteJsonFileUtils mReadWriteJsonFileUtils = new ReadWriteJsonFileUtils(getActivity());
        String data = mReadWriteJsonFileUtils.readJsonFileData("trackDayCache.txt");
        if(data ==null)
        {
            return;
        }
        Log.i("Phendo","Track Day Cache file "+data);
        try
        {
            JSONObject jsonObject = new JSONObject(data);
            Log.i("Phendo","Track Day Cache Json Object"+jsonObject.toString());
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                String value = jsonObject.getString(key);
                Log.i("Phendo","Track Day Cache Entry"+key+"---"+value);
                String[] keyParts = key.split("__");
                String surveyId=keyParts[0];
                String requestIdentifier = keyParts[1];
                Log.i("Phendo","Track Day Cache entry suurvey_key"+surveyId+requestIdentifier);
                postData(Integer.valueOf(surveyId),value,Integer.parseInt(requestIdentifier));
                try {
                    // The key is removed once the post is queued, so the next flush does not send
                    // it again; a post that fails puts it back (see postData). If removal throws,
                    // the entry stays and is sent again on the next flush.
                    new ReadWriteJsonFileUtils(getActivity()).modifyCacheFile("trackDayCache.txt",key);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (JSONException e)
        {
        }
    }


     /**
     * Sends data to server. The reply goes to a listener of this post alone, as it holds no
     * month's data; if the post fails, the entry goes back into the cache under the same key.
     * @param surveyId survey the data belongs to
     * @param reqData request body
     * @param requestIdentifier identifier passed back with the response
     */
    public void postData(final int surveyId, final String reqData, final int requestIdentifier) {
        String url = Urls.getSurveyURL(surveyId);
        new APIRequests(context, new NetworkInterface() {
            @Override
            public void getNetworkResponse(String response, int requestCode) {
            }

            @Override
            public void getNetworkError(VolleyError error, int requestCode) {
                new ReadWriteJsonFileUtils(context).createJsonFileData(surveyId, "trackDayCache.txt", reqData, requestIdentifier, 1);
            }
        }).callServer(url, Request.Method.POST, reqData, securityHeader,requestIdentifier);
    }
}
