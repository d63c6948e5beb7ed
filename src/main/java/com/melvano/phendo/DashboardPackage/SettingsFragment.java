/*
 * Shows a settings screen that opens notification or question settings on top of itself, resets
 * the app's seen flags after a confirmation, and goes back through the back row. A caller builds
 * it through newInstance, so the back link's label arrives in the arguments; onCreate reads that
 * label before onCreateView applies it. Forward moves replace the activity's frame_layout and are
 * added to the back stack, so going back returns here.
 */
package com.melvano.phendo.DashboardPackage;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvano.phendo.R;
import com.melvano.phendo.Utils.SharedPrefMemory;

public class SettingsFragment extends Fragment implements View.OnClickListener{

    LinearLayout notification, questions_track,pressedBack;
    TextView resetSettings;
    FragmentManager fragmentManager;
    View v;
    SharedPrefMemory mSharedPrefMemory;
    TextView goBackLink;
    String goBackText = null;
    /**
     * Returns a new fragment carrying backLabel under goBackText. onCreate needs these arguments,
     * because getArguments gives null when none were set and the read there would then throw.
     */
    public SettingsFragment newInstance(String backLabel) 
    {
    	SettingsFragment mSettingsFragment = new SettingsFragment();
    	 Bundle args = new Bundle();
         args.putString("goBackText", backLabel);
         mSettingsFragment.setArguments(args);
         return mSettingsFragment;
    }
  @Override
  public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	goBackText = getArguments().getString("goBackText");
  }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		v=inflater.inflate(R.layout.settings_layout, container, false);
		// The dashboard's track icon, found in its layout, which is in place by now.
		getActivity().findViewById(R.id.track_icon).setClickable(true);

        fragmentManager=getActivity().getFragmentManager();
        mSharedPrefMemory = new SharedPrefMemory(getActivity().getApplication(), 
    			Context.MODE_PRIVATE, true);
    
        goBackLink = (TextView) v.findViewById(R.id.goBackLink);
        // With no label the layout's own text stays. The Track This Moment label is set to 13 sp,
        // since setTextSize with one argument takes scaled pixels.
        if(goBackText != null)
        {
        	goBackLink.setText(goBackText);
        	if(goBackText.equals("Track This Moment"))
        	{
        		goBackLink.setTextSize(13);
        	}
        }
        notification=(LinearLayout) v.findViewById(R.id.notifications);
        notification.setOnClickListener(this);
        questions_track=(LinearLayout) v.findViewById(R.id.questions_track);
        questions_track.setOnClickListener(this);
        resetSettings=(TextView) v.findViewById(R.id.reset_settings);
        resetSettings.setOnClickListener(this);
        pressedBack=(LinearLayout) v.findViewById(R.id.pressed_back);
        pressedBack.setOnClickListener(this);
        return v;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.notifications:
			// Kept on the back stack, so popping from the next screen brings this one back.
			fragmentManager.beginTransaction().replace(R.id.frame_layout, new NotificationsFragment())
	            .addToBackStack(null)
	            .commit();
			break;
		case R.id.questions_track:
			mSharedPrefMemory.commit();
			fragmentManager.beginTransaction().replace(R.id.frame_layout, new QuestionsFragment())
            .addToBackStack(null)
            .commit();
			break;
		case R.id.reset_settings:
			 showAlert();
			 break;
		case R.id.pressed_back:
			// Pops the activity's stack, going back to the screen that added this one.
			fragmentManager.popBackStack();
			break;
		default:
				break;	
		}
	}
	
	 /**
	  * Confirming clears the profile, review, track, insights and citizen seen flags and commits
	  * them together. The dialog has only this button and cannot be cancelled, so neither the back
	  * key nor a tap outside closes it.
	  */
	 private void showAlert() {
	        new AlertDialog.Builder(getActivity()).setTitle(R.string.alertDialogTitle)
	                .setMessage(R.string.alertDialogMessage)
	                .setIcon(R.mipmap.ic_launcher_round)
	                .setPositiveButton(R.string.alertDialogButton, new DialogInterface.OnClickListener() 
	                {
	                    public void onClick(DialogInterface dialog, int whichButton) 
	                    {
	                    	 mSharedPrefMemory.setProfileSeen(false);
	                    	 mSharedPrefMemory.setReviewSeen(false);
	                    	 mSharedPrefMemory.setTrackSeen(false);
	                    	 mSharedPrefMemory.setInsightsSeen(false);
	                    	 mSharedPrefMemory.setCitizenSeen(false);
	                    	 mSharedPrefMemory.commit();
						}
	                }).setCancelable(false).show().getWindow();
	                
	        
		}
}
