/*
 * An AppCompatCheckBox subclass with no behaviour of its own; its three constructors pass their
 * arguments straight to the parent, so it can be created in code or inflated from layout XML.
 */
package com.teltevia.android.researchdroid.Forms.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/**
 * The check box of the form layouts (item_checkbox, item_checkboxtext).
 */
public class CheckBox extends AppCompatCheckBox {

    public CheckBox(Context context) {
        super(context);
    }

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
