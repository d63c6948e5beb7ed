/*
 * Shows a multiple-choice question as one checkbox per option inside an inflated container, and
 * keeps the chosen option values in value joined by ";;". getViews preselects boxes from each
 * option's checked flag and from the saved value. onCheckedChanged adds or removes the toggled
 * option's value in valuesList and rebuilds the joined string after every change.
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
import com.teltevia.android.researchdroid.Forms.widget.CheckBox;
import com.teltevia.android.researchdroid.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class CheckBoxField extends MultipleValuesField implements CompoundButton.OnCheckedChangeListener {

    String type = "checkbox";
    CommonListener listener;
    LinearLayout mainCheckBoxView;
    Context context;
    /**
     * Holds the checked option values in the order they were checked. Each change rebuilds value
     * from this list.
     */
    ArrayList<String> valuesList;

    public CheckBoxField(Context context, JSONObject jsonObject, CommonListener listener, int position, boolean single) {
        super(jsonObject, context, position, single);
        this.context = context;
        this.listener = listener;
        this.valuesList = new ArrayList<>();
    }


    public List<View> getViews() {

        View mainBox = LayoutInflater.from(context).inflate(R.layout.multiplevaluelayout, null);
        mainCheckBoxView = (LinearLayout) mainBox.findViewById(R.id.MultipleValueContainer);
        // The container is tagged with this object so code that holds only the view can reach the
        // field and its value.
        mainCheckBoxView.setTag(R.id.obj,this);
        try {
            String default_value=this.value;
            // The saved value is split on ";;" into option values; for example "a;;c" gives [a,
            // c].
            List<String> default_list=Arrays.asList(default_value.split(";;"));
            Log.i("ResearchDroid","Default Values in checkbox\n"+default_list);
            List<BaseOption> options = getOptions();
            for (BaseOption option : options) {
                CheckBox checkBox;
                checkBox = (CheckBox) LayoutInflater.from(context).inflate(R.layout.item_checkbox, null);
                checkBox.setText(option.getDisplayName());
                checkBox.setTag(R.id.key, this.name);
                checkBox.setTag(R.id.type, this.type);
                checkBox.setTag(R.id.is_expected, option.getExpectedValue());
                checkBox.setTag(R.id.childKey, option.getValue());
                checkBox.setGravity(Gravity.CENTER_VERTICAL);
                checkBox.setTextSize(18);// in sp
                checkBox.setLineSpacing(8, 1);
                checkBox.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_family)));
                // The listener is attached before the preselecting setChecked calls below, so
                // preselected boxes pass through onCheckedChanged and land in valuesList. For
                // options a, b and c with the saved value "a;;c", valuesList becomes [a, c] and
                // value becomes "a;;c".
                checkBox.setOnCheckedChangeListener(this);
                if (option.getChecked()) {
                    checkBox.setChecked(option.getChecked());
                }
                if(default_list.contains(option.getValue())) {
                    checkBox.setChecked(true);
                }
                checkBox.setLayoutParams(FormUtils.getLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 20, 0, 0, 18));
                mainCheckBoxView.addView(checkBox);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Appends to the inherited views list and returns that same list, so calling getViews
        // twice adds the container twice.
        views.add(mainBox);
        return views;
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        // Reads the state from the view rather than from the isChecked argument. remove drops only
        // the first matching entry. Unchecking a in [a, c] gives "c", and unchecking the last box
        // makes value an empty string.
        boolean checked = view.isChecked();
        String option_value = (String) view.getTag(R.id.childKey);
        if (checked) {
            valuesList.add(option_value);
        } else {
            valuesList.remove(option_value);
        }
        Log.i("Robin", "Robin Robin1111:......\n" + valuesList);
        this.value = TextUtils.join(";;", valuesList);
    }
}
