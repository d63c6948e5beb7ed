/*
 * Lists the survey questions of type "day" in two RecyclerViews, one for questions the user has
 * chosen to track and one for the rest. Questions are read from the bundled questions.json asset,
 * and the chosen ids are kept as strings in a set in SharedPrefMemory. The adapters call back
 * through AdapterInterface when a question is tapped; that toggles its id in the stored set,
 * commits it, re-splits the questions and gives both lists new adapters. The split is therefore
 * rebuilt from shared preferences each time and not kept only in memory.
 */
package com.melvano.phendo.DashboardPackage;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvano.phendo.Interfaces.AdapterInterface;
import com.melvano.phendo.ModelsAndAdapters.QuestionItem;
import com.melvano.phendo.ModelsAndAdapters.TrackedQuestionsAdapter;
import com.melvano.phendo.R;
import com.melvano.phendo.Utils.AppUtils;
import com.melvano.phendo.Utils.SharedPrefMemory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DayQuestionsFragment extends Fragment implements AdapterInterface {

    RecyclerView trackedQuestionsList;
    RecyclerView nonTrackedQuestionsList;
    List<QuestionItem> days_tracked;
    List<QuestionItem> days_not_tracked;
    View rootView;

    /**
     * Ids of tracked questions as strings, such as "7", matching the set stored in shared
     * preferences.
     */
    Set<String> quesAddedToTrkSet;
    /**
     * Every question parsed from the asset, of all types; only "day" questions reach the two
     * lists.
     */
    List<QuestionItem> mQuestionItemList;
    SharedPrefMemory mSharedPrefMemory;

    /**
     * The lists start empty so updateTrackedList can run even if reading the JSON fails.
     */
    public DayQuestionsFragment() {
        mQuestionItemList = new ArrayList<>();
        days_tracked = new ArrayList<>();
        days_not_tracked = new ArrayList<>();
    }

    public void readJson() throws JSONException {
        String surveyJson;
        surveyJson = AppUtils.loadJSONFromAsset(getActivity(), "questions.json");
        JSONArray jArray = null;

        JSONObject jObject = new JSONObject(surveyJson);
        jArray = jObject.getJSONArray("questions");
        // A view built again reads the questions anew rather than adding them a second time.
        mQuestionItemList = new ArrayList<>();
        // Starts at index 1, so the entry at index 0 of the "questions" array does not become a
        // QuestionItem. optInt and optString give 0 and "" for missing keys.
        for (int i = 1; i < jArray.length(); i++) {
            int qid = jArray.getJSONObject(i).optInt("id");
            String label = jArray.getJSONObject(i).optString("label");
            String type = jArray.getJSONObject(i).optString("type");
            // Each item starts with its last flag false; which list it joins depends only on the
            // stored set.
            QuestionItem questionItem = new QuestionItem(qid, label, type, false);
            mQuestionItemList.add(questionItem);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_day_questions, container, false);
        quesAddedToTrkSet = new HashSet<>();
        // Uses the application context, so the preferences object does not hold on to the
        // activity.
        mSharedPrefMemory = new SharedPrefMemory(getActivity().getApplication(), Context.MODE_MULTI_PROCESS, true);
        trackedQuestionsList = (RecyclerView) rootView.findViewById(R.id.trackedQuestionsList);
        trackedQuestionsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        nonTrackedQuestionsList = (RecyclerView) rootView.findViewById(R.id.nonTrackedQuestionsList);
        nonTrackedQuestionsList.setLayoutManager(new LinearLayoutManager(getActivity()));

        try {
            readJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateTrackedList();
        setTrackedQuestionsList();
        return rootView;
    }

    public void setTrackedQuestionsList(){
        // Both lists use the same adapter class and this fragment as callback, so a tap in either
        // list goes to quesAddedTrackedList.
        TrackedQuestionsAdapter trackedAdapter = new TrackedQuestionsAdapter(getActivity(), days_tracked,DayQuestionsFragment.this);
        trackedQuestionsList.setAdapter(trackedAdapter);

        TrackedQuestionsAdapter nonTrackedAdapter = new TrackedQuestionsAdapter(getActivity(), days_not_tracked,DayQuestionsFragment.this);
        nonTrackedQuestionsList.setAdapter(nonTrackedAdapter);
    }

    // Toggles the question between the tracked and not tracked lists
    @Override
    public void quesAddedTrackedList(int quesId) {
        String quesIdStr = String.valueOf(quesId);
        // Re-read from shared preferences on each tap so the toggle acts on the stored state and
        // not a stale copy.
        quesAddedToTrkSet = mSharedPrefMemory.getQuesAddedToTrkSet();
        if (quesAddedToTrkSet != null) {
            if (quesAddedToTrkSet.contains(quesIdStr)) {
                quesAddedToTrkSet.remove(quesIdStr);
            } else {
                quesAddedToTrkSet.add(quesIdStr);
            }
        } else {
            // No stored set yet means nothing is tracked, so the first tapped id starts a new set.
            quesAddedToTrkSet = new HashSet<String>();
            quesAddedToTrkSet.add(quesIdStr);
        }
        mSharedPrefMemory.setQuesAddedToTrkSet(quesAddedToTrkSet);
        mSharedPrefMemory.commit();
        updateTrackedList();
        // Re-splitting and installing new adapters moves the tapped question to the other list on
        // screen.
        setTrackedQuestionsList();
    }

    public void updateTrackedList(){
        quesAddedToTrkSet =  mSharedPrefMemory.getQuesAddedToTrkSet();
        // New lists each time, so questions from an earlier split are not repeated.
        days_tracked = new ArrayList<>();
        days_not_tracked = new ArrayList<>();

        for (int i = 0; i < mQuestionItemList.size(); i++) {
            QuestionItem questionItem = mQuestionItemList.get(i);
            String quesIdStr = String.valueOf(questionItem.getQuestionId());

            // Questions of any other type are left out of both lists.
            if (questionItem.getQuestionType().equals("day")) {
                if (quesAddedToTrkSet != null) {
                    // For example, with the stored set {"3"}, a "day" question with id 3 goes to
                    // days_tracked and one with id 5 goes to days_not_tracked.
                    if (quesAddedToTrkSet.contains(quesIdStr)) {
                        days_tracked.add(questionItem);
                    } else {
                        days_not_tracked.add(questionItem);
                    }
                } else {
                    // With no stored set, every "day" question counts as not tracked.
                    days_not_tracked.add(questionItem);
                }
            }
        }
    }

}
