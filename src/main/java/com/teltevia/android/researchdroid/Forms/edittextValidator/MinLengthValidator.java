/*
 * A METValidator that passes text of at least minLength characters and ignores the isEmpty flag:
 * with minLength 3, "ab" fails and "abc" passes.
 */
package com.teltevia.android.researchdroid.Forms.edittextValidator;

import com.rengwuxian.materialedittext.validation.METValidator;

/**
 * Fails on text shorter than minLength characters.
 */
public class MinLengthValidator extends METValidator {

    private final int minLength;

    public MinLengthValidator(String errorMessage, int minLength) {
        super(errorMessage);
        this.minLength = minLength;
    }

    @Override
    public boolean isValid(CharSequence text, boolean isEmpty) {
        // Empty text passes only when minLength is zero or less.
        return text.length() >= minLength;
    }
}
