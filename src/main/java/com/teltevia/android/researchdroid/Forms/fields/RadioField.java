/*
 * Renders a single-choice question as a column of custom RadioButtons built from the options the
 * parent parsed. getViews inflates one container and fills it, and createRadioButton styles each
 * button and pre-checks the one matching the current value. onCheckedChanged keeps one button
 * checked and copies the tapped button's option value into value, which the parent's validation,
 * navigation and save then use.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.teltevia.android.researchdroid.Forms.Utils.FormUtils;
import com.teltevia.android.researchdroid.Forms.interfaces.CommonListener;
import com.teltevia.android.researchdroid.Forms.widget.RadioButton;
import com.teltevia.android.researchdroid.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RadioField extends MultipleValuesField implements CompoundButton.OnCheckedChangeListener {

    ArrayList<RadioButton> radioList;
    String type = "radio";
    boolean is_required;
    LinearLayout mainRadioButtonsView;
    Context context;
    CommonListener listener;
    Boolean alreadyChecked = false;

    public RadioField(Context context, JSONObject jsonObject, CommonListener listener, int position, boolean single) {
        super(jsonObject, context, position, single);
        this.context = context;
        this.listener = listener;
        radioList = new ArrayList<>();
    }

    public List<View> getViews() {
        View view = LayoutInflater.from(this.context).inflate(R.layout.multiplevaluelayout, null);
        mainRadioButtonsView = (LinearLayout) view.findViewById(R.id.MultipleValueContainer);
        // The field object is stored on the container, so code that holds only the view can reach
        // it.
        mainRadioButtonsView.setTag(R.id.obj, this);
        int i = 0;
        for (BaseOption option : this.getOptions()) {
            // Options whose identifier is "text" get the item_radiotext layout and are not added
            // to radioList, so they take no part in the exclusive selection.
            if (option.getIdentifier().equals("text")) {
                mainRadioButtonsView.addView(createTextRadioButton(i, option));
            } else {
                RadioButton radioButton = createRadioButton(option);
                mainRadioButtonsView.addView(radioButton);
            }
            i = i + 1;
        }
        views.add(view);
        return views;
    }

    public RadioButton createRadioButton(BaseOption option) {
        RadioButton mainradioButton = (RadioButton) LayoutInflater.from(context).inflate(R.layout.item_radiobutton, null);
        mainradioButton.setText(option.getDisplayName());
        mainradioButton.setTag(R.id.key, this.name);
        mainradioButton.setTag(R.id.type, this.type);
        mainradioButton.setTag(R.id.is_expected, option.getExpectedValue());
        // childKey carries the option value; onCheckedChanged reads it back to set value.
        mainradioButton.setTag(R.id.childKey, option.getValue());
        mainradioButton.setGravity(Gravity.CENTER_VERTICAL);
        mainradioButton.setTextSize(18);
        mainradioButton.setLineSpacing(8, 1);
        mainradioButton.setPadding(0, 20, 0, 10);
        // A transparent drawable replaces the standard radio circle.
        mainradioButton.setButtonDrawable(android.R.color.transparent);
        mainradioButton.setTypeface(Typeface.createFromAsset(this.context.getAssets(), this.context.getResources().getString(R.string.font_family)));
        mainradioButton.setOnCheckedChangeListener(this);
        // Pre-selects the option whose non-empty value equals the current value; value must be
        // non-null here, since equals is called on it.
        if (!TextUtils.isEmpty(option.getValue()) && value.equals(option.getValue())) {
            mainradioButton.setChecked(true);
            alreadyChecked = true;
        }
        LinearLayout.LayoutParams layoutParams = FormUtils.getLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 20, 0, 0, 18);
        mainradioButton.setLayoutParams(layoutParams);
        radioList.add(mainradioButton);
        return mainradioButton;
    }

    public LinearLayout createTextRadioButton(int position, BaseOption option) {
        return (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_radiotext, null);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        Log.i("ResearchDroid","Checked Changed listener for radio called");
        // Selection is exclusive: every checked button in radioList is cleared first, then the
        // button that fired gets back the state it reported, and value becomes its childKey tag.
        unCheckAllExcept();
        compoundButton.setChecked(isChecked);
        value = (String) compoundButton.getTag(R.id.childKey);
    }

    public void unCheckAllExcept() {
        for (RadioButton rb : radioList) {
            if (rb.isChecked()) {
                rb.setChecked(false);
            }
        }
    }

    public String getInput_type() {
        return "radio";
    }
}
