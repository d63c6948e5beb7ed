/*
 * Lets the user switch survey reminders on or off and choose the reminder hour, saving both
 * locally and sending them to the server. The switch sends enable_notifications through
 * ParticipantUpdateService and enables or dims the time field. Tapping the field opens a
 * NumberPicker over HOUR_SET and hides the activity's button panel; Done sends the chosen hour as
 * a timestamp and stores its index and label, while Cancel only closes the picker.
 * SharedPrefMemory holds the switch state, whether the picker has been used, the picker index and
 * the 12-hour label, and on 24-hour devices the field shows that label as an hour number.
 */
package com.melvano.phendo.DashboardPackage;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.melvano.phendo.R;
import com.melvano.phendo.StartupPackage.ParticipantUpdateService;
import com.melvano.phendo.Utils.ConstantFields;
import com.melvano.phendo.Utils.SharedPrefMemory;
import com.shawnlin.numberpicker.NumberPicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

// Format used to format the time picker
// Used 12-hour format here if user set the device format to be of 12 hour

public class NotificationsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    NumberPicker mTimePicker;
    Switch mSwitch;
    RelativeLayout pickerHeader;
    LinearLayout pressBack;
    EditText setTime;
    View v, buttonPanel;
    TextView done, cancel;
    SharedPrefMemory mSharedPrefMemory;
    /**
     * Reminders are stored in 12-hour form such as "7 PM". On 24-hour devices, date12Format parses
     * them and date24Format shows them, e.g. "7 PM" becomes "19". The labels are English, so
     * date12Format parses them with English AM/PM markers whatever the default locale.
     */
    SimpleDateFormat date24Format = new SimpleDateFormat("HH");
    SimpleDateFormat date12Format = new SimpleDateFormat("hh a", Locale.US);
    Context context;
    /**
     * Picker labels in 12-hour form; the picker's value is an index into this array.
     */
    String[] hourSet = ConstantFields.HOUR_SET;
    // To maintain enable and disable state of reminder
    boolean isSwitchStateChecked;
    private ProgressDialog progressDialog;

    /**
     * Read from preferences and false until the time field has been tapped; it decides between the
     * 7 PM default and the saved index and label.
     */
    boolean isPickerClicked;

    boolean isNotificationEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain the fragment instance across configuration changes.
        setRetainInstance(true);

        // The update service is started from the application context rather than from one activity
        // instance.
        context = getActivity().getApplicationContext();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        v = inflater.inflate(R.layout.notifications_layout, container, false);

        mSharedPrefMemory = new SharedPrefMemory(getActivity(), Context.MODE_PRIVATE, true);
        // Both flags are read before getViews, which sets the switch from isSwitchStateChecked,
        // and before reminderOnLoad, which uses both.
        isSwitchStateChecked = mSharedPrefMemory.isSwitchChecked();
        isPickerClicked = mSharedPrefMemory.isPickerClicked();

        getViews(v);

        setUpTimePicker();
        reminderOnLoad();

        return v;
    }

    public void getViews(View v) {
        pressBack = (LinearLayout) v.findViewById(R.id.pressed_back);
        setTime = (EditText) v.findViewById(R.id.set_time);
        mSwitch = (Switch) v.findViewById(R.id.switch_btn);
        // The button panel belongs to the hosting activity, not this layout; it is hidden while
        // the picker is open and shown again when the picker closes or the screen is left.
        buttonPanel = getActivity().findViewById(R.id.buttonPanel);
        pickerHeader = (RelativeLayout) v.findViewById(R.id.pickerHeadLayout);
        done = (TextView) v.findViewById(R.id.done);
        cancel = (TextView) v.findViewById(R.id.cancel);

        pressBack.setOnClickListener(this);
        // The saved state is applied before the listener is attached, so restoring it does not run
        // onCheckedChanged or send a server update.
        mSwitch.setChecked(isSwitchStateChecked);
        mSwitch.setOnCheckedChangeListener(this);
        done.setOnClickListener(this);
        cancel.setOnClickListener(this);
        setTime.setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {

        switch (v.getId()) {
            case R.id.pressed_back:
                 goBackToSettings();
                break;
            case R.id.done:
                reminderUpdated();
                break;
            case R.id.cancel:
                // Cancel marks the picker as used without saving a new hour, then only closes the
                // picker.
                mSharedPrefMemory.setPickerClickedState(true);
                reminderNotUpdated();
                break;
            case R.id.set_time:
                // First use opens the picker at index 19 and stores 7 PM as the label; later uses
                // reopen it at the saved index.
                if(!isPickerClicked) {
                    mTimePicker.setValue(19);
                    mSharedPrefMemory.setSaveReminder("7 PM");
                } else {
                    mTimePicker.setValue(mSharedPrefMemory.getPos());
                }
                mTimePicker.setVisibility(View.VISIBLE);
                pickerHeader.setVisibility(View.VISIBLE);
                buttonPanel.setVisibility(View.GONE);
                mSharedPrefMemory.setPickerClickedState(true);
                isPickerClicked = true;
                break;
        }
        // A single commit after the switch saves whatever preference changes the chosen case made.
        mSharedPrefMemory.commit();
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

        switch (buttonView.getId()) {
            case R.id.switch_btn:

                HashMap<String, String> params = new HashMap<>();
                if (isChecked) {
                    // The server gets 1 or 0 for the new state; the field and the stored switch
                    // state follow in editReminder.
                    params.put("enable_notifications", "1");
                } else {
                    params.put("enable_notifications", "0");
                }

                int status = 1;
                callServer(params, status);

                editReminder(isChecked);
                break;
        }
    }

    public void reminderOnLoad() {
        // Before the picker is ever used, the default is shown as 7 PM, or 19 on 24-hour devices,
        // and index 19 is stored to match.
        if(!isPickerClicked) {
            if (DateFormat.is24HourFormat(getActivity())) {
                setTime.setText("19", TextView.BufferType.EDITABLE);
            } else {
                setTime.setText("7 PM", TextView.BufferType.EDITABLE);
            }
            mSharedPrefMemory.setPos(19);
        } else {
            if (DateFormat.is24HourFormat(getActivity())) {
                try {
                    // The saved label, such as "7 PM", is parsed and shown as "19"; if it does not
                    // parse, the stack trace is printed and the field is not set.
                    Date date = date12Format.parse(mSharedPrefMemory.getSaveReminder());
                    setTime.setText(date24Format.format(date), TextView.BufferType.EDITABLE);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                setTime.setText(mSharedPrefMemory.getSaveReminder(), TextView.BufferType.EDITABLE);
            }
        }

        if (isSwitchStateChecked) {
            setTime.setTextColor(Color.parseColor("#000000"));
            setTime.setEnabled(true);
            // With the switch on the field can be tapped to open the picker; with it off the field
            // is dimmed and disabled.
            pickerHeader.setEnabled(false);
            mSharedPrefMemory.setSwitchState(true);
        } else {
            setTime.setTextColor(Color.parseColor("#c0c0c0"));
            setTime.setEnabled(false);
        }
    }

    public void reminderUpdated() {
        // The picker value is an index into hourSet, so this label is the hour the user saw.
        int pos = mTimePicker.getValue();
        String displayedVal = hourSet[pos];

        HashMap<String, String> params  = calculateDateString(displayedVal);
        // The request carries the time together with enable_notifications set to 1, since the
        // field can only be tapped while the switch is on.
        callServer(params,2);

        mSharedPrefMemory.setPos(pos);

        mTimePicker.setVisibility(View.GONE);
        pickerHeader.setVisibility(View.GONE);
        buttonPanel.setVisibility(View.VISIBLE);

        if (DateFormat.is24HourFormat(getActivity())) {
            try {
                Date date = date12Format.parse(displayedVal);
                setTime.setText(date24Format.format(date), TextView.BufferType.EDITABLE);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            setTime.setText(displayedVal, TextView.BufferType.EDITABLE);
        }
        // Both index and label are stored: the index reopens the picker at this hour and the label
        // is shown on the next load.
        mSharedPrefMemory.setSaveReminder(displayedVal);
        mSharedPrefMemory.commit();
    }

    private HashMap<String, String> calculateDateString(String displayedVal) {
        // Expects an hour, a space and AM or PM, as the labels in hourSet are; a label without a
        // space or with a non-numeric hour throws here.
        String[] timeValues = displayedVal.split(" ");
        int hour = Integer.parseInt(timeValues[0]);
        String am_pm = timeValues[1];
        if(am_pm.trim().equals("AM")) {
          // at midnight, when am_pm value is AM, hour would be displayed as 12 so set it 0 so
          // that time is set at 00 hr in the night
          if(hour == 12) {
              hour = 0;
          }
        } else {
          // Here 1 pm is displayed as 1 so add 12 so that this displays as 13
          // 7 pm would be displayed as 19 for 24 hr format else 7 for 12 hr format
          // same for other hours
          if(hour != 12) {
              hour += 12;
          }
        }
        // The result is today's date in the device time zone at the chosen hour with minutes and
        // seconds zeroed; e.g. "7 PM" gives today at 19:00:00 followed by the zone offset, such as
        // +0000.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String survey_notification_time = formatter.format(cal.getTime());
        HashMap<String, String> params = new HashMap<>();
        params.put("survey_notification_time", survey_notification_time);
        params.put("enable_notifications","1");
        Log.i("Phendo","Notification time for Participant \n"+survey_notification_time);
        return params;
    }

    public void reminderNotUpdated() {
        mTimePicker.setVisibility(View.GONE);
        pickerHeader.setVisibility(View.GONE);
        buttonPanel.setVisibility(View.VISIBLE);
    }

    public void goBackToSettings() {
        // Leaves this screen by popping the back stack and brings back the activity's button panel
        // that the picker may have hidden.
        FragmentManager fm = getActivity().getFragmentManager();
        fm.popBackStack();
        buttonPanel.setVisibility(View.VISIBLE);
    }

    public void editReminder(boolean isChecked) {
        // Turning on enables the time field; turning off dims it, closes any open picker and
        // restores the button panel. The switch state is committed either way.
        if (isChecked) {
            setTime.setEnabled(true);
            setTime.setTextColor(Color.parseColor("#000000"));
            pickerHeader.setEnabled(false);
            mSharedPrefMemory.setSwitchState(true);
        } else {
            setTime.setTextColor(Color.parseColor("#c0c0c0"));
            setTime.setEnabled(false);
            mTimePicker.setVisibility(View.GONE);
            pickerHeader.setVisibility(View.GONE);
            buttonPanel.setVisibility(View.VISIBLE);
            mSharedPrefMemory.setSwitchState(false);
        }
        mSharedPrefMemory.commit();
    }

    public void callServer(HashMap<String,String> params,int status) {
        // Every server update goes through the update service, which sends the request itself.
        updateParticipant(params);
    }

    public void setUpTimePicker() {
        mTimePicker = (NumberPicker) v.findViewById(R.id.timePicker);

        // The range 0 to length minus 1 matches hourSet indexes, and the picker shows the labels
        // in place of the numbers.
        mTimePicker.setMinValue(0);
        mTimePicker.setMaxValue(hourSet.length - 1);
        mTimePicker.setDisplayedValues(hourSet);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // hour is chosen by scrolling; wrapping is off so the wheel stops at the first and last
        // label.
        mTimePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mTimePicker.setWrapSelectorWheel(false);
        mTimePicker.setValue(mSharedPrefMemory.getPos());
    }

    public void updateParticipant(HashMap<String, String> params) {
        // The params map goes in as a Serializable extra under "params" for
        // ParticipantUpdateService to read.
        Intent intent = new Intent(context, ParticipantUpdateService.class);
        intent.putExtra("params",params);
        context.startService(intent);
    }
}
