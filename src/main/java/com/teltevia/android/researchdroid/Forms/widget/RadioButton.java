package com.teltevia.android.researchdroid.Forms.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

/**
 * The radio button of the form layouts (item_radiobutton, item_radiotext). It is used without a
 * RadioGroup: the fields keep one button checked themselves.
 */
public class RadioButton extends AppCompatRadioButton {

    public RadioButton(Context context) {
        super(context);
    }

    public RadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
