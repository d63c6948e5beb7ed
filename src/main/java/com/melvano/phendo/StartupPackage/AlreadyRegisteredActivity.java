/*
 * Lets an already-registered participant enter an email address, requests a reset code for it, and
 * then opens the code-verification screen. A text watcher keeps userEmailId and isEmailValid
 * current, and the click handler reads them. If no study token is stored, the handler first
 * fetches one. Both requests go through APIRequests with this activity as the NetworkInterface,
 * and the two callbacks switch on the request code to tell them apart. A token response is saved
 * and then chains straight into the code request, so the link stays disabled from the click until
 * the last request ends.
 */
package com.melvano.phendo.StartupPackage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.melvano.phendo.Network.APIRequests;
import com.melvano.phendo.Network.NetworkInterface;
import com.melvano.phendo.Network.Security;
import com.melvano.phendo.Network.Urls;
import com.melvano.phendo.R;
import com.melvano.phendo.Utils.AppUtils;
import com.melvano.phendo.Utils.SharedPrefMemory;
import com.gmail.samehadar.iosdialog.CamomileSpinner;

import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AlreadyRegisteredActivity
                extends Activity
                implements NetworkInterface{

    EditText emailText;
    TextView getCodeLink;
    CamomileSpinner spinner;

    /**
     * Helper objects
     */
    SharedPrefMemory sharedPrefMemory;
    APIRequests apiRequests;
    Security security;

    /**
     * Participant email id
     */
    String userEmailId;

    /**
     * Only afterTextChanged sets this, so it stays false until the user edits the field; the click
     * handler relies on it instead of checking the text again.
     */
    Boolean isEmailValid = false;

    //Network request identifiers
    final int REQ_GETCODE = 15001;
    /**
     * These codes return in getNetworkResponse and getNetworkError and select the branch there, so
     * they must stay distinct; being final ints set from constants lets them serve as switch case
     * labels.
     */
    final int REQ_STUDY_TOKEN = 15002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /** Setting default font via Custom font wrapper */
        AppUtils.setDefaultFont("fonts/HelveticaNeueLight.ttf");

        /** Setting content view to respective XML */
        setContentView(R.layout.activity_already_registered);

        /** Initialising view objects */
        emailText = findViewById(R.id.email_text);
        getCodeLink = findViewById(R.id.get_code_link);
        spinner = findViewById(R.id.spinner);
        spinner.start();

        /** Initialising helper classes */
        security = new Security(this);
        apiRequests = new APIRequests(this, this);
        sharedPrefMemory = new SharedPrefMemory(this, MODE_PRIVATE, true);

        /** Attach text watcher to the email field */
        emailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                userEmailId = emailText.getText().toString().trim();

                // matches() needs the whole string to fit the platform email pattern, so partial
                // input such as "a@" leaves the flag false.
                if(userEmailId.matches(Patterns.EMAIL_ADDRESS.toString()) && s.length() > 0){
                    isEmailValid = true;
                } else {
                    isEmailValid = false;
                }
            }
        });


        /** Attach On click listeners */

        getCodeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Disabling first stops repeated taps from sending duplicate requests; every path
               // re-enables it, either below or in the network callbacks.
               getCodeLink.setEnabled(false);

               /** Check if input email address is valid or not.
                 * If it is valid then get reset code via API, generating the study token first
                 * when none is stored, else return an error to user.
                 */
               if(isEmailValid){
                   // The token branch does not call getResetCodeFromApi itself; that call happens
                   // later, in getNetworkResponse, once the token response has been stored.
                   if(!sharedPrefMemory.getStudyToken().isEmpty()) {
                       getResetCodeFromApi();
                   } else {
                       generateStudyToken();
                   }
               } else {
                   // No request goes out for invalid input, so the link must be turned back on
                   // here or it would stay disabled.
                   getCodeLink.setEnabled(true);
                   showAlertDialog("Email invalid",
                           "Please enter correct email address");
               }
            }
        });
    }

    /**
     * Posts the study ID and its hash with an empty header map under REQ_STUDY_TOKEN; the reply
     * arrives asynchronously in getNetworkResponse.
     */
    private void generateStudyToken(){
        /** Initialising security class for fetching security keys */
        security = new Security(this);

        /** Reading study ID and client secret for generate tokens and hash respectively */
        String study_id = String.valueOf(security.getStudyId());
        String client_secret = security.getClientSecret();

        /** Adding study Id [study_id=xxxx] and hash (generateHash()) to  the joining payload */
        HashMap<String, String> params = new HashMap<>();
        params.put("study_id", study_id);
        params.put("hash", Security.generateHash(study_id, client_secret));

        Log.i("Phendo", "Preforming Api Request for Study Token");

        /** Performing API request */
        apiRequests.callServer(Urls.studyToken_URL, Request.Method.POST,
                params, new HashMap<String, String>(), REQ_STUDY_TOKEN);

        // The spinner is shown once the call is queued; both callbacks hide and stop it.
        spinner.setVisibility(View.VISIBLE);
        spinner.start();
    }

    /**
     * The only button is Dismiss, which cancels the dialog, so the user must tap the link again to
     * retry.
     */
    public void showAlertDialog(String title, String message){
        AlertDialog.Builder alertdialogBuilder = new AlertDialog.Builder(this);
        alertdialogBuilder.setIcon(getResources().getDrawable(R.mipmap.ic_launcher_round));
        alertdialogBuilder.setTitle(title);
        alertdialogBuilder.setMessage(message);
        alertdialogBuilder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertdialogBuilder.show();
    }

    /**
     * Sends the watcher's userEmailId under REQ_GETCODE; the fourth argument, which the token
     * request fills with an empty map, carries what Security.getStudyToken returns here.
     */
    public void getResetCodeFromApi(){
        HashMap<String ,String> params = new HashMap<>();
        params.put("email", userEmailId);

        apiRequests.callServer(Urls.getPasscode_URL,
                Request.Method.POST,
                params,
                security.getStudyToken(),
                REQ_GETCODE);

        spinner.setVisibility(View.VISIBLE);
        spinner.start();
    }

    /**
     * Helper method to move back in activity stack.
     * @param v Current view object
     */
    public void goBack(View v){
        AlreadyRegisteredActivity.this.finish();
    }

    /**
     * Function to set calligraphy wrapper over context wrapper
     * @param newBase Application context
     */

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void getNetworkResponse(String response, int REQUEST_CODE) {

        // Every response, whatever its code, first re-enables the link and hides the spinner.
        getCodeLink.setEnabled(true);
        spinner.setVisibility(View.GONE);
        spinner.stop();

        switch(REQUEST_CODE){
            case REQ_GETCODE:
                // The address the code was requested for goes along as the "email" extra.
                startActivity(new Intent(AlreadyRegisteredActivity.this,
                        VerifyCodeActivity.class).putExtra("email", userEmailId));
                break;
            case REQ_STUDY_TOKEN:
                // The token is saved and committed before the chained call, so a later tap finds
                // it and skips the token step.
                String token = Security.parseResponse(response);
                sharedPrefMemory.setStudyToken(token);
                sharedPrefMemory.commit();
                // The chained request is in flight again, so the button stays off until it ends.
                getCodeLink.setEnabled(false);
                getResetCodeFromApi();
                break;
        }
    }

    @Override
    public void getNetworkError(VolleyError error, int REQUEST_CODE) {

        // Errors re-enable the link so the user can try again; nothing is chained.
        getCodeLink.setEnabled(true);
        spinner.setVisibility(View.GONE);
        spinner.stop();

        String body;
        NetworkResponse networkResponse = error.networkResponse;
        //get response body
        if(networkResponse != null && networkResponse.data != null) {
            body = new String(networkResponse.data);
        }

        switch(REQUEST_CODE){
            case REQ_GETCODE:
                //Parsing network error messages
                if(error instanceof NoConnectionError){
                    showAlertDialog("Email not found",
                            "Please check your internet connection and try again.");
                } else {
                    showAlertDialog("Email not found",
                            "Please enter correct email address.");
                }
                break;
            case REQ_STUDY_TOKEN:
                // A failed token request ends the chain with only a short toast, and the reset
                // code is never requested.
                Toast.makeText(this,
                        "Something went wrong. Please try again later", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
