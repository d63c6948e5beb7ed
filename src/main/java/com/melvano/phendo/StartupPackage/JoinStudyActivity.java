/*
 * Landing screen with three links that each open a different activity: joining the study, learning
 * more, or continuing as an already-registered participant. onCreate also asks Security to
 * generate a study token.
 */
package com.melvano.phendo.StartupPackage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvano.phendo.Network.Security;
import com.melvano.phendo.R;
import com.melvano.phendo.Utils.SharedPrefMemory;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class JoinStudyActivity
                    extends Activity
                    implements View.OnClickListener{

    TextView
            joinNow,
            learnMore,
            alreadyRegistered;
    SharedPrefMemory sharedPrefMemory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        /** Initialising view objects */
        joinNow = findViewById(R.id.joinNowLink);
        joinNow.setOnClickListener(this);
        learnMore = findViewById(R.id.learnMoreLink);
        learnMore.setOnClickListener(this);
        alreadyRegistered = findViewById(R.id.alreadyRegisteredLink);
        alreadyRegistered.setOnClickListener(this);

        sharedPrefMemory = new SharedPrefMemory(this, MODE_PRIVATE, true);

        /** Generating study token */
        final Security security = new Security(this);
        // Runs each time this screen is created, before any link is tapped.
        security.generateStudyToken();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View view) {

        // One listener serves all three links. The clicked view is compared by identity with each
        // field, and a match starts its screen without finishing this one.
        if(view == joinNow) {
            startActivity(new Intent(JoinStudyActivity.this, StudyActivity.class));
        }

        if(view == learnMore) {
            startActivity(new Intent(JoinStudyActivity.this, LearnMoreActivity.class));
        }

        if(view == alreadyRegistered){
            startActivity(new Intent(JoinStudyActivity.this, AlreadyRegisteredActivity.class));
        }
    }
}
