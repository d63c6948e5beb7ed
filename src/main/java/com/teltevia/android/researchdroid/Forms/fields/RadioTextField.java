/*
 * Shows each option as a radio button paired with a text box labelled with the option's name, so
 * the respondent picks an option and types its detail. The answer is kept in the inherited value
 * as "<index>-<text>". A text watcher rewrites it while its option is checked, and the same string
 * stays on the button's childKey tag. When the view is built, a stored value is split back to
 * check its option and refill its text.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.teltevia.android.researchdroid.Forms.interfaces.CommonListener;
import com.teltevia.android.researchdroid.Forms.widget.RadioButton;
import com.teltevia.android.researchdroid.Forms.widget.TextChangedListener;
import com.teltevia.android.researchdroid.R;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rey.material.util.ViewUtil;

import org.json.JSONObject;

public class RadioTextField extends RadioField {
    /**
     * These declarations shadow any inherited fields of the same names, so code in this class
     * reads these copies.
     */
    Context context;
    String type;
    CommonListener listener;
    boolean is_required;
    boolean CheckValueSet = false;

    public RadioTextField(Context context, JSONObject jsonObject, CommonListener listener, int currentPosition, boolean single) {
        super(context, jsonObject, listener, currentPosition, single);
        this.context = context;
        this.listener = listener;
    }

    @Override
    public LinearLayout createTextRadioButton(int index, BaseOption option) {
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_radiotext, null);
        linearLayout.setTag(R.id.key, name);
        linearLayout.setTag(R.id.type, type);
        linearLayout.setTag(R.id.childKey, "");


        // The inflated item_radiotext layout must hold the text box at child 0 and the button at
        // child 1, or the casts throw.
        final RadioButton radioButton = (RadioButton) linearLayout.getChildAt(1);
        radioButton.setOnCheckedChangeListener(this);
        radioButton.setText("");
        radioButton.setTag(R.id.key, name);
        radioButton.setTag(R.id.type, type);
        radioButton.setTag(R.id.is_expected, true);
        radioButton.setTag(R.id.childKey, "");
        radioButton.setGravity(Gravity.CENTER_VERTICAL);
        radioButton.setTextSize(18);
        radioButton.setLineSpacing(8,1);
        radioButton.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_family)));
        radioList.add(radioButton);
        final MaterialEditText materialEditText = (MaterialEditText) linearLayout.getChildAt(0);
        materialEditText.setHint(option.getDisplayName());

        materialEditText.setFloatingLabelText(option.getDisplayName());
        materialEditText.setId(ViewUtil.generateViewId());
        materialEditText.setTag(R.id.key, name);
        materialEditText.setTag(R.id.type, type);

        // Value is stored as "<index>-<text>"
        materialEditText.addTextChangedListener(new TextChangedListener<MaterialEditText>(materialEditText) {
            @Override
            public void onTextChanged(MaterialEditText target, Editable s) {
                // Keeps the latest "<index>-<text>" on the button's tag even while it is
                // unchecked; typing "aunt" into option 2 tags it "2-aunt", and value changes only
                // when this option is the checked one.
                String childKey = index + "-" + String.valueOf(s);
                if (radioButton.isChecked()) {
                    value = String.valueOf(s);
                    value = index + "-" + value;
                }
                radioButton.setTag(R.id.childKey, childKey);
            }
        });
        Log.i("Morgan", "String.valueOf(value)");
        Log.i("Morgan", String.valueOf(value));
        Log.i("Morgan", "String.valueOf(value)");
        try {
            // Restores a saved value such as "1-half-sister" into option 1 with the text
            // "half-sister". A non-numeric prefix or missing text throws; the exception is caught
            // and the option is left unchecked.
            if (!TextUtils.isEmpty(value) && !alreadyChecked) {
                String[] parts = value.split("-", 2);
                int extractIndex =  Integer.parseInt(parts[0]);
                String textValue = parts[1];
                    if (extractIndex == index) {
                        // The text is set before the button is checked, so the watcher fires while
                        // the button is unchecked and updates only the tag, not value.
                        materialEditText.setText(String.valueOf(textValue));
                        radioButton.setChecked(true);
                    }


            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return linearLayout;
    }

    @Override
    public String getInput_type() {
        return "radio";
    }
}
