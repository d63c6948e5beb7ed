/*
 * Builds a read-only review page of consent screens from a JSON document. newInstance stores the
 * JSON string in the fragment arguments, and onCreate reads it back into the json field.
 * onCreateView inflates the layout and hands its review_layout container to parseJson. For each
 * screen whose type appears in ConsentActivity.getScreenList(), parseJson collects the title and
 * the short and long description text, then appends a header TextView and one HTML body view. A
 * JSON parse failure is printed and stops parsing, and any views already added stay in place.
 */
package com.teltevia.android.researchdroid.Consent;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevia.android.researchdroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class Review extends Fragment {

    /**
     * Bundle key under which newInstance stores the JSON and under which onCreate looks it up.
     */
    public static final String ARGS_KEY = "json";

    /**
     * Set only in onCreate, from the fragment arguments; otherwise it stays null.
     */
    String json;

    /**
     * Passes the JSON through setArguments, so the string lives in the fragment's argument Bundle
     * and not only in a field.
     */
    public static Review newInstance(String json) {
        Review reviewFragment = new Review();
        Bundle args = new Bundle();
        args.putString(ARGS_KEY, json);
        reviewFragment.setArguments(args);

        return reviewFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both checks leave json null, rather than failing, when no arguments or no key were
        // supplied.
        if (getArguments() != null && getArguments().containsKey(ARGS_KEY)) {
            json = getArguments().getString(ARGS_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View reviewView = inflater.inflate(R.layout.consent_review, container, false);

        LinearLayout container_linearlayout = (LinearLayout) reviewView.findViewById(R.id.review_layout);

        // A JSONException is only printed, and the view is still returned with whatever screens
        // were added before the failure.
        try {
            parseJson(json, container_linearlayout);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return reviewView;
    }

    private void parseJson (String json, LinearLayout container) throws JSONException{
        JSONObject jsonObject = new JSONObject(json);

        JSONObject dataObject = jsonObject.getJSONObject("data");
        JSONArray screens = dataObject.getJSONArray("screens");

        for(int i = 0; i < screens.length(); i++){
            JSONObject screen = screens.getJSONObject(i);
            String type = screen.getString("type");
            // Screens whose type is not in the activity's list are skipped and add no views.
            if (ConsentActivity.getScreenList().contains(type)) {
                // Each screen starts empty, so a screen without a title gets a null header.
                String title = null, short_des = null, long_des = null;
                JSONArray elements = screen.getJSONArray("elements");
                for (int j = 0; j < elements.length(); j++) {
                    JSONObject element = elements.getJSONObject(j);
                    String key = element.getString("element");
                    JSONObject properties = element.getJSONObject("properties");
                    // A missing text_value yields an empty string rather than an exception. Keys
                    // other than the three below are ignored, and if an element key repeats, the
                    // last value wins.
                    String value = properties.optString("text_value", "");

                    switch (key){
                        case "title":
                            title = value;
                            break;

                        case "short_description":
                            short_des = value;
                            break;

                        case "long_description":
                            long_des = value;
                            break;

                    }
                }
                // Each accepted screen adds exactly two views in screen order, this header and one
                // body. For example, a screen with title "A", short description "B" and long
                // description "" shows header A and body B.
                container.addView(headerview(title));
                // prefer the long description, fall back to the short one
                if(long_des != null && !long_des.isEmpty()){
                    container.addView(bodyview(long_des));
                }
                else{
                    // This passes null when the screen has no short description.
                    container.addView(bodyview(short_des));
                }

            }

        }
    }

    /**
     * Loads the Roboto font from assets on every call and applies the SubHeader style. Below API
     * 23 the context-taking setTextAppearance overload is used, because the single-argument
     * overload exists only from M.
     */
    private TextView headerview(String value){
        final TextView header = new TextView(getActivity().getApplicationContext());

        Typeface roboto = Typeface.createFromAsset(getContext().getAssets(), "font/Roboto-Regular.ttf");
        header.setText(value);
        header.setPadding(0,10,0,0);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            header.setTextAppearance(getActivity().getApplicationContext(), R.style.SubHeader);
        }else{
            header.setTextAppearance(R.style.SubHeader);
        }
        // Applied after the text appearance so the style does not replace this typeface.
        header.setTypeface(roboto);
        return header;
    }

    /**
     * Renders the value as HTML with the Body style and the font file named by the font_family
     * string resource. The bottom padding of 35 separates one screen's body from the next header.
     */
    private HtmlTextView bodyview(String value){
        final HtmlTextView body = new HtmlTextView(getActivity().getApplicationContext());
        final Typeface roboto = Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.font_family));
        body.setHtml(value);

        body.setPadding(0,0,0,35);
        // Adds 10 extra pixels per line with a multiplier of 1.
        body.setLineSpacing(10, 1);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            body.setTextAppearance(getActivity().getApplicationContext(), R.style.Body);
        }else{
            body.setTextAppearance(R.style.Body);
        }

        body.setTypeface(roboto);
        return body;
    }
}
