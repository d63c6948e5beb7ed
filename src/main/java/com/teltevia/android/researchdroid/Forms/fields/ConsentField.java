/*
 * Shows one consent page built from a JSON section: a short description with an image, and a long
 * HTML description behind a learn-more link. The constructor reads every setting with opt calls,
 * so missing keys give empty strings or the stated boolean defaults. getView inflates the layout,
 * and getViews wires the link, the done control and the next button to onClick. onClick switches
 * between the short and long layouts, changes the activity's toolbar, button panel and frame
 * margin, and forwards next-button actions to the listener.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teltevia.android.researchdroid.Forms.Activities.JsonFormActivity;
import com.teltevia.android.researchdroid.Forms.Utils.FormUtils;
import com.teltevia.android.researchdroid.Forms.interfaces.CommonListener;
import com.teltevia.android.researchdroid.R;

import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Builds a consent section view and handles the actions of its buttons.
 */
public class ConsentField  implements android.view.View.OnClickListener {

    private String key;
    private String type;
    private String title;
    private String short_description, long_description, consent_type;
    private boolean show_learnmore,consent_button;
    private String consent_button_text,action;
    private String learnmore_text;

    Context context;
    CommonListener listener;
    private TextView consent_title;
    private TextView consent_body;
    private ImageView consent_image;
    private TextView consent_title_long;
    private HtmlTextView consent_body_long;
    private LinearLayout layout_long_description;
    private ScrollView layout_short_description;
    private Button consentNextButton;

    /**
     * Builds no views itself; they are created later by getView.
     */
    public ConsentField(Context context, JSONObject jsonObject, CommonListener listener) {

        this.context = context;
        this.listener = listener;
        this.key = jsonObject.optString("id");
        this.type = jsonObject.optString("type");
        this.title = jsonObject.optString("title");
        this.short_description = jsonObject.optString("short_description");
        this.long_description = jsonObject.optString("long_description");
        this.consent_type = jsonObject.optString("consent_type");
        // A missing learn_more key shows the link, and a missing consent_button key leaves the
        // page without its own button.
        this.show_learnmore = jsonObject.optBoolean("learn_more", true);
        this.consent_button = jsonObject.optBoolean("consent_button", false);
        this.consent_button_text = jsonObject.optString("consent_button_text");
        this.action = jsonObject.optString("action");
        this.learnmore_text = jsonObject.optString("learnmore_text","");

    }

    /**
     * Inflates a fresh layout on each call and rebinds the view fields, so onClick acts on the
     * most recently built view.
     */
    public View getView() {
        View v = LayoutInflater.from(context).inflate(R.layout.item_consent, null);
        getViews(v);
        return v;
    }

    /**
     * Must run before any click, because onClick uses the layout and button fields filled in here.
     */
    public void getViews(View v) {

        TextView learnMoreLink = (TextView) v.findViewById(R.id.learn_more_link);
        // The link, the done control and the next button all route to this object's onClick, which
        // tells them apart by view id.
        learnMoreLink.setOnClickListener(this);
        TextView doneButton = (TextView) v.findViewById(R.id.consent_done);
        doneButton.setOnClickListener(this);

        consentNextButton = (Button) v.findViewById(R.id.consent_next);
        consentNextButton.setOnClickListener(this);

        layout_short_description = (ScrollView) v.findViewById(R.id.shortTextLayout);
        consent_title = (TextView) v.findViewById(R.id.consent_title);
        consent_title.setText(title);
        consent_body = (TextView) v.findViewById(R.id.consent_body);
        consent_body.setText(short_description);

        consent_title_long = (TextView) v.findViewById(R.id.consent_title_long);
        consent_title_long.setText(title);
        consent_body_long = (HtmlTextView) v.findViewById(R.id.consent_body_long);
        consent_body_long.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        // The long description is rendered as HTML, while the short one is set as plain text.
        consent_body_long.setHtml(long_description);
        layout_long_description = (LinearLayout) v.findViewById(R.id.layout_long_description);

        consent_image = (ImageView) v.findViewById(R.id.consent_image);
        setConsentImage(consent_image);

        if(!show_learnmore){
            learnMoreLink.setVisibility(View.GONE);
        }
        // An empty learnmore_text, including one from a missing key, keeps the link text from the
        // layout.
        if (!learnmore_text.isEmpty()){
            learnMoreLink.setText(learnmore_text);
        }
        if (consent_button){
            consentNextButton.setVisibility(View.VISIBLE);
            consentNextButton.setText(consent_button_text);
            // With its own button shown, the page hides the activity's shared button panel, so the
            // consent button becomes the way forward.
            JsonFormActivity.getButtonPanel().setVisibility(View.GONE);
        }
    }

