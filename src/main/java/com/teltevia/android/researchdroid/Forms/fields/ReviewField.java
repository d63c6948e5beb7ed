/*
 * Builds the review screen: an optional consent-type heading, then a heading and an HTML body for
 * each entry of an options array. That array comes from the form JSON or, when it is missing or
 * empty, from the bundled review_screen.json asset. Building the view also switches the activity's
 * static button panels, hiding the normal panel and showing the agree panel. getView should
 * therefore run only when the review screen is about to be shown.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevia.android.researchdroid.Forms.Activities.JsonFormActivity;
import com.teltevia.android.researchdroid.Forms.Utils.FormUtils;
import com.teltevia.android.researchdroid.Forms.interfaces.CommonListener;
import com.teltevia.android.researchdroid.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class ReviewField {
    Context context;
    /**
     * The options array; null when the JSON has none, and replaced by the asset's array after a
     * fallback.
     */
    JSONArray values;
    String consentType;

    CommonListener listener;

    public ReviewField(Context context, JSONObject jsonObject, CommonListener listener) {
        this.context = context;
        this.values = jsonObject.optJSONArray("options");
        // Defaults to "", so an absent consent_type hides the heading.
        this.consentType = jsonObject.optString("consent_type", "");
        this.listener = listener;
    }

    public View getView() {
        View view = LayoutInflater.from(context).inflate(R.layout.item_review, null);
        LinearLayout reviewLayout = (LinearLayout) view.findViewById(R.id.review_layout);
        TextView consentTypeView = (TextView) view.findViewById(R.id.consentTypeView);
        if (!consentType.isEmpty()) {
            consentTypeView.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Roboto-Regular.ttf"));
            consentTypeView.setText(consentType);
        } else {
            consentTypeView.setVisibility(View.GONE);
        }

        populateViews(reviewLayout);
        // The panels switch while the view is built, not when it is attached.
        JsonFormActivity.getButtonPanel().setVisibility(View.GONE);
        JsonFormActivity.getAgreeButtonPanel().setVisibility(View.VISIBLE);

        return view;
    }

    public void populateViews(LinearLayout layout) {
        // A missing or empty options array falls back to the bundled asset. The fallback replaces
        // values, so later calls reuse the asset's entries.
        if (values != null && values.length() > 0) {
            JSONObject jsonObject;
            String title, description;
            for (int i = 0; i < values.length(); i++) {
                jsonObject = values.optJSONObject(i);
                // Both fields are read with optString, so a missing title or description shows as
                // an empty string.
                title = jsonObject.optString("title");
                description = jsonObject.optString("description");
                layout.addView(headerview(title));
                layout.addView(bodyview(description));
            }
        } else {
            // Fall back to the bundled review screen
            String reviewJson = FormUtils.loadJSONFromAsset(context, "review_screen.json");
            JSONObject jsonObject;
            String title, description;

            try {
                // If the asset text is not valid JSON, the exception is printed and no entries are
                // added.
                JSONObject jsonObj = new JSONObject(reviewJson);
                values = jsonObj.optJSONArray("options");
                for (int i = 0; i < values.length(); i++) {
                    jsonObject = values.optJSONObject(i);
                    title = jsonObject.optString("title");
                    description = jsonObject.optString("description");
                    layout.addView(headerview(title));
                    layout.addView(bodyview(description));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private TextView headerview(String text) {
        // Built on the application context; the style below sets the text appearance, and the
        // asset font then replaces its typeface because it is applied afterwards.
        TextView headerView = new TextView(context.getApplicationContext());
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Regular.ttf");
        headerView.setText(text);
        headerView.setPadding(0, 10, 0, 0);

        // setTextAppearance(int) exists only from API 23, so older versions use the form that
        // takes a Context.
        if (Build.VERSION.SDK_INT < 23) {
            headerView.setTextAppearance(context.getApplicationContext(), R.style.SubHeader);
        } else {
            headerView.setTextAppearance(R.style.SubHeader);
        }
        headerView.setTypeface(tf);
        return headerView;
    }

    private HtmlTextView bodyview(String text) {
        HtmlTextView bodyview = new HtmlTextView(context.getApplicationContext());
        Typeface tf = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_family));
        // The description is rendered as HTML, so markup in the JSON, such as bold tags or links,
        // shows formatted.
        bodyview.setHtml(text);
        bodyview.setPadding(0, 0, 0, 35);
        bodyview.setLineSpacing(10, 1);

        if (Build.VERSION.SDK_INT < 23) {
            bodyview.setTextAppearance(context.getApplicationContext(), R.style.Body);
        } else {
            bodyview.setTextAppearance(R.style.Body);
        }

        bodyview.setTypeface(tf);
        return bodyview;
    }
}
