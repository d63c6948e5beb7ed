/*
 * Shows the study survey screen. It sets the layout and default font, then on a fresh start adds
 * the first survey fragment to frame_layout2. The base context is wrapped for Calligraphy so text
 * views pick up the configured font.
 */
package com.melvano.phendo.StartupPackage;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.melvano.phendo.R;
import com.melvano.phendo.Utils.AppUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class StudyActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study);
        AppUtils.setDefaultFont("fonts/HelveticaNeueThin.ttf");

        // After a rotation or other recreation the fragment manager restores the survey fragment.
        if (savedInstanceState == null) {
            Fragment fragment;

            fragment = new SurveyFragment1();
            final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.frame_layout2, fragment).commit();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping happens before onCreate, so every view this activity inflates goes through the
        // Calligraphy wrapper.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
