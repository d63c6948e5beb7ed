/*
 * Shows community tracking statistics. On creation it requests the stats from the server, and when
 * the JSON reply reaches getNetworkResponse it formats five counts from the reply's "data" object
 * into one paragraph in the stats label. The layout also holds a WebView that loads a fixed page
 * with JavaScript and DOM storage enabled, and MyWebviewClient keeps that page's navigation inside
 * the view. Because the network callback fills the label, onCreateView must have assigned
 * citizenStats before the reply is handled.
 */
package com.melvano.phendo.DashboardPackage;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.melvano.phendo.Network.APIRequests;
import com.melvano.phendo.Network.NetworkInterface;
import com.melvano.phendo.Network.Security;
import com.melvano.phendo.Network.Urls;
import com.melvano.phendo.R;

import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */

public class CitizenFragment extends Fragment implements NetworkInterface {
    /**
     * Passed to callServer and matched in getNetworkResponse to identify the stats reply.
     */
    static final int REQ_CODE_CITIZEN = 122;

    View rootView;
    TextView citizenStats;

    /**
     * Holds the application context, not the activity, for the request helper and Security.
     */
    Context mContext;

    public CitizenFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android does not recreate a retained fragment on a configuration change, so onCreate and
        // the stats request below run once per fragment, not on every rotation.
        setRetainInstance(true);

        // Context
        mContext = getActivity().getApplicationContext();

        // Network Request
        APIRequests apiRequests = new APIRequests(mContext, this);
        String url = Urls.citizenStatsURL;
        Security mSecurity = new Security(mContext);
        // The result comes back through getNetworkResponse or getNetworkError, with
        // REQ_CODE_CITIZEN as reqCode.
        apiRequests.callServer(url, mSecurity.getStudyHeader(), REQ_CODE_CITIZEN);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.citizen_layout, container, false);

        // Labels
        citizenStats = (TextView) rootView.findViewById(R.id.citizenStatsPhendo);

        // Load Webview
        WebView myWebView = (WebView) rootView.findViewById(R.id.webview);
        // A WebView starts with JavaScript and DOM storage turned off, so a page that runs scripts
        // or uses localStorage needs both settings.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        // Without a client, tapped links would go to an outside browser; MyWebviewClient keeps
        // navigation in this view.
        myWebView.setWebViewClient(new MyWebviewClient());
        myWebView.loadUrl(Urls.citizenWebviewURL);


        return rootView;
    }


    // Network Interface Methods

    @Override
    public void getNetworkResponse(String resp, int reqCode) {
        // Only REQ_CODE_CITIZEN is handled. A body that is not valid JSON throws JSONException,
        // which is logged and leaves the label unchanged.
        switch (reqCode){
            case REQ_CODE_CITIZEN:
                try {
                    JSONObject jsonObject = new JSONObject(resp);
                    // optJSONObject returns null rather than throwing when "data" is missing or is
                    // not an object.
                    JSONObject resultObject = jsonObject.optJSONObject("data");
                    setCitizenLabels(resultObject);
                }catch (JSONException jsonException){
                    jsonException.printStackTrace();
                }
                break;
        }
    }

    private void setCitizenLabels(JSONObject resultObject) {
        // optInt gives 0 for a missing or non-numeric key, so an absent count is shown as "0".
        int total_participants = resultObject.optInt("total_participants");
        String total_participants_formatted = getFormattedNumber(total_participants);
        int participant_moments = resultObject.optInt("participant_moments");
        String participant_moments_formatted = getFormattedNumber(participant_moments);
        int total_moments = resultObject.optInt("total_moments");
        String total_moments_formatted = getFormattedNumber(total_moments);
        int total_days = resultObject.optInt("total_days");
        String total_days_formatted = getFormattedNumber(total_days);
        int participant_days = resultObject.optInt("participant_days");
        String participant_days_formatted = getFormattedNumber(participant_days);

        // Example: participant_moments 3, participant_days 12, total_moments 45210, total_days
        // 9876 and total_participants 512 give "You tracked 3 moments today and 12 days so far.",
        // a blank line, and then the community sentence with "45,210", "9,876" and "512" in a
        // comma-grouping locale.
        String totalText = "You tracked "+participant_moments_formatted+" moments today and "+participant_days_formatted+" days so far."+
        "\n\n"+"Your tracking contributes to the "+total_moments_formatted+" moments and "+total_days_formatted+" days tracked by the Phendo community ("+
               total_participants_formatted+" participants as of today)."+
                "\n\n"+"Thank you!";
        citizenStats.setText(totalText);

    }

    @Override
    public void getNetworkError(VolleyError error, int reqCode) {
        if (error.networkResponse != null && error.networkResponse.data != null) {
            String json = new String(error.networkResponse.data);
        }
    }


    private class MyWebviewClient extends WebViewClient {
        /**
         * WebViewClient's default for this overload calls the String overload below, so both
         * overloads return false.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * Returning false lets the WebView load the URL itself instead of handing it to another
         * app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView wv, String url) {
            return false;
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
            // This overload fires for any failed resource; only a failed main page blanks the view.
            if (request.isForMainFrame())
                view.loadUrl("about:blank");
            super.onReceivedError(view, request, error);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);

        }
    }


    /**
     * Uses the default locale's grouping; for example, 1234567 becomes "1,234,567" in an English
     * locale.
     */
    public static String getFormattedNumber(int count) {
        NumberFormat formatter = NumberFormat.getInstance();
        return formatter.format(count);
    }

}
