/*
 * Splits the moment-type questions from the questions asset into tracked and untracked lists, each
 * shown in its own RecyclerView. Which questions count as tracked is a set of question ids kept as
 * strings in SharedPrefMemory; on the first visit it is seeded with the MOMENT_SURVEYS ids, and a
 * flag stops it from being seeded again. readJson fills mQuestionItemList, updateTrackedList
 * splits it by the stored set, and setTrackedQuestionsList binds fresh adapters. Tapping a row
 * reaches quesAddedTrackedList through AdapterInterface, which flips that id in the stored set and
 * runs the split and binding again.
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
import com.melvano.phendo.Utils.ConstantFields;
import com.melvano.phendo.Utils.SharedPrefMemory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MomentQuestionsFragment extends Fragment implements AdapterInterface {

    /**
     * All questions read from the asset; the two lists below are built from it and rebuilt on
     * every change.
     */
    List<QuestionItem> mQuestionItemList = new ArrayList<>();
    List<QuestionItem> moments_tracked;
    List<QuestionItem> moments_not_tracked;
    /**
     * Holds the id set last read from preferences; ids are strings, so question 7 is stored as
     * "7".
     */
    Set<String> quesAddedToTrkSet;
    RecyclerView trackedMomentsList, nonTrackedMomentsList;
    SharedPrefMemory mSharedPrefMemory;
    View v;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_moment_questions, container, false);

        quesAddedToTrkSet = new HashSet<>();

        mSharedPrefMemory = new SharedPrefMemory(getActivity().getApplication(),Context.MODE_MULTI_PROCESS,true);
        boolean momentFragmentCall = mSharedPrefMemory.getIsMomentFragmentCalled();
        // Runs once: after the flag is saved, later visits keep whatever the user has untracked
        // since, instead of adding the defaults back.
        if(!momentFragmentCall){
            int[] momentQuesIds = ConstantFields.MOMENT_SURVEYS;
            // This local set shadows the field; the defaults are merged into the stored ids and
            // written back, so ids that were already tracked stay tracked.
            Set<String> quesAddedToTrkSet = mSharedPrefMemory.getQuesAddedToTrkSet();
            for(int quesId: momentQuesIds) {
                String quesIdStr = String.valueOf(quesId);
                if(!quesAddedToTrkSet.contains(quesIdStr)) {
                    quesAddedToTrkSet.add(quesIdStr);
                }
            }
            mSharedPrefMemory.setQuesAddedToTrkSet(quesAddedToTrkSet);
            mSharedPrefMemory.setIsMomentFragmentCalled(true);
            mSharedPrefMemory.commit();
        }

        trackedMomentsList = (RecyclerView)v.findViewById(R.id.trackedMomentsList);
        trackedMomentsList.setLayoutManager(new LinearLayoutManager(getActivity()));

        nonTrackedMomentsList = (RecyclerView)v.findViewById(R.id.nonTrackedMomentsList);
        nonTrackedMomentsList.setLayoutManager(new LinearLayoutManager(getActivity()));

        try {
            // readJson runs before updateTrackedList because the split walks mQuestionItemList.
            readJson();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        updateTrackedList();
        setTrackedQuestionsList();

        return v;
    }

    public void readJson() throws JSONException {

        String json = AppUtils.loadJSONFromAsset(getActivity(), "questions.json");
        JSONObject jsonobj = new JSONObject(json);
        JSONArray array = jsonobj.getJSONArray("questions");
        // A view built again reads the questions anew rather than adding them a second time.
        mQuestionItemList = new ArrayList<>();
        for (int n = 0; n < array.length(); n++) {
            // optInt and optString fall back to 0 and an empty string for a missing key, and every
            // item starts untracked; the stored set decides tracking later.
            int question_id = array.getJSONObject(n).optInt("id");
            String question_label = array.getJSONObject(n).optString("label");
            String question_type = array.getJSONObject(n).optString("type");
            Boolean isTracked = false;
            QuestionItem item = new QuestionItem(question_id,question_label,question_type,isTracked);
            mQuestionItemList.add(item);
        }

        // Leave the question at index 11 out of the list of moments
        mQuestionItemList.remove(11);
    }

    public void setTrackedQuestionsList(){
        // New adapters are made on each call, with this fragment as the callback so taps come back
        // to quesAddedTrackedList.
        TrackedQuestionsAdapter trackedQuestionsAdapter = new TrackedQuestionsAdapter(getActivity(),moments_tracked,this);
        trackedMomentsList.setAdapter(trackedQuestionsAdapter);
        TrackedQuestionsAdapter nonTrackedQuestionsAdapter = new TrackedQuestionsAdapter(getActivity(),moments_not_tracked,this);
        nonTrackedMomentsList.setAdapter(nonTrackedQuestionsAdapter);
    }

    @Override
    public void quesAddedTrackedList(int quesItemId) {
        String questionItemId = String.valueOf(quesItemId);
        // Rereads the stored set so the toggle works on what preferences hold now, not on a copy
        // from an earlier call.
        quesAddedToTrkSet = mSharedPrefMemory.getQuesAddedToTrkSet();

        // A tap toggles membership: a tracked id is removed and an untracked one is added. Without
        // a stored set, a new set holding just this id is made.
        if(quesAddedToTrkSet != null) {
            if (quesAddedToTrkSet.contains(questionItemId)) {
                // If already present then remove it from the set
                quesAddedToTrkSet.remove(questionItemId);
            } else {
                // If not present in set the add one
                quesAddedToTrkSet.add(questionItemId);
            }
        } else {
            quesAddedToTrkSet = new HashSet<>();
            quesAddedToTrkSet.add(questionItemId);
        }
        // The set is saved and committed before the lists are rebuilt, since updateTrackedList
        // reads it back from preferences.
        mSharedPrefMemory.setQuesAddedToTrkSet(quesAddedToTrkSet);
        mSharedPrefMemory.commit();
        updateTrackedList();
        setTrackedQuestionsList();
    }

    public void updateTrackedList() {
        quesAddedToTrkSet = mSharedPrefMemory.getQuesAddedToTrkSet();
        moments_tracked = new ArrayList<>();
        moments_not_tracked = new ArrayList<>();
        for(int i = 0; i< mQuestionItemList.size(); i++) {
            QuestionItem item = mQuestionItemList.get(i);
            String q_id = String.valueOf(item.getQuestionId());
            // Only moment questions appear in either list; other types are skipped. With no stored
            // set, every moment goes to the untracked list.
            if (item.getQuestionType().equals("moment")) {
                //track questions in preference
                if(quesAddedToTrkSet != null) {
                    if (quesAddedToTrkSet.contains(q_id)) {
                        moments_tracked.add(item);
                    } else {
                        moments_not_tracked.add(item);
                    }
                } else {
                    moments_not_tracked.add(item);
                }
            }
        }
    }
}
