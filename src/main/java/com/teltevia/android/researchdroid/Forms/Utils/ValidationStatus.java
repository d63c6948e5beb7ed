package com.teltevia.android.researchdroid.Forms.Utils;

/**
 * The outcome of validating a field: valid, or invalid with a message. The message is returned as
 * the same object that was given.
 */
public class ValidationStatus {

    private final boolean isValid;
    private final String errorMessage;

    public ValidationStatus(boolean isValid, String errorMessage) {
        this.isValid = isValid;
        this.errorMessage = errorMessage;
    }

    public boolean isValid() {
        return isValid;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
