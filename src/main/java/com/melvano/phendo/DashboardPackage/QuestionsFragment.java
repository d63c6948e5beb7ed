/*
 * Shows a two-tab question screen. On creation it inflates its layout, wires the two radio buttons
 * and the back row to itself, and loads the day questions into its container. Clicks swap that
 * container between day and moment question fragments through the child fragment manager. Back
 * pops the activity's fragment manager instead, whose stack holds the entry that opened this
 * screen.
 */
package com.melvano.phendo.DashboardPackage;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.melvano.phendo.R;

public class QuestionsFragment extends Fragment implements View.OnClickListener{

    RadioButton trackDayQuestions,trackMomentQuestions;
    View v;
    LinearLayout goBackView;

    Context context;
    /**
     * The activity's manager, not the child one, so popping it removes this whole screen rather
     * than a tab.
     */
    FragmentManager fragmentManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v=inflater.inflate(R.layout.fragment_questions, container, false);
        context=getActivity();

        fragmentManager=getActivity().getFragmentManager();
        getViews();
        // Each newly built view starts on the day questions, whichever tab was chosen before.
        selectFragment(new DayQuestionsFragment());
        return v;
    }

    public void getViews() {
        trackDayQuestions=v.findViewById(R.id.buttonTrackDay);
        goBackView=v.findViewById(R.id.pressed_back);

        goBackView.setOnClickListener(this);
        trackDayQuestions.setOnClickListener(this);
        trackMomentQuestions=v.findViewById(R.id.buttonTrackMoment);
        trackMomentQuestions.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.buttonTrackDay:
                selectFragment(new DayQuestionsFragment());
                Log.i("Phendo","Pressed Track Day");
                break;
            case R.id.buttonTrackMoment:
                selectFragment(new MomentQuestionsFragment());
                Log.i("Phendo","Pressed Track Moment");
                break;
            case R.id.pressed_back:
                // Returns to the screen under this one, since the settings screen adds this
                // fragment with addToBackStack.
                fragmentManager.popBackStack();
                break;
            default:
                break;
        }
    }

    /**
     * The replace is not added to the back stack, so switching tabs leaves no entries and back
     * leaves the whole screen. The lists live in this fragment's own manager and go with it.
     */
    public void selectFragment(Fragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.track_questions_container, fragment).commit();
    }
    
}
