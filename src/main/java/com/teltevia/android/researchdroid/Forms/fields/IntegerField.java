/*
 * Integer-typed variant of InputField: it reads the live edit text as its value, reports type 2
 * and data type "int". Because setDataType is overridden, the data_type tag set during the parent
 * constructor and the type passed to saveDataAsJson are both "int".
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;

import org.json.JSONObject;

public class IntegerField extends InputField {

    public IntegerField(JSONObject jsonObject, Context context, boolean isRequired, Integer currentPosition, boolean single) {
        super(context, jsonObject, isRequired, currentPosition, single);
    }
    /**
     * Reads the current text, so skip matching in nextStep uses what the user typed rather than
     * the saved value.
     */
    public String getValue(){

        return editText.getText().toString();
    }
    public int getType(){

        return  2;
    }
    public String setDataType(){
        return  "int";
    }
}
