/*
 * A METValidator that fails when the edit text is reported empty; it decides by the isEmpty flag
 * alone and never reads the text.
 */
package com.teltevia.android.researchdroid.Forms.edittextValidator;

import com.rengwuxian.materialedittext.validation.METValidator;

/**
 * Fails on empty text.
 */
public class RequiredValidator extends METValidator {

    public RequiredValidator(String errorMessage) {
        super(errorMessage);
    }

    @Override
    public boolean isValid(CharSequence text, boolean isEmpty) {
        return !isEmpty;
    }
}
