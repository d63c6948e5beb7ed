/*
 * Shows one consent slide. newInstance packs the layout, the screen type and the JSON text of the
 * title and descriptions into arguments, onCreate reads them back, and onCreateView fills the
 * inflated layout. The screen type picks an icon tinted with the accent colour, and the long
 * description decides whether a learn-more link stays visible. Tapping that link swaps the slide's
 * main panel for its learn-more panel and hides the host activity's topPanel and bottom views. The
 * back view restores all four views.
 */
package com.teltevia.android.researchdroid.Consent;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevia.android.researchdroid.Constants;
import com.teltevia.android.researchdroid.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class ConsentLayoutFragmentDynamic extends Fragment {
    private static final String ARG_LAYOUT_RES_ID = "layoutResId";
    private int layoutResId;
    private static final String TITLE_PROPERTIES = "title_properties";
    private static final String SHORT_DESC_PROPERTIES = "short_desc_properties";
    private static final String LONG_DESC_PROPERTIES = "long_desc_properties";
    private static final String SCREEN_TYPE = "screen_type";
    private String title;
    private String short_desc,screen_type;
    private String long_desc;
    TextView consentHeader = null;
    int incremental_id = 0;
    private static final String ARG_LAYOUT_ID_CONSENT = "id_consent";
    LinearLayout linearLayout;

    public static ConsentLayoutFragmentDynamic newInstance(int layoutResId,
                                                           String title_properties,
                                                           String short_desc_properties,
                                                           String long_desc_properties,
                                                           String screen_type,
                                                           int incremental_id) {

        // State goes through the arguments Bundle rather than constructor fields, so it survives
        // when the system recreates the fragment with its no-argument constructor.
        ConsentLayoutFragmentDynamic consentLayoutFragmentDynamic = new ConsentLayoutFragmentDynamic();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_LAYOUT_RES_ID, layoutResId);
        bundle.putInt(ARG_LAYOUT_ID_CONSENT,incremental_id);
        bundle.putString(TITLE_PROPERTIES,title_properties);
        bundle.putString(SHORT_DESC_PROPERTIES,short_desc_properties);
        bundle.putString(LONG_DESC_PROPERTIES,long_desc_properties);
        bundle.putString(SCREEN_TYPE,screen_type);
        consentLayoutFragmentDynamic.setArguments(bundle);

        return consentLayoutFragmentDynamic;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These lookups search the host activity's layout, not this fragment's view, which does
        // not exist yet; linearLayout is looked up again in onCreateView.
        linearLayout = (LinearLayout) getActivity().findViewById(R.id.topPanel);
        consentHeader = (TextView) getActivity().findViewById(R.id.consentHeading);

        // Without arguments every field keeps its default: layoutResId stays 0 and the string
        // fields stay null.
        if (getArguments() != null) {
            layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
            incremental_id = getArguments().getInt(ARG_LAYOUT_ID_CONSENT);
            title = getArguments().getString(TITLE_PROPERTIES);
            short_desc = getArguments().getString(SHORT_DESC_PROPERTIES);
            long_desc = getArguments().getString(LONG_DESC_PROPERTIES);
            screen_type = getArguments().getString(SCREEN_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View main,learnmore;
        View linkView;
        // attachToRoot is false, so the view is returned unattached and the fragment framework
        // adds it to container.
        View view = inflater.inflate(layoutResId, container, false);
        linkView = view.findViewById(R.id.link_view);
        main = view.findViewById(R.id.consent_main);
        learnmore = view.findViewById(R.id.relativelearmmore);
        linearLayout = (LinearLayout) getActivity().findViewById(R.id.topPanel);
        TextView consent_head = (TextView) view.findViewById(R.id.consentHeading);
        TextView learningHead = (TextView) view.findViewById(R.id.consentHeading_learnMore);
        TextView short_desc_content = (TextView) view.findViewById(R.id.consent_body);
        ImageView consent_image = (ImageView) view.findViewById(R.id.consent_image);
        // screen_type must be non-null here, since addConsentImage switches on it.
        addConsentImage(consent_image,screen_type);
        // Adds 10 extra pixels between lines with a multiplier of 1; the long description below
        // gets the same spacing.
        short_desc_content.setLineSpacing(10,1);
        HtmlTextView long_desc_content = (HtmlTextView) view.findViewById(R.id.html_text);
        long_desc_content.setLineSpacing(10,1);
        Log.i(Constants.TAG,"printing properties:\n Title: "+title +"\n Short Desc: "+short_desc+"\nLong Desc: "+long_desc);
        // The same title JSON is handed to both the main heading and the learn-more heading.
        TextScreen ts = new TextScreen(consent_head,title);
        TextScreen learnMore_ts = new TextScreen(learningHead,title);
        TextScreen shortdesc_ts = new TextScreen(short_desc_content,short_desc);
        TextScreen longdesc_ts = new TextScreen(long_desc_content,long_desc);
        showHideLearnMore(long_desc,linkView);



        View learnmoreBack = view.findViewById(R.id.learn_moreBack);
        // Declared final so the click listeners below can capture it; it is found in the host
        // activity's layout, not in this slide.
        final LinearLayout bottomContainer = (LinearLayout) getActivity().findViewById(R.id.bottom);


        // The link listener is attached only when the layout has a link view, while learn_moreBack
        // is expected in every layout passed to newInstance.
        if(linkView != null) {

            linkView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    learnmore.setVisibility(View.VISIBLE);
                    main.setVisibility(View.GONE);
                    if(linearLayout != null)
                        linearLayout.setVisibility(View.GONE);
                    bottomContainer.setVisibility(View.GONE);
                }
            });
        }
        learnmoreBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Undoes the link handler: the main panel returns, the learn-more panel goes, and
                // the host's topPanel and bottom views are shown again.
                main.setVisibility(View.VISIBLE);
                learnmore.setVisibility(View.GONE);
                linearLayout.setVisibility(View.VISIBLE);
                bottomContainer.setVisibility(View.VISIBLE);
            }
        });
        return view;
    }

    private void addConsentImage(ImageView image, String screen) {

        // Each of the nine types in ConsentActivity's screen list has a case here. Any other value
        // matches none, so the image keeps the layout's drawable but still gets the tint below.
        switch (screen){
            case "consent_overview" :
                image.setImageDrawable(getResources().getDrawable(R.drawable.img_purpose));
                break;
            case "consent_data_gathering" :
                image.setImageDrawable(getResources().getDrawable(R.drawable.img_data_gathering));
                break;
            case "consent_privacy" :
                image.setImageDrawable(getResources().getDrawable(R.drawable.img_privacy));
                break;
            case "consent_data_use" :
                image.setImageDrawable(getResources().getDrawable(R.drawable.img_data_uses));
                break;
            case "consent_time_commitment" :
                image.setImageDrawable(getResources().getDrawable(R.drawable.img_time_commitment));
                break;
            case "consent_surveys" :
                image.setImageDrawable(getResources().getDrawable(R.drawable.img_survey));
                break;
            case "consent_tasks" :
                image.setImageDrawable(getResources().getDrawable(R.drawable.img_study_tasks));
                break;
            case "consent_withdrawal" :
                image.setImageDrawable(getResources().getDrawable(R.drawable.img_withdrawl));
                break;
            case "consent_custom" :
                // title holds the whole JSON text, so key names are matched as well as the shown
                // text. The first match wins. For example, a title containing both "risk" and
                // "question" gets the question icon. The spelling "benifit" must match the
                // spelling used in the incoming titles. A screen without a title gets the plain
                // custom image.
                if(title == null) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.img_consent_custom));
                } else if(title.toLowerCase().contains("benifit")) {

                    image.setImageDrawable(getResources().getDrawable(R.drawable.benifit_icon));
                } else if(title.toLowerCase().contains("alternative")){
                    image.setImageDrawable(getResources().getDrawable(R.drawable.alternative_icon));

                }else if(title.toLowerCase().contains("cost") || title.toLowerCase().contains("payment")){

                    image.setImageDrawable(getResources().getDrawable(R.drawable.cost_payment_icon));
                }else if(title.toLowerCase().contains("duration")){

                    image.setImageDrawable(getResources().getDrawable(R.drawable.duration_icon));
                }else if(title.toLowerCase().contains("notification")){

                    image.setImageDrawable(getResources().getDrawable(R.drawable.notification_icon));
                }else if(title.toLowerCase().contains("participation")){

                    image.setImageDrawable(getResources().getDrawable(R.drawable.participation_icon));
                }else if(title.toLowerCase().contains("question")){

                    image.setImageDrawable(getResources().getDrawable(R.drawable.question_icon));
                }else if(title.toLowerCase().contains("risk")){

                    image.setImageDrawable(getResources().getDrawable(R.drawable.risk_icon));
                }else{
                    image.setImageDrawable(getResources().getDrawable(R.drawable.img_consent_custom));
                }
                break;
        }
        // Applied after the switch, so every branch, including an unmatched type, is tinted with
        // the accent colour.
        image.setColorFilter(getContext().getResources().getColor(R.color.colorAccent));

    }


    /**
     * Parses long_desc as JSON. A null long_desc (no description element), invalid JSON, or a
     * missing or empty text_value, leaves text_val empty and hides the given view.
     */
    public void showHideLearnMore(String long_desc, View learnMoreLink) {

        String text_val="" ;

        if(long_desc != null) {
            try {
                JSONObject jsonObj = new JSONObject(long_desc);
                 // For example, {"text_value":"<p>Details</p>"} gives "<p>Details</p>", so the
                 // link is left alone.
                 text_val = jsonObj.optString("text_value", "");


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
            // This method only ever hides the link; when text is present, its visibility stays as
            // the layout set it, and whitespace-only text counts as present.
            if(text_val.isEmpty())
                learnMoreLink.setVisibility(View.GONE);

    }
}
