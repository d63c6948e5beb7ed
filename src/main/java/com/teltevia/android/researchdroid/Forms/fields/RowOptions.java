/*
 * Keeps a row's label and integer value from the constructor; only the label is read back, through
 * getDisplayName.
 */
package com.teltevia.android.researchdroid.Forms.fields;

/**
 * One row of a radio grid matrix.
 */
public class RowOptions {
    private String displayName;
    private Integer value;

    public RowOptions(String displayName, Integer value) {
        this.displayName = displayName;
        this.value = value;
    }

    public String getDisplayName() {
        return displayName;
    }
}
