package com.melvano.phendo.StartupPackage;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.melvano.phendo.Network.APIRequests;
import com.melvano.phendo.Network.NetworkInterface;
import com.melvano.phendo.Network.Security;
import com.melvano.phendo.Network.Urls;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started service that sends one consent PUT when created and stops itself once the call answers,
 * with either success or error.
 */
public class ConsentUpdateService extends Service implements NetworkInterface {

    /**
     * Overriding onCreate function.
     */
    @Override
    public void onCreate(){
        super.onCreate();
        Log.i("Phendo", "Updating participant consent......");

        /*
            Consent update payload (PUT), sent with the study header:

                {"opt_out": <boolean>}
         */

        JSONObject request = new JSONObject();
        try {
            // JSONException is checked, so a catch is required even for a fixed key and a boolean
            // value.
            request.put("opt_out", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        APIRequests mAPIRequests = new APIRequests(this, this);

        Security security = new Security(this);
        // The consent update carries the study header, not the study token.
        HashMap<String, String> study_header = security.getStudyHeader();

        // Request code 1006 appears only in the log lines; neither callback branches on it.
        mAPIRequests.callServer(Urls.participantConsent_URL, Request.Method.PUT,
                String.valueOf(request), study_header, 1006);
    }

    /**
     * Overriding onStartCommand function.
     * @param intent Intent object
     * @param flags Integer type flags
     * @param startId The startId value on which service was started.
     * @return Service running mode in case if service was killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The work happens in onCreate, which runs once per service instance, so repeated starts
        // while it is running do not resend the request.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Overriding onBind function.
     *
     * @param intent Intent object
     * @return IBinder interface object.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // This service is only started, never bound; a bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Overriding network response callbacks.
     * @param response Server response
     * @param REQUEST_CODE Unique request code identifier.
     */
    @Override
    public void getNetworkResponse(String response, int REQUEST_CODE) {
        Log.i("Phendo", "Response got: " + response + " for request code: " + REQUEST_CODE);
        stopSelf();
    }

    /**
     * Overriding error callbacks.
     * @param error VolleyError object
     * @param REQUEST_CODE Unique request code identifier
     */

    @Override
    public void getNetworkError(VolleyError error, int REQUEST_CODE) {
        Log.i("Phendo", "Error got: " + error + "\nfor request code: " + REQUEST_CODE);
        stopSelf();
    }
}
