/*
 * Builds the common header views for a form question from its JSON settings: an optional label, an
 * optional subtitle and a hidden red error message. The constructor passes the JSON to
 * JsonBaseField, keeps the context and fills the views list right away. Subclasses that append
 * their own widgets to views therefore find the header views already at its front. Error_index
 * ends up equal to the error view's position in that list.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevia.android.researchdroid.Forms.Utils.FormUtils;
import com.teltevia.android.researchdroid.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BaseView extends JsonBaseField {

    /**
     * Default text for the error view. initializeBase reads it once, so changing it later does not
     * update a view that is already built.
     */
    String error = "This Field Is Required";
    TextView errorView;
    /**
     * Counts the header views added before the error view, so it is 0, 1 or 2. With both the label
     * and the subtitle shown it is 2, which matches the error view's index in views.
     */
    int Error_index = 0;
    Context context;
    List<View> views;

    public BaseView(JSONObject jsonObject, Context context) {
        super(jsonObject);
        this.context = context;
        initializeBase();
    }

    public String getError() {
        return error;
    }



    /**
     * Each call replaces views with a new list but keeps adding to Error_index, so the index
     * matches the error view's position only after a single call.
     */
    public void initializeBase() {

        views = new ArrayList<>();

        if (show_question) {
            views.add(getLabel(label));
            Error_index += 1;
        }
        // A non-empty subtitle adds a second header view between the label and the error view.
        if (!(sub_title.isEmpty() || sub_title == null)) {
            views.add(getSubLabel(sub_title));
            Error_index += 1;
        }

        errorView = addErrorMessage(context, 13, error, "error", "text", FormUtils.getLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0), "font/Roboto-LightItalic.ttf");
        // The error view starts hidden and can be found by the error_field id that addErrorMessage
        // gives it.
        errorView.setVisibility(View.GONE);
        views.add(errorView);


    }
    /**
     * Header text is 24 sp with 10 px of extra line spacing and the default_bottom_margin
     * dimension below it. getSubLabel styles the subtitle the same way.
     */
    public View getLabel(String label){
        LinearLayout.LayoutParams params = FormUtils.getLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, (int)context.getResources().getDimension(R.dimen.default_bottom_margin));
        com.rey.material.widget.TextView question_title = new com.rey.material.widget.TextView(context);
        question_title.setText(label);
        question_title.setTextColor(context.getResources().getColor(R.color.textview_textcolor));
        question_title.setTextSize(gettextsize());
        question_title.setLayoutParams(params);
        question_title.setLineSpacing(10,1);
        String font = getweight(true);
        question_title.setTypeface(Typeface.createFromAsset(context.getAssets(), font));
        return question_title;
    }
    public View getSubLabel(String label){
        LinearLayout.LayoutParams params = FormUtils.getLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, (int)context.getResources().getDimension(R.dimen.default_bottom_margin));
        com.rey.material.widget.TextView question_title = new com.rey.material.widget.TextView(context);
        question_title.setText(label);
        question_title.setTextColor(context.getResources().getColor(R.color.textview_textcolor));
        question_title.setTextSize(gettextsize());
        question_title.setLayoutParams(params);
        question_title.setLineSpacing(10,1);
        String font = getweight(true);
        question_title.setTypeface(Typeface.createFromAsset(context.getAssets(), font));
        return question_title;
    }
    static int gettextsize(){
        return 24;
    }

    /**
     * Returns the font asset path from the font_question string whatever b is, so labels and
     * subtitles share one font.
     */
    public String getweight(boolean b) {
        return context.getResources().getString(R.string.font_question);
    }

    /**
     * Uses the inherited no-argument getLabel, not getLabel(String), and falls back to getName
     * when it returns null.
     */
    public String gethint() {
        String hint = getLabel();
        if (hint == null) {
            hint = getName();
        }
        return hint;
    }
    public  TextView addErrorMessage(Context context, int size, String errormessage, String key, String type,
                                         LinearLayout.LayoutParams params, String font) {
            TextView text_view_form = new TextView(context);
            text_view_form.setText(errormessage);
            text_view_form.setTextColor(Color.RED);
            text_view_form.setTag(R.id.key, key);
            text_view_form.setTag(R.id.type, type);
            // Every error view gets this same id, so a lookup by error_field returns the first one
            // in a view tree.
            text_view_form.setId(R.id.error_field);
            text_view_form.setTextSize(size);
            text_view_form.setLayoutParams(params);
            text_view_form.setTypeface(Typeface.createFromAsset(context.getAssets(), font));
        return text_view_form;
    }

}
