/*
 * Launcher screen that loads screens.json and survey.json from the app's assets when it is
 * created. Its button starts the form activity with both JSON texts as extras, while startConsent
 * starts ConsentActivity with screens.json alone. onActivityResult only logs what each finished
 * activity returns, then hands the result to the superclass.
 */
package com.teltevia.android.researchdroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.teltevia.android.researchdroid.Consent.ConsentActivity;
import com.teltevia.android.researchdroid.Forms.Activities.JsonFormActivity;
import com.teltevia.android.researchdroid.Forms.Utils.FormUtils;

public class MainActivity extends AppCompatActivity {
    Button startFormsButton;
    //JSON string to start consent
    String json = null;
    String survey_json = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rd_activity_main);
        Log.i(Constants.TAG,"I am in the Main Activity");
        // Loaded once in onCreate; both activities are later launched with these stored strings.
        json = FormUtils.loadJSONFromAsset(getApplicationContext(), "screens.json");
        survey_json = FormUtils.loadJSONFromAsset(getApplicationContext(), "survey.json");
        startFormsButton = (Button) findViewById(R.id.start_forms);

        startFormsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startForms();
            }
        });
    }

    /**
     * The View parameter is unused here; it matches the signature Android requires for a handler
     * named in a layout's onClick attribute.
     */
    public void startConsent(View v){
        Log.i(Constants.TAG,"Starting Consent Activity");
        Intent consent_intent = new Intent(this,ConsentActivity.class);

        consent_intent.putExtra(Constants.INTENT_JSON,json);
        // onActivityResult matches REQUEST_CODE_CONSENT to recognise the consent result.
        startActivityForResult(consent_intent,Constants.REQUEST_CODE_CONSENT);
    }

    public void startForms(){
        Log.i(Constants.TAG,"Starting Form Activity");
        Intent intent = new Intent(this, JsonFormActivity.class);
        // Only json is checked; survey_json is passed as it is, even when null.
        if(json!=null) {
            intent.putExtra(Constants.INTENT_JSON, json);
            intent.putExtra(Constants.INTENT_SURVEY_JSON, survey_json);
            this.startActivityForResult(intent, Constants.REQUEST_CODE_GET_JSON);
        } else {
            Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_form, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Returning true consumes the settings item with no further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only on RESULT_OK are the status, the "json" extra and the "json_saved" extra logged
        // from the returned intent.
        if (requestCode == Constants.REQUEST_CODE_GET_JSON && resultCode == Activity.RESULT_OK) {
            Log.d(Constants.TAG,"STATUS: "+data.getStringExtra(Constants.ACTIVITY_STATUS));
            Log.d(Constants.TAG, data.getStringExtra(Constants.INTENT_JSON)+"******-------******");
            Log.d(Constants.TAG, data.getStringExtra("json_saved")+" 00022222222");

        }

        // ConsentActivity's agree path returns RESULT_OK with no status extra, so the result code
        // alone identifies success; cancel and disagree return RESULT_CANCELED and are not logged.
        if(requestCode == Constants.REQUEST_CODE_CONSENT && resultCode == Activity.RESULT_OK){
            Log.d(Constants.TAG,"Consent Completed Successfully");
        }
        super.onActivityResult(requestCode,resultCode,data);
    }
}
