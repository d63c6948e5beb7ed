/*
 * Turns a form input field into a date or time entry that opens a picker dialog on tap instead of
 * taking typed text. The constructor reads show_future_dates from the field's JSON and uses
 * getDisplayType() to attach either the date click handler or the time click handler to editText;
 * any other display type gets no picker. The date handler starts the dialog from the field's
 * current text, trying two formats, and writes month-day-year back. The time handler always starts
 * at the current clock time and writes a 12-hour text. setDataType uses the same display-type test
 * to report "date", "time" or "String".
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class DateTimeField extends InputField {

    DatePickerDialog datePickerDialog;
    SimpleDateFormat format;
    Time timeValue;
    boolean show_future_dates = false;
    String type;
    Context context;

    TimePickerDialog timePickerDialog;

    public DateTimeField(JSONObject mJSONObject, Context context, boolean is_required,
                         Integer currentPosition, boolean single) {
        super(context, mJSONObject, is_required, currentPosition, single);
        this.context = context;

        // Defaults to false, so unless the JSON turns it on, the date picker stops at today.
        this.show_future_dates = mJSONObject.optBoolean("show_future_dates", false);

        // Only "date" and "time" attach a click handler here; any other display type is left
        // without a picker.
        type = getDisplayType();
        if( type.equals("date") )
            showMaterialDate();
        else if( type.equals("time"))
            showMaterialTime();
    }

    @Override
    public String setDataType() {
        type = getDisplayType();
        // Gives the same label as the display type for date and time, and reports everything else
        // as "String".
        if( type.equals("date") )
            return "date";
        else if( type.equals("time"))
            return "time";
        else
            return "String";
    }

    /**
     * method that shows a material  date picker
     */
    private void showMaterialDate() {

        // With focus in touch mode turned off, the first tap goes to the click listener below
        // instead of focusing the text for typing.
        editText.setFocusableInTouchMode(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts at today and is only replaced if value parses in one of the two formats.
                final Calendar mcurrentDate = Calendar.getInstance();

                if( value != null ) {

                    // if we have a value parse it
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
                    try {
                        mcurrentDate.setTime(dateFormat.parse(value));
                    } catch (ParseException e) {
                        //if the long format failed, try again using a simpler format
                        dateFormat = new SimpleDateFormat("MM-dd-yyyy");
                        try {
                            mcurrentDate.setTime(dateFormat.parse(value));
                        } catch (ParseException e1) {
                            // if the simpler format fails too, keep the current date
                            e1.printStackTrace();
                        }
                        // Runs after the fallback attempt, so a failed long-format parse is logged
                        // even when the short format then succeeds.
                        e.printStackTrace();
                    }
                }
                int mYear = mcurrentDate.get(Calendar.YEAR);
                int mMonth = mcurrentDate.get(Calendar.MONTH);
                int mDay = mcurrentDate.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH and the dialog both count months from zero, so mMonth passes
                // straight through.
                datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datepicker, int year, int month, int day) {
                        // Adds 1 to turn the picker's zero-based month into a calendar month, and
                        // pads no numbers, which gives text the fallback "MM-dd-yyyy" parse above
                        // reads back.
                        editText.setText( (month+1) + "-" + day + "-" + year);
                    }
                }, mYear, mMonth, mDay);
                // Setting the maximum to the current instant blocks later days unless the JSON
                // enabled show_future_dates.
                if( !show_future_dates ){
                    datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                }
                datePickerDialog.show();
            }
        });
    }

    /**
     * method that shows a material time picker
     */

    private void showMaterialTime() {
        editText.setFocusableInTouchMode(false);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Always opens at the current time, so an earlier choice is not read back into the
                // dialog.
                final Calendar mcurrentDate = Calendar.getInstance();
                int mHour = mcurrentDate.get(Calendar.HOUR_OF_DAY);
                // The dialog follows the device's 24-hour setting, but the text written in
                // onTimeSet is always 12-hour.
                int mMin = mcurrentDate.get(Calendar.MINUTE);

                /**
                 * pops up a time dialog  that takes in hour and minute then
                 * parses it correctly and splits into  individual  hour, minute and  am
                 */
                timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        try {
                            String time = String.valueOf(hour) + ":" + String.valueOf(minute);
                            format = new SimpleDateFormat("HH:mm");
                            // timeValue keeps the picked time on the field; the display text below
                            // is built separately from hour and minute.
                            timeValue = new Time(format.parse(time).getTime());
                            // The text shows a 12-hour clock, so hour 13 with minute 5 displays as
                            // "1:5 PM", hour 12 as "12:... PM" and hour 0 as "12:... AM".
                            editText.setText( (hour % 12 == 0 ? 12 : hour % 12) + ":" + minute + " " + (hour >= 12 ? "PM":"AM") );
                        } catch (Exception e){
                            // On any failure the exception message replaces the field's text.
                            editText.setText(e.getMessage().toString());
                        }
                        }
                    }, mHour,mMin, android.text.format.DateFormat.is24HourFormat(context));
                timePickerDialog.show();
                }

        });
    }

    @Override
    public int getType() {
        return InputType.TYPE_CLASS_DATETIME;
    }

}
