/*
 * Binds a list of dates to a month grid of cells. A cell whose month and year match currentDate's
 * shows its day number, and any other cell has its text hidden and its click cleared. Shown cells
 * are set up by comparison with the current moment: today is highlighted, past days open
 * TrackDayFragment in "Review" mode, and future days are greyed and not clickable. Observation and
 * bleeding markers come from matching the cell's "MMM d yyyy" text against the caller's lists.
 * getView resets mCalendar to now before displayNextButton and cellDate read it.
 */
package com.melvano.phendo.ModelsAndAdapters;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvano.phendo.DashboardPackage.TrackDayFragment;
import com.melvano.phendo.R;
import com.melvano.phendo.Utils.GlobalVariable;
import com.melvano.phendo.Utils.GridSquare;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarAdapter extends ArrayAdapter {
    private List<Date> monthlyDates;
    private Calendar currentDate;
    private ImageView nextButton;
    private Calendar mCalendar;
    // 0 = current Date , -1 == Date before current date , 1 == Date after current date
    private int displayCellDate;
    // 0 --> Date True for Current Month and Year , 1 --> Date False
    private int dateFlag;
    /**
     * These initial lists are replaced in the constructor by the caller's own list references, so
     * later changes to those lists show on the next getView.
     */
    private ArrayList<String> observationDates = new ArrayList<>();
    private ArrayList<String> bleedingDates = new ArrayList<>();
    private ArrayList<String> menstruateDates = new ArrayList<>();
    private Context mContext;
    private GlobalVariable globalVariable;
    /**
     * Entries in the three date lists must use this exact form: abbreviated month, unpadded day,
     * four-digit year, in the default locale.
     */
    SimpleDateFormat formatter = new SimpleDateFormat("MMM d yyyy", Locale.getDefault());
    private LayoutInflater mInflater;

    public CalendarAdapter(Context context, List<Date> monthlyDates, Calendar currentCalendar, ImageView nextButton, ArrayList<String> observationDates, ArrayList<String> bleedingDates, ArrayList<String> menstruateDates) {
        // The base adapter gets no data, so the count, item and position overrides below read
        // monthlyDates instead.
        super(context, R.layout.calendar_single_cell_layout);
        this.monthlyDates = monthlyDates;
        this.currentDate = currentCalendar;
        this.nextButton = nextButton;
        this.mContext = context;
        this.observationDates = observationDates;
        this.bleedingDates = bleedingDates;
        this.menstruateDates = menstruateDates;
        // The application context must be a GlobalVariable, or this cast throws
        // ClassCastException.
        this.globalVariable = (GlobalVariable) getContext().getApplicationContext();
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return monthlyDates.size();
    }

    @Override
    public Object getItem(int position) {
        return monthlyDates.get(position);
    }

    @Override
    public int getPosition(Object item) {
        return monthlyDates.indexOf(item);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // Reset on every bind so displayNextButton and cellDate compare against the time this cell
        // is drawn.
        mCalendar = Calendar.getInstance();
        final Calendar dateCal = Calendar.getInstance();
        Date date = monthlyDates.get(position);
        dateCal.setTime(date);
        int selectedDate = dateCal.get(Calendar.DAY_OF_MONTH);
        int selectedMonth = dateCal.get(Calendar.MONTH) + 1;
        int selectedYear = dateCal.get(Calendar.YEAR);
        // Despite the names, these come from the currentDate passed to the constructor, not from
        // the clock.
        int todayMonth = currentDate.get(Calendar.MONTH) + 1;
        int todayYear = currentDate.get(Calendar.YEAR);
        if (view == null) {
            view = mInflater.inflate(R.layout.calendar_single_cell_layout, parent, false);
        }
        GridSquare gridLayout = view.findViewById(R.id.cell_layout);
        TextView textView = view.findViewById(R.id.calendar_date_id);
        TextView savedTracking = view.findViewById(R.id.saved_tracking);
        ImageView dropImg = view.findViewById(R.id.droplet);
        dateFlag = checkDate(selectedMonth,selectedYear,todayMonth,todayYear);
        String cellDateText = formatter.format(dateCal.getTime());
        // A recycled cell comes back as the layout has it before this date's state is set.
        gridLayout.setBackground(null);
        textView.setVisibility(View.VISIBLE);
        textView.setTextIsSelectable(false);
        textView.setTextColor(mContext.getResources().getColor(R.color.appTextColor));
        savedTracking.setVisibility(View.GONE);
        dropImg.setVisibility(View.GONE);
        // Only in-month cells are drawn. Case 1 leaves the background cleared and the markers
        // hidden by the reset above, and it also hides the number.
        switch (dateFlag){
            case 0:
                // Called for every in-month cell; all of them share a month, so the result is the
                // same each time.
                displayNextButton(dateCal);
                displayCellDate = cellDate(dateCal);
                if(displayCellDate == 0){
                    view = currentCellDate(gridLayout, dateCal, view);
                } else if(displayCellDate == -1){
                    view = dateBeforeCurrent(gridLayout, dateCal, view);
                } else if(displayCellDate == 1){
                    view = dateAfterCurrent(gridLayout, textView, view);
                }
                textView.setText(String.valueOf(selectedDate));
                // The marker is checked for future cells too, so it shows on any listed date.
                if(observationDates.contains(cellDateText)){
                    savedTracking.setVisibility(View.VISIBLE);
                }
                // Bleeding dates show the layout's droplet image. Menstruate dates switch to the
                // full drop.
                if(bleedingDates.contains(cellDateText) || menstruateDates.contains(cellDateText)){
                    dropImg.setVisibility(View.VISIBLE);
                    if(menstruateDates.contains(cellDateText)){
                        dropImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.full_drop));
                    } else {
                        dropImg.setImageDrawable(mContext.getResources().getDrawable(R.drawable.droplet_outline));
                    }
                    dropImg.setColorFilter(mContext.getResources().getColor(R.color.appColor));
                }
                break;
            case 1:
                view = hideCellDate(textView, view);
                break;
        }
        return view;
    }

    public void displayNextButton(Calendar dCal){

        // The button is hidden when the cell's month and year are the real current ones, and shown
        // otherwise.
        if(dCal.get(Calendar.MONTH) == mCalendar.get(Calendar.MONTH) && dCal.get(Calendar.YEAR) == mCalendar.get(Calendar.YEAR)){
            nextButton.setVisibility(View.INVISIBLE);
        }else{
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns 0 when the cell has today's day, month and year, whatever its time of day. Otherwise
     * it returns -1 if the cell time is before now, or 1 if it is after. A time exactly equal to
     * now keeps the default 0.
     */
    public int cellDate (Calendar dCal){
        int cellDate = 0;
        int cellDay = dCal.get(Calendar.DATE);
        int current_date = mCalendar.get(Calendar.DATE);
        if(cellDay == current_date && dCal.get(Calendar.MONTH) == mCalendar.get(Calendar.MONTH) && dCal.get(Calendar.YEAR) == mCalendar.get(Calendar.YEAR)) {
            cellDate = 0;
        }else if(dCal.before(Calendar.getInstance())){
            cellDate = -1;
        }else if(dCal.after(Calendar.getInstance())){
            cellDate = 1;
        }
        return cellDate;

    }
    /**
     * Returns 0 when both month and year match, and 1 for any other pair, including the same month
     * in another year.
     */
    public int checkDate (int sMonth, int sYear, int cMonth, int cYear){
        int monthYear = 1;
        if(sMonth == cMonth && sYear == cYear){
            monthYear = 0;
        }
        return monthYear;

    }

    public View currentCellDate(GridSquare gridLayout, final Calendar cal, View view){
        gridLayout.setBackground(mContext.getResources().getDrawable(R.drawable.calendar_cell_selected));
        // The listener is set again on each bind, so a recycled cell opens its new date; the
        // captured Calendar is the per-bind dateCal.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragment(cal);
            }
        });
        return view;
    }

    public View dateBeforeCurrent(GridSquare gridLayout, final Calendar cal, View view){
        gridLayout.setBackground(mContext.getResources().getDrawable(R.drawable.calendar_cell_default));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragment(cal);
            }
        });
        return view;
    }

    public View dateAfterCurrent(GridSquare gridLayout, TextView textView, View view){
        textView.setTextIsSelectable(true);
        gridLayout.setBackground(mContext.getResources().getDrawable(R.drawable.calendar_cell_default));
        textView.setTextColor(Color.parseColor("#c0c0c0"));
        // Clearing the listener stops a recycled cell from keeping an earlier date's click.
        view.setOnClickListener(null);
        return view;
    }

    public View hideCellDate(TextView textView, View view){
        textView.setVisibility(View.GONE);
        // Cells outside the month keep no click from an earlier bind.
        view.setOnClickListener(null);
        return view;
    }

    public void getFragment(Calendar dCal){
        // The adapter's context must be an Activity, or this cast throws ClassCastException.
        FragmentManager fragmentManager = ((Activity) getContext()).getFragmentManager();
        long date_ms = dCal.getTimeInMillis();
        Log.i("Phendo","Date Cell clicked: "+date_ms);
        fragmentManager.beginTransaction().replace(R.id.frame_layout,new TrackDayFragment().newInstance("Review", date_ms)).addToBackStack(null).commit();


    }
}
