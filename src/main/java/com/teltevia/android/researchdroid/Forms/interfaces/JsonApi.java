package com.teltevia.android.researchdroid.Forms.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Access to the survey JSON of a running form: its steps, their count and the values written
 * into them. Step names are step indexes as text, for example "2".
 */
public interface JsonApi {

    JSONObject getStep(String stepName);

    void writeValue(String stepName, String key, String value) throws JSONException;

    void writeValue(String stepName, String key, String parentKey, String value, String writeAsKeyValue) throws JSONException;

    void writeValue(String stepName, String key, String value, boolean nested) throws JSONException;

    String currentJsonState();

    /**
     * The number of steps, as text.
     */
    String getCount();
}
