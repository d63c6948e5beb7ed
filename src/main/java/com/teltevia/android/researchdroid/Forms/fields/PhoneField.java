/*
 * Phone-number input: the parent input field with the phone keyboard class, reporting its data
 * type as "int".
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.text.InputType;

import org.json.JSONObject;

public class PhoneField extends InputField {

    public PhoneField(JSONObject jsonObject, Context context,boolean isRequired,Integer currentPosition,boolean single) {
        super( context,  jsonObject,isRequired,currentPosition,single);
    }

    @Override
    public int getType() {
        return InputType.TYPE_CLASS_PHONE;
    }

    @Override
    public String setDataType() {
        return "int";
    }
}
