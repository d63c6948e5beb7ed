/*
 * Shows a participant's insights page in a WebView and lets them request that a link and access
 * code be sent by email. onCreate builds the page URL from the stored participant uuid and token,
 * and gets the study header for server calls. onCreateView loads the page with JavaScript and DOM
 * storage enabled. The button opens a confirmation dialog whose Send action calls the server with
 * request code 1. APIRequests reports the reply through getNetworkResponse or getNetworkError,
 * which use showInfoAlert.
 */
package com.melvano.phendo.DashboardPackage;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.android.volley.VolleyError;
import com.melvano.phendo.Network.APIRequests;
import com.melvano.phendo.Network.NetworkInterface;
import com.melvano.phendo.Network.Security;
import com.melvano.phendo.Network.Urls;
import com.melvano.phendo.R;
import com.melvano.phendo.Utils.SharedPrefMemory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class InsightsFragment extends Fragment implements View.OnClickListener,NetworkInterface {

    WebView webView;
    String url,app_token;
    String uuid;
    SharedPrefMemory sharedPrefMemory;
    Button insightsButton;
    Context context;
    APIRequests apiRequest;
    View v;
    HashMap<String,String> header;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used for preferences, security, requests and strings. The
        // dialogs use getActivity instead, because an AlertDialog needs an activity context.
        context = getActivity().getApplicationContext();
        Security security = new Security(this.context);
        header = security.getStudyHeader();
        sharedPrefMemory = new SharedPrefMemory(context, Context.MODE_PRIVATE, false);
        uuid = sharedPrefMemory.getParticipantUuid();
        app_token = sharedPrefMemory.getParticipantToken();
        // The stored participant uuid and token are appended as the user_token and app_token query
        // parameters.
        url=Urls.insightsWebviewURL+"?user_token="+uuid+"&app_token="+app_token;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        v=inflater.inflate(R.layout.insights_layout,container,false);
        webView=(WebView)v.findViewById(R.id.insightsWebview);
        insightsButton=(Button)v.findViewById(R.id.insightsButton);
        insightsButton.setOnClickListener(this);
        // This fragment is the callback, so replies come back to getNetworkResponse or
        // getNetworkError with the request code given to callServer.
        apiRequest = new APIRequests(context,this);

        // The settings are applied before loadUrl so the first page load already uses them.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new MyWebviewClient());
        webView.loadUrl(url);
        return v;
    }
    public void onClick(View view){
        switch (view.getId()){
            case R.id.insightsButton:
                // The empty title makes the dialog show only the message and its buttons.
                showAlertDialog("");
                break;

        }
    }
    public void showAlertDialog(String dialogTitle){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // set title
        alertDialogBuilder.setTitle(dialogTitle);

        // set dialog message
        alertDialogBuilder
                .setMessage(context.getString(R.string.insights_send_link))
                .setPositiveButton("Send",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // Request code 1 tags this call; getNetworkError shows its failure alert
                        // only for that code.
                        apiRequest.callServer(Urls.insightsSendCodeUrl,header,1);

                    } })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });
        // show it
        alertDialogBuilder.show();
    }

    @Override
    public void getNetworkResponse(String response, int requestCode) {
        Log.i("Phendo","Insights Response: "+response);
        try{
            JSONObject responseObj = new JSONObject(response);
            // Only a true "success" shows the confirmation. A false or missing flag, or a reply
            // that is not JSON, shows nothing and is only logged.
            boolean generated = responseObj.optBoolean("success",false);
            if (generated){
                showInfoAlert("Link and access code sent","Please check your email.","Got it");
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void getNetworkError(VolleyError volleyError, int requestCode) {
        // Errors for any other request code are ignored without notice to the user.
        if (requestCode==1){
            showInfoAlert("Request Failed","Your request failed.\n\nPlease try again.","Dismiss");
        }
    }

    public void showInfoAlert(String title, String message, String buttonText){
        // The reply may come after the user has left the tab; there is then no screen to show it on.
        if (getActivity() == null)
            return;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setTitle(title);

        alertDialog.setMessage(message);

        alertDialog.setNegativeButton(buttonText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {

                        dialog.cancel();

                    }
                });
        alertDialog.show();
    }

    /**
     * Most overrides only call super. The differences are that main-frame load errors blank the
     * page, and the string form of shouldOverrideUrlLoading returns false.
     */
    private class MyWebviewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            request.getUrl();

            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

        }

        @Override
        public void onLoadResource(WebView view, String url) {

            super.onLoadResource(view, url);

        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Replaces the error page with a blank page so the failed load is not shown. A failed
            // image, script or other subresource leaves the loaded page in place.
            if (request.isForMainFrame())
                view.loadUrl("about:blank");
            super.onReceivedError(view, request, error);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView itself load the clicked link instead of handing it
            // to another app.
            return false;
        }
    }

}
