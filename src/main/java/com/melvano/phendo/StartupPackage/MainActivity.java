/*
 * Routes app launch to a screen chosen by the flow checkpoint saved in shared preferences. Device
 * details are collected first. Whenever the join flow is entered, those details and an "ANDROID"
 * source are committed before JoinStudyActivity opens.
 */
package com.melvano.phendo.StartupPackage;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.melvano.phendo.DashboardPackage.DashboardActivity;
import com.melvano.phendo.Utils.SharedPrefMemory;

import java.util.HashMap;

public class MainActivity extends Activity {

    HashMap<String,String> device_info;
    SharedPrefMemory spm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        device_info = device_information();

        spm = new SharedPrefMemory(this, MODE_MULTI_PROCESS, true);

        int checkpoint = spm.getFlowCheckpoint();

        /** Activity routing based on checkpoint */
        Log.i("Phendo", "Checkpoint: " + checkpoint);

        // Checkpoint 1 opens the join screen and then the consent survey, so consent is started
        // last. 2 resumes the profile survey and 3 opens the dashboard. 4 and any unlisted value
        // enter the join flow, and 5 opens no screen.
        switch(checkpoint){
            case 1:
                joinstudy();
                startSurveyControllerActivity("TYPE_CONSENT");
                break;
            case 2:
                startSurveyControllerActivity("TYPE_PROFILE_SURVEY");
                break;
            case 3:
                startDashboardActivity();
                break;
            case 4:
                joinstudy();
                break;
            case 5:
                break;
            default:
                joinstudy();
        }
    }

    private void joinstudy() {
        spm.setSource("ANDROID");
        // Stored as the map's toString text, braces around key=value pairs separated by commas,
        // not as JSON; entry order follows the hash map.
        spm.setDevice(device_info.toString());
        spm.commit();
        startActivity(new Intent(MainActivity.this, JoinStudyActivity.class));
    }

    /**
     * Starts the dashboard.
     */
    public void startDashboardActivity(){
        startActivity(new Intent(MainActivity.this, DashboardActivity.class));
    }

    /**
     * Starts the survey controller with the given request type.
     */
    public void startSurveyControllerActivity(String request_type){
        Intent i = new Intent(MainActivity.this, SurveyControllerActivity.class);
        i.putExtra("ACTIVITY_REQUEST_TYPE", request_type);
        startActivity(i);
    }

    private HashMap<String, String> device_information() {
        String os_version = System.getProperty("os.version");
        // Build.VERSION.SDK is the API level as a string, while the "os.version" system property
        // on Android holds the kernel version.
        String sdk = android.os.Build.VERSION.SDK;
        String device = android.os.Build.DEVICE;
        String model = android.os.Build.MODEL;
        String product = android.os.Build.PRODUCT;

        HashMap<String, String> device_info = new HashMap<>();
        device_info.put("os", os_version);
        device_info.put("sdk", sdk);
        device_info.put("device", device);
        device_info.put("model", model);
        device_info.put("product", product);

        return device_info;
    }

}
