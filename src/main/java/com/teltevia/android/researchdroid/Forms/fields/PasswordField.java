package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.text.InputType;

import org.json.JSONObject;

/**
 * Text input masked with the password variation. is_required is set from isRequired after the parent
 * constructor.
 */
public class PasswordField extends InputField {

    public PasswordField(JSONObject jsonObject, Context context,boolean isRequired,Integer currentPosition,boolean single) {
        super( context,  jsonObject,isRequired,currentPosition,single);
        this.is_required = isRequired;

    }

    @Override
    public int getType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    }
}
