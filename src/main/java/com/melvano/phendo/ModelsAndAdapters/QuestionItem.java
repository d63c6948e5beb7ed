/*
 * Describes one question with an id, a label, a type and a tracked flag. It also parses a JSON
 * document into a list of "day" questions. getTrackedQuestions replaces its own list on each call,
 * reads the "questions" array and sets each question's tracked flag from the map by id.
 */
package com.melvano.phendo.ModelsAndAdapters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionItem {
    /**
     * Rebuilt on each getTrackedQuestions call, which returns this same list object.
     */
    List<QuestionItem> mQuestionItemList = new ArrayList<>();
    String questionLabel;
    int questionId;
    public QuestionItem() {
    }
    public QuestionItem(int questionId, String question,String type, Boolean isTracked) {
        this.questionLabel = question;
        this.questionId = questionId;
        this.questionType = type;
        this.isTracked = isTracked;
    }
    Boolean isTracked;

    String questionType;
    public String getQuestionType() {
        return questionType;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }
    public String getQuestionLabel() {
        return questionLabel;
    }

    public void setQuestionLabel(String questionLabel) {
        this.questionLabel = questionLabel;
    }

    public int getQuestionId() {
        return questionId;
    }

    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }
    public Boolean isTracked() {
        return isTracked;
    }

    public void setTracked(Boolean tracked) {
        isTracked = tracked;
    }
    /**
     * Expects an object with a "questions" array; bad JSON or a missing array throws
     * JSONException. A missing id becomes 0 and a missing label or type becomes an empty string,
     * so an entry without a type is dropped. An id absent from the map gives a null tracked flag.
     * For example, {"questions":[{"id":3,"label":"Pain","type":"day"}]} with the map {3:true}
     * returns one item that is tracked.
     */
    public List<QuestionItem> getTrackedQuestions(String json, HashMap<Integer,Boolean> trackedQuestions)throws JSONException {
        mQuestionItemList = new ArrayList<>();

        JSONObject inputObject = new JSONObject(json);
        JSONArray mQuestionList = inputObject.getJSONArray("questions");

        for (int j = 0; j < mQuestionList.length(); j++) {
            int questId = mQuestionList.getJSONObject(j).optInt("id");
            String questionLabel = mQuestionList.getJSONObject(j).optString("label");
            String questionType = mQuestionList.getJSONObject(j).optString("type");

            Boolean value = trackedQuestions.get(questId);


            QuestionItem questionItem = new QuestionItem(questId, questionLabel, questionType, value);

            // Only questions whose type is exactly "day" are kept; all others are built and then
            // discarded.
            if (questionItem.getQuestionType().equals("day")) {
                mQuestionItemList.add(questionItem);
            }
        }

        return mQuestionItemList;
    }

}
