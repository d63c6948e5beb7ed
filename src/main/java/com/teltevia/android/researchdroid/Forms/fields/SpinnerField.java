/*
 * Shows a dropdown question as a MaterialSpinner and keeps the chosen option's stored value.
 * getView maps each option's display name to its value, preselects the option matching the current
 * value, marks the spinner as required by tag and registers this object as the selection listener.
 * onItemSelected then maps the picked display name back to a value. The static validate reads only
 * the tags, so it works on any spinner built here.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.teltevia.android.researchdroid.Forms.Utils.ValidationStatus;
import com.teltevia.android.researchdroid.Forms.interfaces.CommonListener;
import com.teltevia.android.researchdroid.R;
import com.rey.material.util.ViewUtil;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SpinnerField extends MultipleValuesField implements AdapterView.OnItemSelectedListener {
    MaterialSpinner spinner;
    CommonListener listener;
    public static final String TAG = "Dropdown Spinner";
    Context context;
    /**
     * Keyed by display name, so two options with the same display name keep only the later value.
     */
    HashMap<String, String> spinnerData;


    public SpinnerField(JSONObject json, Context context, CommonListener listener, int ordinal,boolean single) {
        super(json, context, ordinal,single);
        this.listener = listener;
        this.context = context;
    }


    public List<View> getView() {
        spinner = (MaterialSpinner) LayoutInflater.from(context).inflate(R.layout.item_spinner, null);
        spinner.setTag(R.id.obj, this);
        int index = -1;
        String hint = gethint();
        if (!TextUtils.isEmpty(hint)) {
            // The fixed text is the placeholder, while the JSON hint becomes the floating label.
            spinner.setHint("Select an option");
            spinner.setFloatingLabelText(hint);
        }
        spinner.setId(ViewUtil.generateViewId());

        spinnerData = new HashMap<String, String>();
        String[] options = new String[getOptions().size()];
        int count = 0;
        for (BaseOption option : getOptions()) {
            String key = option.getDisplayName();
            String value = option.getValue();
            options[count] = key;
            spinnerData.put(key, value);
            // Example: with options (Yes, y) and (No, n) and value n, index ends at 1; with no
            // match it stays -1.
            if (this.value != null && this.value.equals(value)) {
                index = count;
            }
            count++;
        }


        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, R.layout.simple_list_item_custom, options);
        dataAdapter.setDropDownViewResource(R.layout.custom_item_dropdown);

        spinner.setAdapter(dataAdapter);
        // Positions are one past the option index: index 1 selects position 2, and index -1
        // selects 0, which validate treats as no choice.
        spinner.setSelection(index + 1, true);
        spinner.setOnItemSelectedListener(this);
        run_validation();
        // Appends to the inherited views list and returns that same list, so a second call adds a
        // second spinner.
        views.add(spinner);
        return views;
    }

    public static ValidationStatus validate(MaterialSpinner spinner) {
        // The tag is set to "true" only for required fields; an absent tag parses as false and
        // passes.
        if (!Boolean.valueOf((String) spinner.getTag(R.id.v_required))) {
            return new ValidationStatus(true, null);
        } else {
            if (spinner.getSelectedItemPosition() > 0)
                return new ValidationStatus(true, null);
            else {
                return new ValidationStatus(false, "    This Field is required   ");
            }

        }
    }


    void run_validation() {
        required_validation();
    }


    public void required_validation() {
        if (is_required()) {
            spinner.setTag(R.id.v_required, "true");

        }
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.i(TAG, "onItemSelected called00000000:......\n" + parent + "\nposition clicked:......" + position+name);

        try {
            if (position >= 0) {
                String displayName = (String) parent.getItemAtPosition(position);
                Log.i("ResearchDroid", "Inside try block OnItemSelected. Position: " + position +
                        " Value: " + displayName);

                // A display name missing from spinnerData sets value to null.
                value = spinnerData.get(displayName);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

}
