package com.melvano.phendo.Utils;

import android.app.Application;

/**
 * The app's Application, named in the manifest. It keeps the calendar state the tracking screens
 * share while the app runs.
 */
public class GlobalVariable extends Application {

    private long displayMonth;
    private boolean cellSelected;

    /**
     * The time, in milliseconds, of the last day opened on the Track-a-day screen.
     */
    public long getDisplayMonth() {
        return displayMonth;
    }

    public void setDisplayMonth(long displayMonth) {
        this.displayMonth = displayMonth;
    }

    public boolean isCellSelected() {
        return cellSelected;
    }
}
