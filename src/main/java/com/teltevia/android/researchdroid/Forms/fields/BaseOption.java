/*
 * Holds one choice's label, value and expected-value flag, which the constructor sets once, plus a
 * checked state and an identifier that callers change later through setters.
 */
package com.teltevia.android.researchdroid.Forms.fields;

/**
 * One choice of a choice question.
 */
public class BaseOption {
    private String displayName;
    private Boolean isExpectedValue;
    private String value;
    /**
     * Starts unchecked; because it is a Boolean, setChecked(null) makes getChecked return null.
     */
    private Boolean checked = false;
    /**
     * Stays empty until setIdentifier is called.
     */
    private String identifier = "";

    public BaseOption(String displayName, Boolean isExpectedValue, String value) {
        this.displayName = displayName;
        this.isExpectedValue = isExpectedValue;
        this.value = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Boolean getExpectedValue() {
        return isExpectedValue;
    }

    public String getValue() {
        return value;
    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
