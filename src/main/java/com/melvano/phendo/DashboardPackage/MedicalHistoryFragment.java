/*
 * Fetches the participant record when the view is built and shows either a survey link or a
 * waiting message. onCreateView starts the spinner, wires the back row and the link, and sends
 * request type 1 with the study header, passing this fragment as the callback. getNetworkResponse
 * reads werf_url, picks the message text, stores the address in werfUrl and reveals the link.
 * getNetworkError shows a failure message instead, and both callbacks stop the spinner. onClick
 * later reads werfUrl to open the link in a custom tab.
 */
package com.melvano.phendo.DashboardPackage;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.melvano.phendo.Network.APIRequests;
import com.melvano.phendo.Network.NetworkInterface;
import com.melvano.phendo.Network.Security;
import com.melvano.phendo.Network.Urls;
import com.melvano.phendo.R;
import com.gmail.samehadar.iosdialog.CamomileSpinner;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the participant's survey text and link. It sends one server request (type 1) when the view
 * is built, and fills the screen in getNetworkResponse, or with a failure note in getNetworkError.
 */
public class MedicalHistoryFragment extends Fragment implements View.OnClickListener, NetworkInterface {
    private FragmentManager fragmentManager;
    LinearLayout goBackLink;
    /**
     * werfUrlLink opens werfUrl when tapped; medicalHistoryText receives the message chosen from
     * the server reply.
     */
    TextView werfUrlLink, medicalHistoryText;
    HashMap<String, String> securityHeader;
    CamomileSpinner spinner;
    /**
     * Stays empty unless the reply carried a usable werf_url; onClick parses whatever is held here
     * at the time of the tap.
     */
    String werfUrl = "";
    Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_medical_history,container,false);
        fragmentManager = getActivity().getFragmentManager();
        spinner = (CamomileSpinner) view.findViewById(R.id.spinner);
        // The spinner runs from here until getNetworkResponse handles a type 1 reply or
        // getNetworkError is called.
        spinner.setVisibility(View.VISIBLE);
        spinner.start();
        goBackLink = (LinearLayout) view.findViewById(R.id.pressed_back);
        werfUrlLink = (TextView) view.findViewById(R.id.werfUrlLink);
        werfUrlLink.setOnClickListener(this);
        medicalHistoryText = (TextView) view.findViewById(R.id.medicalHistoryText);
        goBackLink.setOnClickListener(this);

        // This fragment is passed as the NetworkInterface, so the reply comes back through
        // getNetworkResponse or getNetworkError carrying the same type 1 given to callServer.
        APIRequests apiRequests = new APIRequests(getActivity(), this);
        Security security = new Security(getActivity());
        securityHeader = security.getStudyHeader();
        apiRequests.callServer(Urls.participant_URL,securityHeader,1);
        // Kept for onClick, which launches the custom tab from this context.
        mContext = getActivity();
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pressed_back:
                // Returns to whatever fragment was below this one on the back stack.
                fragmentManager.popBackStack();
                return;
            case R.id.werfUrlLink:
                // Builds a custom tab with the primary colour as toolbar and a back-arrow close
                // icon, then opens werfUrl in it.
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
                builder.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_action_previous_item));
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(mContext,Uri.parse(werfUrl));

                return;
        }
    }

    @Override
    public void getNetworkResponse(String response, int requestType) {
        // Only request type 1, the participant call made in onCreateView, is handled; any other
        // type leaves the text and the spinner as they are.
        if(requestType == 1) {
            try {
                Log.i("resultProfile","medication hitory succsess"+response);
                JSONObject object = new JSONObject(response);
                // A missing key gives the empty default, which falls through to the waiting
                // message in the outer else.
                String url = object.optString("werf_url", "");
                if(url != null && !url.isEmpty()) {
                    // A value that reads as the text "null" also means there is no link yet, so
                    // the same waiting message is shown and the link is not revealed.
                    if(url.equals("null")){
                        medicalHistoryText.setText("To understand your experience of endometriosis, we need to gather a detailed history of your disease. The World Endometriosis Research Foundation and EPhect survey takes 35-40 minutes to complete. Once you complete it, you will be able to edit your answers if you want to.\n\nA personalized link to the EPHect survey is making its way to you by email (including your spam folder!), please make sure to check your email or check back here in the next couple days.");
                    } else {
                        // Only this branch fills werfUrl and makes the link visible, so the link
                        // carries an address only after a reply with a real werf_url.
                        werfUrl = url;
                        medicalHistoryText.setText("To understand your experience of endometriosis, we need to gather a detailed history of your disease. The World Endometriosis Research Foundation and EPhect survey takes 35-40 minutes to fill. Once you fill it, you will be able to edit it if you want to.");
                        werfUrlLink.setVisibility(View.VISIBLE);
                    }
                } else {
                    medicalHistoryText.setText("To understand your experience of endometriosis, we need to gather a detailed history of your disease. The World Endometriosis Research Foundation and EPhect survey takes 35-40 minutes to complete. Once you complete it, you will be able to edit your answers if you want to.\n\nA personalized link to the EPHect survey is making its way to you by email (including your spam folder!), please make sure to check your email or check back here in the next couple days.");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // These run after the try, so the spinner stops even when the reply is not valid JSON;
            // in that case the message text is not set.
            spinner.setVisibility(View.GONE);
            spinner.stop();
        }
    }

    @Override
    public void getNetworkError(VolleyError error, int requestType) {
        // The request failed: stop the spinner and say so.
        medicalHistoryText.setText("Your request failed.\n\nPlease try again.");
        spinner.setVisibility(View.GONE);
        spinner.stop();
    }
}
