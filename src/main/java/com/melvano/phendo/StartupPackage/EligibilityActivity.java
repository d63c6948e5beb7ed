/*
 * Shows one of three eligibility panels, chosen by the "ScreenType" intent extra, and records
 * whether the participant counts as a control. onCreate binds the panels, then setVisibility picks
 * one and writes the control flag. Both consent buttons save flow checkpoint 1 and open the survey
 * controller on a fresh task.
 */
package com.melvano.phendo.StartupPackage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.melvano.phendo.R;
import com.melvano.phendo.Utils.AppUtils;
import com.melvano.phendo.Utils.SharedPrefMemory;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EligibilityActivity
        extends AppCompatActivity {

    LinearLayout eligibleScreen;
    LinearLayout ineligibleScreen;
    LinearLayout eligibleControlScreen;

    SharedPrefMemory sharedPrefMemory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eligibility);
        AppUtils.setDefaultFont("fonts/HelveticaNeueThin.ttf");
        // MODE_MULTI_PROCESS matches the mode MainActivity uses to read the checkpoint this screen
        // writes.
        sharedPrefMemory = new SharedPrefMemory(this, MODE_MULTI_PROCESS, true);
        eligibleScreen = findViewById(R.id.eligibleScreen);
        ineligibleScreen = findViewById(R.id.inEligibleScreen);
        eligibleControlScreen = findViewById(R.id.eligibleControlScreen);
        // A missing extra yields null, and a switch on a null String throws NullPointerException,
        // so callers must supply ScreenType.
        setVisibility(getIntent().getStringExtra("ScreenType"));
    }

    private void setVisibility(String typeOfScreen) {
        // Any value other than "Ineligible" or "Control" falls to default and is treated as
        // eligible, clearing the control flag; "Ineligible" leaves the stored flag untouched.
        switch (typeOfScreen) {
            case "Ineligible":
                viewVisibility(View.GONE, View.VISIBLE, View.GONE);
                break;
            case "Control":
                sharedPrefMemory.setEligibleAsControl(true);
                sharedPrefMemory.commit();
                viewVisibility(View.GONE, View.GONE, View.VISIBLE);
                break;
            default:
                sharedPrefMemory.setEligibleAsControl(false);
                sharedPrefMemory.commit();
                viewVisibility(View.VISIBLE, View.GONE, View.GONE);
                break;
        }
    }

    /**
     * Arguments map in order to the eligible, ineligible and control panels; e.g. (GONE, GONE,
     * VISIBLE) shows only the control panel.
     */
    public void viewVisibility(int eligibleScreenVisibility, int ineligibleScreenVisibility, int eligibleControlScreenVisibility) {
        eligibleScreen.setVisibility(eligibleScreenVisibility);
        ineligibleScreen.setVisibility(ineligibleScreenVisibility);
        this.eligibleControlScreen.setVisibility(eligibleControlScreenVisibility);
    }

    /**
     * Helper method to move back in activity stack.
     *
     * @param v Current view object
     */
    public void goBack(View v) {
        // Starts MainActivity instead of finishing, so routing runs again from the stored
        // checkpoint.
        EligibilityActivity.this.startActivity(new Intent(EligibilityActivity.this, MainActivity.class));
    }

    /**
     * Function to set calligraphy wrapper over context wrapper
     *
     * @param newBase Application context
     */

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * Checkpoint 1 is committed before leaving, so on a later launch MainActivity routes back to
     * consent; CLEAR_TASK with NEW_TASK drops this and earlier screens from the back stack.
     */
    public void startConsentActivity(View view) {
        sharedPrefMemory.setFlowCheckpoint(1);
        sharedPrefMemory.commit();
        Intent i = new Intent(EligibilityActivity.this, SurveyControllerActivity.class);
        i.putExtra("ACTIVITY_REQUEST_TYPE", "TYPE_CONSENT");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                |Intent.FLAG_ACTIVITY_NEW_TASK);
        EligibilityActivity.this.startActivity(i);
    }

    /**
     * Does the same as startConsentActivity; the control status was already stored by
     * setVisibility.
     */
    public void startConsentActivityControl(View view) {
        sharedPrefMemory.setFlowCheckpoint(1);
        sharedPrefMemory.commit();
        Intent i = new Intent(EligibilityActivity.this, SurveyControllerActivity.class);
        i.putExtra("ACTIVITY_REQUEST_TYPE", "TYPE_CONSENT");
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                |Intent.FLAG_ACTIVITY_NEW_TASK);
        EligibilityActivity.this.startActivity(i);
    }
}
