/*
 * Holds a choice-style question: initialize parses the options array into BaseOption objects and
 * collects the values marked as expected. The chosen value, held in the inherited value field,
 * drives three things: nextStep picks the next question index from skip rules, isValid checks it
 * against the required flag and expected values, and save writes it through the hosting activity.
 * The context must be a JsonFormActivity, because nextStep and save cast it.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.teltevia.android.researchdroid.Forms.Activities.JsonFormActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleValuesField extends BaseView {
    Boolean canSkip;
    boolean single;
    ArrayList<String> expectedValues;
    ArrayList<BaseOption> options;
    JSONArray text_options;
    int currentPosition;
    JSONArray skipOption;

    public ArrayList<BaseOption> getOptions() {
        return options;
    }

    public MultipleValuesField(JSONObject jsonObject, Context context, int position, boolean single) {
        super(jsonObject, context);
        this.currentPosition = position;
        this.single = single;

    }

    @Override
    public void initialize() {
        super.initialize();
        // The options array must be present: parseOptions calls length() on it, and a
        // NullPointerException from a missing array is not caught by the JSONException catch
        // below.
        JSONArray optionsJson = this.JsonObject.optJSONArray("options");
        canSkip = this.JsonObject.optBoolean("can_skip", false);
        skipOption = this.JsonObject.optJSONArray("skip_options");
        text_options = this.JsonObject.optJSONArray("text_options");

        options = new ArrayList<BaseOption>();
        expectedValues = new ArrayList<String>();
        try {
            parseOptions(optionsJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void parseOptions(JSONArray optionsJson) throws JSONException {
        for (int i = 0; i < optionsJson.length(); i++) {
            JSONObject optionObject = optionsJson.getJSONObject(i);
            String displayName = optionObject.optString("display_name");
            Boolean isExpectedValue = optionObject.optBoolean("is_expected_value", false);
            String value = optionObject.optString("value");
            Boolean isChecked = optionObject.optBoolean("is_checked");
            String identifier = optionObject.optString("identifier","");
            if (isExpectedValue) {
                expectedValues.add(value);
            }
            BaseOption baseOption = new BaseOption(displayName, isExpectedValue, value);
            baseOption.setChecked(isChecked);
            baseOption.setIdentifier(identifier);
            options.add(baseOption);
        }
    }

    /**
     * The default is the next position, e.g. 3 gives 4. With can_skip, rules are scanned in order.
     * The first rule whose skip_values contain the value returns the index of its
     * skip_to_question_id; otherwise each rule with a normal_step_question_id replaces next, so
     * the last such rule wins. For value "yes" and the rule {skip_values:["no"],
     * normal_step_question_id:"q5"}, the result is q5's index.
     */
    public Integer nextStep() {
        Integer next = currentPosition + 1;
        if (canSkip) {
            HashMap<String, Integer> idIndexMap = ((JsonFormActivity) context).getIdIndexMap();
            Log.i("aamir", "nextStep" + idIndexMap);

            for (int j = 0; j < skipOption.length(); j++) {
                JSONObject jsonObject = skipOption.optJSONObject(j);
                Boolean skipValue = checkValuePresent(jsonObject);
                if (skipValue) {
                    // The id is looked up in the activity's id-to-index map; an id missing from
                    // the map returns null.
                    return idIndexMap.get(jsonObject.optString("skip_to_question_id"));
                }
                String step_id = jsonObject.optString("normal_step_question_id", "");
                if (!step_id.isEmpty()) {
                    next = idIndexMap.get(step_id);
                }
            }
            return next;
        } else {
            return next;
        }
    }

    private Boolean checkValuePresent(JSONObject obj) {
        Boolean toSkip = false;
        JSONArray skipValues = obj.optJSONArray("skip_values");
        // Elements are compared by their string form, so a numeric skip value 2 matches the value
        // "2"; every rule needs a skip_values array.
        for (int k = 0; k < skipValues.length(); k++) {
            try {
                if (skipValues.get(k).toString().equals(value)) {
                    toSkip = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return toSkip;
    }

    public void save() {
        Log.i("dwjd", "save 00000" + value);

        // Each store is written on its own: a JSONException from writeValue is printed and the
        // other two writes still happen. The position is passed as a string, e.g. "4".
        try {
            ((JsonFormActivity) context).writeValue(String.valueOf(currentPosition), name, value, this.single);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((JsonFormActivity) context).writeSaveddata("", name, value);
        ((JsonFormActivity) context).saveDataAsJson(name, value, "String");
    }

    public Boolean isValid() {
        Boolean isValid = true;
        Log.i("dwjd", "isValid 00000" + expectedValues);
        Log.i("dwjd", "isValid 00000" + value);
        Log.i("dwjd", "isValid 00000" + "EXPECTED_VALUE_NOT_MATCHED");
        // The error view reflects only the required check: an empty or null value on a required
        // field shows it, and any other case hides it.
        Boolean required_success = (is_required && (value == null || value.isEmpty())) ? false : true;
        if (!required_success) {
            errorView.setError(error);
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorView.setVisibility(View.GONE);
        }
        // Expected values decide first: with expected ["yes"] and value "no" the result is false
        // and error becomes EXPECTED_VALUE_NOT_MATCHED; with no expected values only the required
        // check counts.
        if (expectedValues.size() > 0 && !expectedValues.contains(value)) {
            error = "EXPECTED_VALUE_NOT_MATCHED";
            isValid = false;
        } else {
            isValid = (is_required && (value == null || value.isEmpty())) ? false : true;
        }
        return isValid;
    }
}
