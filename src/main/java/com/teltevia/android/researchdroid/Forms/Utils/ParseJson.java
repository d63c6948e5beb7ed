package com.teltevia.android.researchdroid.Forms.Utils;

import org.json.JSONObject;

/**
 * Reads common keys of a field's JSON.
 */
public class ParseJson {

    private ParseJson() {

    }

    /**
     * The field's "is_required" flag; false when absent.
     */
    public static boolean isRequiredInput(JSONObject json) {
        return json.optBoolean("is_required", false);
    }
}
