package com.melvano.phendo.StartupPackage;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melvano.phendo.R;

/**
 * The eligibility questions, one at a time, each answered Yes or No. Their answers pick the panel
 * EligibilityActivity shows through its "ScreenType" extra: "Ineligible" when the age question is
 * answered No, "Control" without a diagnosis, and "Eligible" with one.
 */
public class SurveyFragment1 extends Fragment implements View.OnClickListener {

    TextView questionText;
    Button yesButton, noButton;

    /**
     * 0 while the age question shows, 1 for the diagnosis question.
     */
    int question = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_survey1, container, false);
        questionText = (TextView) view.findViewById(R.id.survey_question);
        yesButton = (Button) view.findViewById(R.id.answer_yes);
        yesButton.setOnClickListener(this);
        noButton = (Button) view.findViewById(R.id.answer_no);
        noButton.setOnClickListener(this);
        questionText.setText(R.string.eligibility_age_question);
        return view;
    }

    @Override
    public void onClick(View v) {
        boolean yes = v == yesButton;
        if (question == 0) {
            if (yes) {
                question = 1;
                questionText.setText(R.string.eligibility_diagnosis_question);
            } else {
                showEligibility("Ineligible");
            }
        } else {
            showEligibility(yes ? "Eligible" : "Control");
        }
    }

    private void showEligibility(String screenType) {
        Intent i = new Intent(getActivity(), EligibilityActivity.class);
        i.putExtra("ScreenType", screenType);
        startActivity(i);
    }
}
