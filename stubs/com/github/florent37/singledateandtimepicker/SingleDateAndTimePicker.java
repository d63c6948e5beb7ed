// Stand-in for the SingleDateAndTimePicker library (com.github.florent37.singledateandtimepicker),
// written for this project because the Maven registry does not serve it.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Day, hour, minute and (optional) AM/PM wheels built from framework NumberPickers. The selected
 * date is kept within the min and max dates; the listener fires when the user turns a wheel.
 */
public class SingleDateAndTimePicker extends LinearLayout {

    public interface Listener {
        void onDateChanged(String displayed, Date date);
    }

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /** Days shown before and after today when no min or max date is set. */
    private static final int DEFAULT_RANGE_DAYS = 365;

    private final NumberPicker.OnValueChangeListener wheelListener =
            new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    onWheelChanged();
                }
            };
    private final NumberPicker dayWheel;
    private final NumberPicker hourWheel;
    private final NumberPicker minuteWheel;
    private final NumberPicker amPmWheel;
    private final Paint selectorPaint = new Paint();
    private final Calendar selected = Calendar.getInstance();
    private Calendar firstDay;
    private Date minDate;
    private Date maxDate;
    private int stepMinutes = 1;
    private boolean amPm;
    private String todayText;
    private Integer textColor;
    private Integer selectedTextColor;
    private float textSizePx;
    private Listener listener;

    /**
     * Layout attributes reach only LinearLayout here, so picker attributes set in XML, such as
     * text colour and size, are ignored; the library reads its own styled attributes from the
     * layout.
     */
    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setWillNotDraw(false);
        selectorPaint.setColor(Color.TRANSPARENT);
        amPm = !DateFormat.is24HourFormat(context);
        dayWheel = addWheel(2f);
        hourWheel = addWheel(1f);
        minuteWheel = addWheel(1f);
        amPmWheel = addWheel(1f);
        setLabels(amPmWheel, DateFormatSymbols.getInstance().getAmPmStrings());
        amPmWheel.setWrapSelectorWheel(false);
        amPmWheel.setVisibility(amPm ? VISIBLE : GONE);
        normalize();
        rebuildDays();
        rebuildHours();
        rebuildMinutes();
        showSelected();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Date getDate() {
        return selected.getTime();
    }

    public void selectDate(Calendar calendar) {
        selected.setTimeInMillis(calendar.getTimeInMillis());
        normalize();
        rebuildDays();
        showSelected();
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate == null ? null : new Date(minDate.getTime());
        normalize();
        rebuildDays();
        showSelected();
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate == null ? null : new Date(maxDate.getTime());
        normalize();
        rebuildDays();
        showSelected();
    }

    public void setStepMinutes(int stepMinutes) {
        this.stepMinutes = Math.max(1, Math.min(60, stepMinutes));
        normalize();
        rebuildDays();
        rebuildMinutes();
        showSelected();
    }

    public void setIsAmPm(boolean isAmPm) {
        amPm = isAmPm;
        amPmWheel.setVisibility(isAmPm ? VISIBLE : GONE);
        rebuildHours();
        showSelected();
    }

    /** Label used for today's entry on the day wheel. */
    public void setTodayText(String todayText) {
        this.todayText = todayText;
        rebuildDays();
        showSelected();
    }

    /** Colour of the band behind the selected row; 0 (transparent) draws none. */
    public void setSelectorColor(int color) {
        selectorPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        applyTextStyle();
    }

    public void setSelectedTextColor(int color) {
        selectedTextColor = color;
        applyTextStyle();
    }

    /** Text size in pixels. */
    public void setTextSize(int textSizePx) {
        this.textSizePx = textSizePx;
        applyTextStyle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (Color.alpha(selectorPaint.getColor()) != 0) {
            // A NumberPicker shows three rows; the middle one is the selection.
            float row = getHeight() / 3f;
            canvas.drawRect(0, row, getWidth(), 2 * row, selectorPaint);
        }
    }

    /**
     * Each wheel in this stub is a framework NumberPicker, whereas the library draws its own wheel
     * views, so the look and scrolling here follow the platform NumberPicker.
     */
    private NumberPicker addWheel(float weight) {
        NumberPicker wheel = new NumberPicker(getContext());
        wheel.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        wheel.setOnValueChangedListener(wheelListener);
        addView(wheel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, weight));
        return wheel;
    }

    private void onWheelChanged() {
        Calendar cal = (Calendar) firstDay.clone();
        cal.add(Calendar.DAY_OF_MONTH, dayWheel.getValue());
        int hour = hourWheel.getValue() + (amPm ? 12 * amPmWheel.getValue() : 0);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minuteWheel.getValue() * stepMinutes);
        selected.setTimeInMillis(cal.getTimeInMillis());
        normalize();
        showSelected();
        if (listener != null) {
            listener.onDateChanged(displayedText(), getDate());
        }
    }

    /** Whole minutes on the step grid, then within min and max. */
    private void normalize() {
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);
        selected.set(Calendar.MINUTE, selected.get(Calendar.MINUTE) / stepMinutes * stepMinutes);
        if (maxDate != null && selected.getTime().after(maxDate)) {
            selected.setTime(maxDate);
        }
        if (minDate != null && selected.getTime().before(minDate)) {
            selected.setTime(minDate);
        }
    }

    private void rebuildDays() {
        long now = System.currentTimeMillis();
        long low = minDate != null ? minDate.getTime()
                : Math.min(selected.getTimeInMillis(), now - DEFAULT_RANGE_DAYS * DAY_MS);
        long high = maxDate != null ? maxDate.getTime()
                : Math.max(selected.getTimeInMillis(), now + DEFAULT_RANGE_DAYS * DAY_MS);
        firstDay = startOfDay(low);
        int count = Math.max(1, daysBetween(firstDay, startOfDay(high)) + 1);
        long today = startOfDay(now).getTimeInMillis();
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd", Locale.getDefault());
        String[] labels = new String[count];
        Calendar day = (Calendar) firstDay.clone();
        for (int i = 0; i < count; i++) {
            boolean isToday = day.getTimeInMillis() == today;
            labels[i] = isToday && todayText != null ? todayText : format.format(day.getTime());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        setLabels(dayWheel, labels);
        dayWheel.setWrapSelectorWheel(false);
    }

    private void rebuildHours() {
        String[] labels = new String[amPm ? 12 : 24];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = amPm ? String.valueOf(i == 0 ? 12 : i) : String.format(Locale.US, "%02d", i);
        }
        setLabels(hourWheel, labels);
    }

    private void rebuildMinutes() {
        String[] labels = new String[(59 / stepMinutes) + 1];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.format(Locale.US, "%02d", i * stepMinutes);
        }
        setLabels(minuteWheel, labels);
    }

    private void showSelected() {
        dayWheel.setValue(daysBetween(firstDay, startOfDay(selected.getTimeInMillis())));
        int hour = selected.get(Calendar.HOUR_OF_DAY);
        hourWheel.setValue(amPm ? hour % 12 : hour);
        amPmWheel.setValue(hour / 12);
        minuteWheel.setValue(selected.get(Calendar.MINUTE) / stepMinutes);
    }

    private String displayedText() {
        String text = label(dayWheel) + " " + label(hourWheel) + ":" + label(minuteWheel);
        return amPm ? text + " " + label(amPmWheel) : text;
    }

    private void applyTextStyle() {
        NumberPicker[] wheels = {dayWheel, hourWheel, minuteWheel, amPmWheel};
        for (NumberPicker wheel : wheels) {
            // Below API 29 NumberPicker has no text colour or size setters, so only the selected
            // row, its EditText, takes the colour and size here; the library styles every row.
            if (Build.VERSION.SDK_INT >= 29) {
                if (textColor != null) {
                    wheel.setTextColor(textColor);
                }
                if (textSizePx > 0) {
                    wheel.setTextSize(textSizePx);
                }
            }
            // The selected row is the wheel's EditText.
            for (int i = 0; i < wheel.getChildCount(); i++) {
                View child = wheel.getChildAt(i);
                if (child instanceof EditText) {
                    Integer color = selectedTextColor != null ? selectedTextColor : textColor;
                    if (color != null) {
                        ((EditText) child).setTextColor(color);
                    }
                    if (textSizePx > 0) {
                        ((EditText) child).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
                    }
                }
            }
            wheel.invalidate();
        }
    }

    private static String label(NumberPicker wheel) {
        return wheel.getDisplayedValues()[wheel.getValue() - wheel.getMinValue()];
    }

    private static void setLabels(NumberPicker wheel, String[] labels) {
        // Displayed values are cleared first so a shorter range never meets a longer array.
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(labels.length - 1);
        wheel.setDisplayedValues(labels);
    }

    private static Calendar startOfDay(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    private static int daysBetween(Calendar from, Calendar to) {
        return (int) Math.round((to.getTimeInMillis() - from.getTimeInMillis()) / (double) DAY_MS);
    }
}
