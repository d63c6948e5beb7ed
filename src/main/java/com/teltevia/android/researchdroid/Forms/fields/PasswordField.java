package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.text.InputType;

import org.json.JSONObject;

/**
 * Text input masked with the password variation. is_required is set from status after the parent
 * constructor.
 */
public class PasswordField extends InputField {

    public PasswordField(JSONObject jsonObject, Context context,boolean status,Integer wordlength,boolean edittext_type) {
        super( context,  jsonObject,status,wordlength,edittext_type);
        this.is_required = status;

    }

    @Override
    public int getType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    }
}
