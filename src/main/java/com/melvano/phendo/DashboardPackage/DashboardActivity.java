/*
 * Hosts the main dashboard, with five bottom tabs (Track, Insights, Profile, Citizen, Review) that
 * swap fragments into one frame and show a help overlay until the user closes it once for each
 * tab. On every start it asks the server for the participant record. If that request fails with an
 * invalid-token error, it requests a new study token or a new participant token and stores it in
 * SharedPrefMemory, and a new study token in turn triggers a new participant token. On first
 * launch it also shows a welcome screen and sends default notification settings to
 * ParticipantUpdateService. The current tab name in selected_fragment links the tab clicks to the
 * help-closing logic, and the seen flags in shared preferences decide whether each tab's help
 * appears.
 */
package com.melvano.phendo.DashboardPackage;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.melvano.phendo.Network.APIRequests;
import com.melvano.phendo.Network.NetworkInterface;
import com.melvano.phendo.Network.Security;
import com.melvano.phendo.Network.Urls;
import com.melvano.phendo.R;
import com.melvano.phendo.StartupPackage.ParticipantUpdateService;
import com.melvano.phendo.Utils.AppUtils;
import com.melvano.phendo.Utils.SharedPrefMemory;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DashboardActivity extends AppCompatActivity implements View.OnClickListener, NetworkInterface {

    /**
     * Declared but never assigned here; fragments are passed straight to setFragment.
     */
    Fragment mFragment;

    ImageButton trackIcon, profileIcon, insightsIcon, citizenIcon, reviewIcon;
    TextView title, page_header, description, txt_track, txt_insights, txt_citizen, txt_profile, txt_review, close;
    LinearLayout helpPage;
    RelativeLayout welcomeLayout;
    RelativeLayout mainLayout;
    /**
     * Name of the tab now shown, set by every setFragment call and read by setupHelpMessages to
     * know which help page is being closed.
     */
    String selected_fragment;

    SharedPrefMemory mSharedPrefMemory;

    APIRequests apiRequests;
    Security security;

    /**
     * Request codes passed to callServer and handed back in the network callbacks to tell the
     * responses apart.
     */
    final int REQ_STUDY_TOKEN = 10112;
    final int REQ_PARTICIPANT_TOKEN = 10113;
    final int REQ_GET_USER = 90113;


    /**
     * Local copies of the per-tab "help seen" flags, each re-read from SharedPrefMemory just
     * before it is checked.
     */
    private boolean profileSeen = false;
    private boolean reviewSeen = false;
    private boolean trackSeen = false;
    private boolean insightsSeen = false;
    private boolean citizenSeen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setDefaultFont("fonts/HelveticaNeueLight.ttf");
        setContentView(R.layout.activity_dashboard);
        apiRequests = new APIRequests(this, this);
        security = new Security(this);
        // Asynchronous request; its outcome arrives later in getNetworkResponse or getNetworkError
        // with REQ_GET_USER.
        apiRequests.callServer(Urls.participant_URL, security.getStudyHeader(), REQ_GET_USER);

        mSharedPrefMemory = new SharedPrefMemory(this, Context.MODE_PRIVATE, true);
        // Read before setSharedPrefs sets the flag, so the welcome screen below still appears on
        // this first run.
        boolean isDashboardLaunched = mSharedPrefMemory.getIsDashboardLaunched();

        if (!isDashboardLaunched) {
            // Runs once per install in practice, since it stores the launched flag that makes
            // later launches skip this branch.
            setSharedPrefs();
        }
        getViews();
        // Track is the starting tab, so it is highlighted and its fragment and help texts are
        // loaded without a click.
        setPressedStyle(trackIcon, txt_track, getResources().getDrawable(R.drawable.track_nav_selected));
        setFragment(new TrackFragment(), "Track");
        title.setText(R.string.track_title);
        page_header.setText("");
        description.setText(R.string.track_desc);

        if (!isDashboardLaunched) {
            // First launch starts on the welcome layout; happyTracking switches to the main
            // layout.
            welcomeLayout.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.GONE);
        }
    }

    private void setSharedPrefs() {
        mSharedPrefMemory.setIsDashboardLaunched(true);
        // Committed before the service starts, so a crash in the following steps does not repeat
        // this first-launch setup.
        mSharedPrefMemory.commit();

        // Default daily survey reminder at 19:00 with notifications enabled
        HashMap<String, String> params = new HashMap<>();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 19);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Produces today's date followed by T19:00:00 and a numeric zone offset such as +0200;
        // milliseconds are left as they were but are not part of the pattern.
        String notification_time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(calendar.getTime());
        params.put("survey_notification_time", notification_time);
        // Sent as the string "1" because the params map holds only strings.
        params.put("enable_notifications", String.valueOf(1));

        Intent updateParticipantService = new Intent(this, ParticipantUpdateService.class);
        updateParticipantService.putExtra("params", params);
        // The service receives the map through the "params" extra and performs the participant
        // update off this screen.
        startService(updateParticipantService);
    }

    public void getViews() {
        helpPage = (LinearLayout) findViewById(R.id.help_page);
        welcomeLayout = (RelativeLayout) findViewById(R.id.welcome_layout);
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);

        page_header = (TextView) findViewById(R.id.page_header);
        close = (TextView) findViewById(R.id.close);
        close.setOnClickListener(this);

        trackIcon = (ImageButton) findViewById(R.id.track_icon);
        trackIcon.setOnClickListener(this);

        insightsIcon = (ImageButton) findViewById(R.id.insights_icon);
        insightsIcon.setOnClickListener(this);

        profileIcon = (ImageButton) findViewById(R.id.profile_icon);
        profileIcon.setOnClickListener(this);

        citizenIcon = (ImageButton) findViewById(R.id.citizen_icon);
        citizenIcon.setOnClickListener(this);

        reviewIcon = (ImageButton) findViewById(R.id.review_icon);
        reviewIcon.setOnClickListener(this);

        title = (TextView) findViewById(R.id.page_title);
        description = (TextView) findViewById(R.id.page_decription);

        txt_track = (TextView) findViewById(R.id.track_text);
        txt_insights = (TextView) findViewById(R.id.insights_text);
        txt_profile = (TextView) findViewById(R.id.profile_text);
        txt_citizen = (TextView) findViewById(R.id.citizen_text);
        txt_review = (TextView) findViewById(R.id.review_text);

        // Alpha 235 of 255 leaves the help overlay about 92% opaque, so the screen behind shows
        // faintly.
        helpPage.getBackground().setAlpha(235);

            // Only Track's flag is checked here because Track is the tab shown when the dashboard
            // opens.
            trackSeen = mSharedPrefMemory.isTrackSeen();
            if (!trackSeen) {
                helpPage.setVisibility(View.VISIBLE);
            } else {
                helpPage.setVisibility(View.GONE);
            }

    }


    public void happyTracking(View v) {
        // Reverses the first-launch state set in onCreate, hiding the welcome screen and showing
        // the dashboard.
        welcomeLayout.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
    }

    public void setFragment(Fragment fragment, String selected_fragment) {
        this.selected_fragment = selected_fragment;
        FragmentManager fragmentManager = getFragmentManager();
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears every back stack entry, so
        // tabs never pile up history.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The replacement is not added to the back stack, and commit() applies it asynchronously.
        fragmentManager.beginTransaction().replace(R.id.frame_layout, fragment).commit();
    }

    public void setDefaultStyle() {

        // Resets all five icons and labels to their unselected look so that only the tab passed to
        // setPressedStyle afterwards looks selected.
        trackIcon.setImageDrawable(getResources().getDrawable(R.drawable.track_nav));
        profileIcon.setImageDrawable(getResources().getDrawable(R.drawable.profile_nav));
        insightsIcon.setImageDrawable(getResources().getDrawable(R.drawable.insights_nav));
        citizenIcon.setImageDrawable(getResources().getDrawable(R.drawable.citizen_nav));
        reviewIcon.setImageDrawable(getResources().getDrawable(R.drawable.review_nav));


        txt_track.setTextColor(getResources().getColor(R.color.color_nav_text));
        txt_insights.setTextColor(getResources().getColor(R.color.color_nav_text));
        txt_profile.setTextColor(getResources().getColor(R.color.color_nav_text));
        txt_review.setTextColor(getResources().getColor(R.color.color_nav_text));
        txt_citizen.setTextColor(getResources().getColor(R.color.color_nav_text));

    }

    public void setPressedStyle(ImageButton icon, TextView txt, Drawable image) {
        // Removes any tint so the selected drawable shows in its own colors.
        icon.clearColorFilter();
        icon.setImageDrawable(image);
        txt.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onClick(View v) {
        // Every icon is re-enabled first and then the tapped tab's icon is disabled, so tapping
        // the tab already shown does not rebuild its fragment. After a tap on close, all five
        // icons stay clickable, including the current one.
        trackIcon.setClickable(true);
        profileIcon.setClickable(true);
        insightsIcon.setClickable(true);
        citizenIcon.setClickable(true);
        reviewIcon.setClickable(true);

        switch (v.getId()) {

            case R.id.citizen_icon:
                citizenIcon.setClickable(false);
                setDefaultStyle();
                setPressedStyle(citizenIcon, txt_citizen, getResources().getDrawable(R.drawable.citizen_nav_selected));

                // The help overlay and its texts are set only while this tab's help is unseen;
                // once closed, the overlay stays hidden for this tab.
                citizenSeen = mSharedPrefMemory.isCitizenSeen();
                if (!citizenSeen) {
                    helpPage.setVisibility(View.VISIBLE);
                    title.setText(R.string.citizen);
                    page_header.setText(R.string.citizen_title);
                    description.setText(R.string.citizen_desc);
                } else {
                    helpPage.setVisibility(View.INVISIBLE);
                }
                setFragment(new CitizenFragment(), "Citizen");
                break;

            case R.id.close:
                // Close has no fragment of its own; it marks the help page of the current tab as
                // seen.
                setupHelpMessages();
                break;

            case R.id.insights_icon:
                insightsIcon.setClickable(false);
                setDefaultStyle();
                setPressedStyle(insightsIcon, txt_insights, getResources().getDrawable(R.drawable.insights_nav_selected));

                insightsSeen = mSharedPrefMemory.isInsightsSeen();
                if (!insightsSeen) {
                    helpPage.setVisibility(View.VISIBLE);
                    title.setText(R.string.insights);
                    page_header.setText(R.string.insights_title);
                    description.setText(R.string.insights_desc);
                } else {
                    helpPage.setVisibility(View.INVISIBLE);
                }
                setFragment(new InsightsFragment(), "Insights");
                break;

            case R.id.profile_icon:
                profileIcon.setClickable(false);
                setDefaultStyle();
                setPressedStyle(profileIcon, txt_profile, getResources().getDrawable(R.drawable.profile_nav_selected));

                profileSeen = mSharedPrefMemory.isProfileSeen();
                if (!profileSeen) {
                    helpPage.setVisibility(View.VISIBLE);
                    title.setText(R.string.profile);
                    page_header.setText(R.string.profile_title);
                    description.setText(R.string.profile_desc);
                } else {
                    helpPage.setVisibility(View.GONE);
                }
                setFragment(new ProfileFragment(), "Profile");
                break;

            case R.id.review_icon:
                reviewIcon.setClickable(false);
                setDefaultStyle();
                setPressedStyle(reviewIcon, txt_review, getResources().getDrawable(R.drawable.review_nav_selected));

                reviewSeen = mSharedPrefMemory.isReviewSeen();
                if (!reviewSeen) {
                    helpPage.setVisibility(View.VISIBLE);
                    title.setText(R.string.review);
                    page_header.setText(R.string.review_title);
                    description.setText(R.string.review_desc);
                } else {
                    helpPage.setVisibility(View.GONE);
                }
                setFragment(new ReviewCalendar(), "Review");
                break;

            case R.id.track_icon:
                trackIcon.setClickable(false);
                setDefaultStyle();
                setPressedStyle(trackIcon, txt_track, getResources().getDrawable(R.drawable.track_nav_selected));

                trackSeen = mSharedPrefMemory.isTrackSeen();
                if (!trackSeen) {
                    helpPage.setVisibility(View.VISIBLE);
                    title.setText(R.string.track_title);
                    page_header.setText("");
                    description.setText(R.string.track_desc);
                } else {
                    helpPage.setVisibility(View.INVISIBLE);
                }
                setFragment(new TrackFragment(), "Track");
                break;
        }
    }

    /**
     * selected_fragment is always set before this runs, since onCreate calls setFragment with
     * "Track". A name that matches no case leaves the index at -1, so nothing is marked and the
     * commit writes no change.
     */
    private void setupHelpMessages() {
        int currentActiveFragment = -1;

        switch (selected_fragment) {
            case "Profile":
                currentActiveFragment = 0;
                break;
            case "Review":
                currentActiveFragment = 1;
                break;
            case "Track":
                currentActiveFragment = 2;
                break;
            case "Insights":
                currentActiveFragment = 3;
                break;
            case "Citizen":
                currentActiveFragment = 4;
                break;
        }
        // For example, while on Review the name "Review" maps to 1, which hides the overlay and
        // stores reviewSeen as true, so later Review taps skip the help page.
        switch (currentActiveFragment) {
            case 0:
                helpPage.setVisibility(View.INVISIBLE);
                mSharedPrefMemory.setProfileSeen(true);
                break;
            case 1:
                helpPage.setVisibility(View.INVISIBLE);
                mSharedPrefMemory.setReviewSeen(true);
                break;
            case 2:
                helpPage.setVisibility(View.INVISIBLE);
                mSharedPrefMemory.setTrackSeen(true);
                break;
            case 3:
                helpPage.setVisibility(View.INVISIBLE);
                mSharedPrefMemory.setInsightsSeen(true);
                break;
            case 4:
                helpPage.setVisibility(View.INVISIBLE);
                mSharedPrefMemory.setCitizenSeen(true);
                break;
            default:
                break;
        }

        mSharedPrefMemory.commit();

    }

    @Override
    public void onBackPressed() {
        // Back opens the home screen in a new task instead of finishing, so the dashboard stays in
        // its own task.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void getNetworkResponse(String response, int requestCode) {
        // A successful REQ_GET_USER response matches no case and is ignored.
        switch (requestCode) {
            case REQ_STUDY_TOKEN:
                Log.i("Phendo", "Response Api Request for Study Token received");
                String token = Security.parseResponse(response);
                mSharedPrefMemory.setStudyToken(token);
                // The study token is stored and committed before the participant token request,
                // which sends the study token as its header.
                mSharedPrefMemory.commit();
                generateParticipantToken();
                break;

            case REQ_PARTICIPANT_TOKEN:
                Log.i("Phendo", "Participant Token Created");
                String participantToken = Security.parseResponse(response);
                mSharedPrefMemory.setParticipantToken(participantToken);
                mSharedPrefMemory.commit();
                break;
        }
    }

    @Override
    public void getNetworkError(VolleyError error, int requestcode) {
        // Stays null when the error carries no network response, such as a timeout; the JSONObject
        // constructor then throws and the catch below only prints it, so no token is requested.
        String responseBody = null;
        if (error.networkResponse != null) {
            responseBody = new String(error.networkResponse.data);

        }
        if (requestcode == REQ_GET_USER) {
            try {
                JSONObject jsonObj = new JSONObject(responseBody);
                String errorMessage = jsonObj.optString("error");
                // Each message is compared exactly, so a different wording or case triggers
                // neither token request.
                if (errorMessage.equals("Invalid Study token")) {
                    generateStudyToken();
                }
                if (errorMessage.equals("Invalid Participant token")) {
                    generateParticipantToken();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    private void generateStudyToken() {
        // The study id is sent as text together with a hash built from it and the client secret.
        String clientId = String.valueOf(security.getStudyId());
        HashMap<String, String> postData = new HashMap<>();
        postData.put("study_id", clientId);
        postData.put("hash", Security.generateHash(clientId, security.getClientSecret()));

        Log.i("Phendo", "Preforming Api Request for Study Token");
        // Sent with an empty header map, since this request runs when the current study token is
        // not accepted.
        apiRequests.callServer(Urls.studyToken_URL, Request.Method.POST, postData, new HashMap<String, String>(), REQ_STUDY_TOKEN);
    }

    private void generateParticipantToken() {
        // Both values come from shared preferences; the hash ties the participant id to the client
        // secret.
        String participantId = mSharedPrefMemory.getParticipantUuid();
        String clientSecret = mSharedPrefMemory.getClientSecret();
        HashMap<String, String> postData = new HashMap<>();
        postData.put("participant_id", participantId);
        postData.put("hash", Security.generateHash(participantId, clientSecret));
        // Unlike the study token request, this one carries the study token headers from Security.
        apiRequests.callServer(Urls.participantToken_URL, Request.Method.POST, postData, security.getStudyToken(), REQ_PARTICIPANT_TOKEN);
    }
}
