/*
 * Multi-line text question: everything comes from InputField except getType, which adds the
 * multi-line flag to plain text input.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.text.InputType;

import org.json.JSONObject;

public class TextArea extends InputField {


    public TextArea(JSONObject json, Context context, boolean required,Integer ordinal,boolean single) {
        super(context, json, required, ordinal,single);
    }

    @Override
    public int getType() {
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    }

}
