/*
 * Verifies the emailed code of a returning participant. Tapping the link disables it, shows the
 * spinner and posts the email and the trimmed code with the study token. Both network callbacks
 * re-enable the link and hide the spinner. getNetworkResponse stores the participant fields and
 * the email, then opens the dashboard in a fresh task. A reply without the expected fields is
 * treated as a wrong code. getNetworkError tells a missing connection apart from every other
 * failure.
 */
package com.melvano.phendo.StartupPackage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.gmail.samehadar.iosdialog.CamomileSpinner;
import com.melvano.phendo.DashboardPackage.DashboardActivity;
import com.melvano.phendo.Network.APIRequests;
import com.melvano.phendo.Network.NetworkInterface;
import com.melvano.phendo.Network.Security;
import com.melvano.phendo.Network.Urls;
import com.melvano.phendo.R;
import com.melvano.phendo.Utils.AppUtils;
import com.melvano.phendo.Utils.SharedPrefMemory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Second step for a participant who has already registered: the code emailed by
 * AlreadyRegisteredActivity is sent with the "email" extra. A right code restores the
 * participant and opens the dashboard; a wrong one shows an error and the screen stays.
 */
public class VerifyCodeActivity extends Activity implements NetworkInterface {

    EditText codeText;
    TextView verifyCodeLink, codeError;
    CamomileSpinner spinner;

    SharedPrefMemory sharedPrefMemory;
    APIRequests apiRequests;
    Security security;

    String userEmailId;

    final int REQ_VERIFY_CODE = 15003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView, so the inflated views get this font.
        AppUtils.setDefaultFont("fonts/HelveticaNeueLight.ttf");
        setContentView(R.layout.activity_verify_code);

        codeText = findViewById(R.id.code_text);
        verifyCodeLink = findViewById(R.id.verify_code_link);
        codeError = findViewById(R.id.code_error);
        spinner = findViewById(R.id.spinner);

        security = new Security(this);
        apiRequests = new APIRequests(this, this);
        sharedPrefMemory = new SharedPrefMemory(this, MODE_PRIVATE, true);
        userEmailId = getIntent().getStringExtra("email");

        verifyCodeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so that repeated taps cannot send a second request while one is
                // pending.
                verifyCodeLink.setEnabled(false);
                codeError.setVisibility(View.GONE);
                HashMap<String, String> params = new HashMap<>();
                params.put("email", userEmailId);
                // trim removes spaces typed or pasted around the code.
                params.put("code", codeText.getText().toString().trim());
                apiRequests.callServer(Urls.verifyCode_URL, Request.Method.POST,
                        params, security.getStudyToken(), REQ_VERIFY_CODE);
                spinner.setVisibility(View.VISIBLE);
                spinner.start();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The Calligraphy wrapper is what lets the default font apply when views inflate.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Stores the participant of the reply {"data":{"id","uuid","token"}} and the email, with
     * checkpoint 3 so that later launches open the dashboard too.
     */
    @Override
    public void getNetworkResponse(String response, int requestCode) {
        verifyCodeLink.setEnabled(true);
        spinner.setVisibility(View.GONE);
        spinner.stop();
        // Parsing stops at the first missing field, and then commit is skipped and the wrong-code
        // message is shown.
        try {
            JSONObject data = new JSONObject(response).getJSONObject("data");
            sharedPrefMemory.setParticipantId(data.getInt("id"));
            sharedPrefMemory.setParticipantUuid(data.getString("uuid"));
            sharedPrefMemory.setParticipantToken(data.getString("token"));
            sharedPrefMemory.setEmail(userEmailId);
            sharedPrefMemory.setFlowCheckpoint(3);
            sharedPrefMemory.commit();
        } catch (JSONException e) {
            e.printStackTrace();
            showError(getString(R.string.verify_code_wrong));
            return;
        }
        Intent intent = new Intent(this, DashboardActivity.class);
        // NEW_TASK with CLEAR_TASK removes the startup screens, so Back does not lead back to this
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void getNetworkError(VolleyError error, int requestCode) {
        verifyCodeLink.setEnabled(true);
        spinner.setVisibility(View.GONE);
        spinner.stop();
        // Only NoConnectionError gets the connection message; every other error, a server
        // rejection among them, is reported as a wrong code.
        if (error instanceof NoConnectionError) {
            showError(getString(R.string.verify_code_no_connection));
        } else {
            showError(getString(R.string.verify_code_wrong));
        }
    }

    /**
     * Shows the message in codeError, which the next tap hides again.
     */
    private void showError(String message) {
        codeError.setText(message);
        codeError.setVisibility(View.VISIBLE);
    }
}
