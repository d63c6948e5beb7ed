/*
 * Sends a participant profile update to the server as a PUT. The caller passes a "params" map in
 * the intent, and onStartCommand adds the stored name, the SDK level and a participant flag.
 * APIRequests then calls the participant URL with the study header and request code 1. Either
 * network callback stops the service.
 */
package com.melvano.phendo.StartupPackage;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.melvano.phendo.Network.APIRequests;
import com.melvano.phendo.Network.NetworkInterface;
import com.melvano.phendo.Network.Security;
import com.melvano.phendo.Network.Urls;
import com.melvano.phendo.Utils.SharedPrefMemory;

import java.util.HashMap;
import java.util.Map;

public class ParticipantUpdateService extends Service implements NetworkInterface {

    SharedPrefMemory sharedPrefMemory;

    public ParticipantUpdateService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, which runs before onStartCommand, so the preference reads below have a
        // store to read from.
        sharedPrefMemory = new SharedPrefMemory(this,MODE_PRIVATE,false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The caller must supply a HashMap under "params"; keys put below replace any same-named
        // values the caller sent.
        HashMap<String, String> params = (HashMap<String, String>) intent.getSerializableExtra("params");
        // adding more details while updating server
        params.put("first_name", sharedPrefMemory.getFirstName());
        params.put("last_name", sharedPrefMemory.getLastName());
        params.put("app_os", "ANDROID " + Build.VERSION.SDK);
        // Users eligible as controls send is_participant "0", and all others send "1".
        if(sharedPrefMemory.getEligibleAsControl()){
            params.put("is_participant", String.valueOf(0));
        }
        else {
            params.put("is_participant", String.valueOf(1));
        }
        APIRequests apiRequests = new APIRequests(this, this);
        Security security = new Security(this);
        apiRequests.callServer(Urls.participant_URL
                , Request.Method.PUT, params, security.getStudyHeader(), 1);
        // Restarted after its process is killed, the service gets its intent again, never null.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void getNetworkResponse(String response, int requestCode) {
        // Each start sends a single request, so its reply, or its error below, ends the service.
        stopSelf();
    }

    @Override
    public void getNetworkError(VolleyError error, int requestCode) {
        stopSelf();
    }
}
