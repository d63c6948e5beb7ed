package com.teltevia.android.researchdroid.Forms.fields;

/**
 * The common state of a question: what JsonBaseField reads from its JSON.
 */
public class BaseField {
    boolean show_question;
    /** The question id. */
    String name;
    /** The question title. */
    String label;
    String displayType;
    String sub_title;
    String text_option_hint;
    String value;
    boolean is_required;

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public boolean is_required() {
        return is_required;
    }
}
