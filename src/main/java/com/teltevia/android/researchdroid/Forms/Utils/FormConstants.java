/*
 * Collects the string values used as form keys and field-type identifiers, so form code can share
 * one constant instead of repeating literals; the class holds only public static final Strings and
 * no behaviour.
 */
package com.teltevia.android.researchdroid.Forms.Utils;

/**
 * Class for providing common constants which will be popularly used
 */

public class FormConstants {
    public static final String OPTIONS_FIELD_NAME = "options";
    public static final String LABEL = "label";
    public static final String TEXT = "text";
    public static final String EMAIL_TEXT = "email";
    public static final String INTEGER_TEXT = "integer";
    public static final String PASSWORD = "password";
    public static final String PHONE_TEXT = "phone";
    public static final String DATE = "date";
    public static final String PICTURE = "picture";
    public static final String TIME = "time";
    public static final String VIDEO = "video";
    public static final String AUDIO = "audio";
    public static final String EDIT_TEXT = "edit_text";
    public static final String CHECK_BOX_TEXT = "text_checkbox";
    public static final String CHECK_BOX = "checkbox";
    public static final String RADIO_TEXT = "text_radio";
    public static final String RADIO = "radio";
    public static final String IMAGE_CHECKBOX = "image_checkbox";
    public static final String LOCATION = "location";
    public static final String SIGNATURE = "signature";
    /**
     * The value is "dropdown", not the constant's name, so any text compared with SPINNER must
     * read dropdown; SEEK_BAR likewise carries "scale".
     */
    public static final String SPINNER = "dropdown";
    public static final String SEEK_BAR = "scale";
    /**
     * This value joins its parts with both an underscore and a hyphen, unlike the other
     * identifiers, and must be matched exactly as written.
     */
    public static final String RADIO_GRID_MATRIX = "radio_grid-matrix";
    public static final String GRID_RADIO = "grid_radio";
    public static final String IMAGE_RADIO_GRID = "image_radio_grid";
    public static final String INSTRUCTION = "instruction";
    public static final String CONSENT_REVIEW = "consent_review";
    public static final String CONSENT_SCREEN = "consent_screen";
}
