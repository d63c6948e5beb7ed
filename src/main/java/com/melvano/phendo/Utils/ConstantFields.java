package com.melvano.phendo.Utils;

/**
 * Fixed values shared by the tracking and reminder screens.
 */
public class ConstantFields {

    /**
     * Reminder hours as shown in the picker; the index is the hour of the day, so 19 is "7 PM".
     */
    public static final String[] HOUR_SET = {
            "12 AM", "1 AM", "2 AM", "3 AM", "4 AM", "5 AM", "6 AM", "7 AM", "8 AM", "9 AM", "10 AM", "11 AM",
            "12 PM", "1 PM", "2 PM", "3 PM", "4 PM", "5 PM", "6 PM", "7 PM", "8 PM", "9 PM", "10 PM", "11 PM"};

    /**
     * Surveys asked once a day on the Track-a-day screen.
     */
    public static final int[] DAY_SURVEYS = {5, 6, 7, 8, 9, 10, 13, 15, 16, 23, 24};

    /**
     * Surveys of a moment. The order is the one of the day screen's moment query, and medication
     * (19) must stay sixth: TrackMomentFragment.getDoses reads it at index 5.
     */
    public static final int[] MOMENT_SURVEYS = {1, 14, 2, 3, 4, 19};
}
