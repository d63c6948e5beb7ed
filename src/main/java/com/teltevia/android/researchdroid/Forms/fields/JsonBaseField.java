/*
 * Copies one question JSON object into the inherited BaseField fields as soon as it is
 * constructed. Every read uses opt methods, so a missing key gives "" or false instead of
 * throwing.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import org.json.JSONObject;

public class JsonBaseField extends BaseField {
    JSONObject JsonObject;

    public JsonBaseField(JSONObject jsonObject){

        this.JsonObject = jsonObject;
        initialize();
    }

    /**
     * Only sub_title names its default explicitly; the other missing strings also become "", and
     * missing flags become false.
     */
    public void initialize(){
        this.show_question = JsonObject.optBoolean("show_question");
        this.name = JsonObject.optString("id");
        this.label = JsonObject.optString("title");
        this.displayType = JsonObject.optString("display_type");
        this.sub_title = JsonObject.optString("sub_title", "");
        this.text_option_hint = JsonObject.optString("text_option_hint");
        this.value = JsonObject.optString("value");
        this.is_required = JsonObject.optBoolean("is_required");
    }
}