    /**
     * Known consent types map to fixed drawables. An unknown or empty consent_type hides the
     * image.
     */
    private void setConsentImage(ImageView consent_image) {
        switch (consent_type) {
            case "consent_overview":
                consent_image.setImageDrawable(context.getResources().getDrawable(R.drawable.ph_overview));
                break;
            case "consent_data_gathering":
                consent_image.setImageDrawable(context.getResources().getDrawable(R.drawable.img_data_gathering));
                break;
            case "consent_privacy":
                consent_image.setImageDrawable(context.getResources().getDrawable(R.drawable.ph_privacy));
                break;
            case "consent_data_use":
                consent_image.setImageDrawable(context.getResources().getDrawable(R.drawable.ph_datause));
                break;
            case "consent_time_commitment":
                consent_image.setImageDrawable(context.getResources().getDrawable(R.drawable.ph_time));
                break;
            case "consent_surveys":
                consent_image.setImageDrawable(context.getResources().getDrawable(R.drawable.ph_surveys));
                break;
            case "consent_tasks":
                consent_image.setImageDrawable(context.getResources().getDrawable(R.drawable.img_study_tasks));
                break;
            case "consent_withdrawal":
                consent_image.setImageDrawable(context.getResources().getDrawable(R.drawable.ph_withdrawl));
                break;
            case "consent_custom":
                // Custom sections pick an icon by keyword in the lowercased title, tested in order
                // so the first match wins. "Costs and Benefits" matches benefit before cost and
                // gets the benefit icon. A title with none of the keywords gets ph_issues.
                if(this.title.toLowerCase().contains("benefit")){
                    consent_image.setImageDrawable(context.getResources().getDrawable(R.drawable.ph_benefit));
                }else if(this.title.toLowerCase().contains("alternative")){
                    consent_image.setImageDrawable(context.getResources().getDrawable(R.drawable.alternative_icon));
                }else if(this.title.toLowerCase().contains("cost") || this.title.toLowerCase().contains("payment")){
                    consent_image.setImageDrawable(context.getResources().getDrawable(R.drawable.cost_payment_icon));
                }else if(this.title.toLowerCase().contains("duration")){
                    consent_image.setImageDrawable(context.getResources().getDrawable(R.drawable.duration_icon));
                }else if(this.title.toLowerCase().contains("notification")){
                    consent_image.setImageDrawable(context.getResources().getDrawable(R.drawable.notification_icon));
                }else if(this.title.toLowerCase().contains("participation")){
                    consent_image.setImageDrawable(context.getResources().getDrawable(R.drawable.ph_volunteer));
                }else if(this.title.toLowerCase().contains("question")){
                    consent_image.setImageDrawable(context.getResources().getDrawable(R.drawable.ph_questions));
                }else if(this.title.toLowerCase().contains("risk")){
                    consent_image.setImageDrawable(context.getResources().getDrawable(R.drawable.ph_withdrawl));
                }else {
                    consent_image.setImageDrawable(context.getResources().getDrawable(R.drawable.ph_issues));
                }
                break;
            default:
                consent_image.setVisibility(View.GONE);

        }
    }

    /**
     * Handles the learn more, done and next buttons.
     *
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {

        // The cast assumes the context is a JsonFormActivity whose frame sits in a RelativeLayout.
        // The params are fetched on every click, including next.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ((JsonFormActivity) context).getActivityFrame().getLayoutParams();
        switch (v.getId()) {
            case R.id.learn_more_link:
                // Reading mode hides the short text, the toolbar and the button panel, and sets
                // the frame's bottom margin to 10 dp.
                layout_short_description.setVisibility(View.GONE);
                layout_long_description.setVisibility(View.VISIBLE);
                JsonFormActivity.getButtonPanel().setVisibility(View.GONE);
                JsonFormActivity.getToolbar().setVisibility(View.GONE);
                params.setMargins(0, 0, 0, FormUtils.dpToPixel(context, 10));
                break;
            case R.id.consent_done:
                // Done restores the short text, toolbar and the 60 dp bottom margin, and the button
                // panel unless this page has its own consent button.
                layout_short_description.setVisibility(View.VISIBLE);
                layout_long_description.setVisibility(View.GONE);
                JsonFormActivity.getButtonPanel().setVisibility(consent_button ? View.GONE : View.VISIBLE);
                JsonFormActivity.getToolbar().setVisibility(View.VISIBLE);
                params.setMargins(0, 0, 0, FormUtils.dpToPixel(context, 60));
                break;
            case R.id.consent_next:
                Log.d("ResearchDroid", ".......>>>>>>>>>>>>>>>>>>>>>");
                // finish sends an Intent whose status extra is RESULT_REPEAT_CONSENT, with 0 as
                // the third argument. next and save pass null and 1 and return at once. Any other
                // action does nothing.
                if(action.equals("finish")){
                    Intent result = new Intent();
                    result.putExtra("status","RESULT_REPEAT_CONSENT");//Added back state identifier
                    listener.onButtonClick(action, result, 0);
                }else if(action.equals("next")) {
                    listener.onButtonClick(action, null, 1);
                    return;
                }
                    else if (action.equals("save")) {
                        listener.onButtonClick(action,null, 1);
                        return;
                }
                break;
        }

    }
}
