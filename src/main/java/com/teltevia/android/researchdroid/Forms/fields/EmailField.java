/*
 * Sets up a text input field for email addresses, adding a regex check built from Android's email
 * pattern on top of the superclass checks, and only when the field is required.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;

import com.rengwuxian.materialedittext.validation.RegexpValidator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class EmailField extends InputField {

    /**
     * Its own copy of the required flag, read by email_validation.
     */
    boolean is_required;

    public EmailField(JSONObject mJSONObject, Context context, boolean is_required,
                      Integer currentPosition, boolean single) {
        super(context, mJSONObject, is_required, currentPosition, single);
        this.is_required = is_required;
    }

    @Override
    void run_validation() {
        super.run_validation();
        email_validation();
    }

    void email_validation() {
        // Optional fields get no format check, so a malformed address in an optional field is not
        // flagged here.
        if(is_required) {
            editText.addValidator(new RegexpValidator("Please enter a valid email address.", Patterns.EMAIL_ADDRESS.toString()));
        }
    }

    @Override
    public List<View> getView() {
        List<View> views = new ArrayList<>(2);
        // The label is added only when show_question is set; editText is always added.
        if(show_question)
            views.add(getLabel());
        views.add(editText);
        // Validation is set up each time the views are built.
        run_validation();
        return views;
    }

    @Override
    public int getType() {
        return  InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    }


}
