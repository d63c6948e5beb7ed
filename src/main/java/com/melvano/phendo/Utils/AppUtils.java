package com.melvano.phendo.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.melvano.phendo.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

/**
 * Static helpers shared by the app's screens.
 */
public class AppUtils {

    /**
     * Reads a whole asset as UTF-8 text.
     *
     * @return the text, or null when the asset cannot be read
     */
    public static String loadJSONFromAsset(Context context, String assetFileName) {
        try {
            InputStream is = context.getAssets().open(assetFileName);
            byte[] buffer = new byte[is.available()];
            int read = 0;
            while (read < buffer.length) {
                int n = is.read(buffer, read, buffer.length - read);
                if (n < 0)
                    break;
                read += n;
            }
            is.close();
            return new String(buffer, 0, read, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Makes the font asset at fontAssetPath the default of the views that Calligraphy inflates.
     */
    public static void setDefaultFont(String fontAssetPath) {
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(fontAssetPath)
                .setFontAttrId(R.attr.fontPath)
                .build());
    }

    /**
     * Turns a form date ("MM-dd-yyyy", e.g. "3-7-2018") into the server's "yyyy-MM-dd".
     *
     * @return the server date, or null when the text is not a date
     */
    public static String getDateValue(String date) {
        try {
            Date parsed = new SimpleDateFormat("MM-dd-yyyy").parse(date);
            return new SimpleDateFormat("yyyy-MM-dd").format(parsed);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A new observation, to which the caller adds question_survey, a value and children.
     */
    public static JSONObject getQuestionJson() {
        return new JSONObject(getQuestionMap());
    }

    /**
     * The same new observation as a map.
     */
    public static Map<String, Object> getQuestionMap() {
        Map<String, Object> question = new LinkedHashMap<>();
        question.put("children", new ArrayList<Object>());
        return question;
    }

    /**
     * Formats date in the given zone as "yyyy-MM-dd'T'HH:mm:ssZ", e.g. "2018-05-01T14:03:00+0000"
     * for UTC.
     */
    public static String convertTimezone(Date date, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    /**
     * Pixels of the screen for the given density-independent size.
     */
    public static int dpToPixel(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The ids of surveyIds, in their array order, whose text is in trackedIds. A null set holds
     * none.
     */
    public static ArrayList<Integer> compareCollections(int[] surveyIds, Set<String> trackedIds) {
        ArrayList<Integer> common = new ArrayList<>();
        if (trackedIds == null)
            return common;
        for (int id : surveyIds) {
            if (trackedIds.contains(String.valueOf(id)))
                common.add(id);
        }
        return common;
    }

    /**
     * Loads a form asset and writes the last known answers into it: each question whose numeric
     * id is a key of valueMap gets that value. questionId names the form in the log.
     *
     * @return the form JSON for JsonFormActivity's "survey_json", or null without the asset
     */
    public static String createJsonObject(Context context, int questionId, HashMap<Integer, String> valueMap, String assetFileName) {
        Log.i("Phendo", "Form for question " + questionId + ": " + assetFileName);
        return createCustomTypeJsonObject(context, new ArrayList<Integer>(), valueMap, new HashMap<Integer, List<String>>(), assetFileName);
    }

    /**
     * As createJsonObject, and the questions with the given ids also get the participant's own
     * option list from optionsByQuestionId.
     */
    public static String createCustomTypeJsonObject(Context context, List<Integer> questionIds, HashMap<Integer, String> valueMap, HashMap<Integer, List<String>> optionsByQuestionId, String assetFileName) {
        String json = loadJSONFromAsset(context, assetFileName);
        if (json == null)
            return null;
        try {
            JSONObject form = new JSONObject(json);
            fillQuestions(form.getJSONArray("questions"), questionIds, valueMap, optionsByQuestionId);
            return form.toString();
        } catch (JSONException e) {
            Log.e("Phendo", "Form " + assetFileName + " not filled", e);
            return json;
        }
    }

    private static void fillQuestions(JSONArray questions, List<Integer> questionIds, HashMap<Integer, String> valueMap, HashMap<Integer, List<String>> optionsByQuestionId) throws JSONException {
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.getJSONObject(i);
            // A "single" step holds the questions of one page.
            JSONArray inner = question.optJSONArray("questions");
            if (inner != null)
                fillQuestions(inner, questionIds, valueMap, optionsByQuestionId);
            int id = question.optInt("id", -1);
            if (questionIds.contains(id)) {
                JSONArray options = new JSONArray();
                List<String> items = optionsByQuestionId.get(id);
                if (items != null) {
                    for (String item : items) {
                        JSONObject option = new JSONObject();
                        option.put("display_name", item);
                        option.put("value", item);
                        options.put(option);
                    }
                }
                question.put("options", options);
            }
            if (valueMap != null && valueMap.get(id) != null)
                question.put("value", valueMap.get(id));
        }
    }
}
