/*
 * Renders a question as a grid of radio buttons: a header row names each option, and every row
 * option gets a label and one button per option, all inside a horizontally scrolling GridLayout.
 * Before creating each row's buttons, getViews sets the field group, and createRadioButton tags
 * every button with that row index. That tag keeps choices exclusive within a row in
 * onCheckedChanged and sets the row order in saveSelectedValues. Answers live in the inherited
 * value as one option value per row joined by ";;", and getValueList splits them back to restore
 * checks. initialize must parse row_options before getViews builds the rows.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevia.android.researchdroid.Forms.Activities.JsonFormActivity;
import com.teltevia.android.researchdroid.Forms.interfaces.CommonListener;
import com.teltevia.android.researchdroid.Forms.widget.RadioButton;
import com.teltevia.android.researchdroid.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioGridField extends RadioField {
    /**
     * Row index of the buttons being created; getViews sets it to 0 and increments it after each
     * row, and createRadioButton reads it to tag and preselect buttons.
     */
    private Integer group;
    private List<RowOptions> mRowOptionsList;
    /**
     * Computed when field initializers run, right after the super constructor returns, from value
     * at that moment; later changes to value do not refresh this list.
     */
    private List<String> mValueList = getValueList();

    public RadioGridField(Context context, JSONObject jsonObject, CommonListener listener, int currentPosition, boolean single) {
        super(context, jsonObject, listener, currentPosition, single);

    }

    @Override
    public void initialize() {
        super.initialize();
        // Replaces any earlier list, so a repeated call does not keep rows from a previous parse.
        mRowOptionsList = new ArrayList<>();
        JSONArray rowOptions = JsonObject.optJSONArray("row_options");
        // A non-object entry throws inside parseRowOptions; rows read before it are kept and later
        // entries are dropped.
        try {
            parseRowOptions(rowOptions);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public List<View> getViews() {
        View baseLayout = LayoutInflater.from(context).inflate(R.layout.multiplevaluelayout, null);
        mainRadioButtonsView = (LinearLayout) baseLayout.findViewById(R.id.MultipleValueContainer);
        mainRadioButtonsView.setTag(R.id.obj, this);


        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setFillViewport(true);
        scroll.setScrollBarSize(8);
        scroll.setScrollbarFadingEnabled(false);


        GridLayout gridLayout = new GridLayout(context);
        gridLayout.isVerticalScrollBarEnabled();

        // One extra column holds the row labels; with 3 options the grid has 4 columns, so the
        // corner cell plus 3 headers fill the first row, and each row label plus its 3 buttons
        // fills one more.
        gridLayout.setColumnCount(getOptions().size() + 1);

        // Blank corner cell above the row-label column keeps each option header over its own
        // column of buttons.
        gridLayout.addView(getColumnLabel("  "));
        for (BaseOption option : getOptions()) {
            gridLayout.addView(getColumnLabel(option.getDisplayName()));
        }

        // Reset before the loop so the first row is tagged 0, matching index 0 of mValueList and
        // the starting row counter in saveSelectedValues.
        group = 0;

        // One row per row option; each row is its own radio group
        for (RowOptions rowOptions : getRowOptions()) {
            gridLayout.addView(getRowLabel(rowOptions.getDisplayName()));

            for (BaseOption option : getOptions()) {
                Log.i("forloop", "working");
                gridLayout.addView(createRadioButton(option));
            }
            group++;

        }

        scroll.addView(gridLayout);


        mainRadioButtonsView.addView(scroll);

        // Appends to the inherited views list, so each call adds another copy of the layout to the
        // same list.
        views.add(baseLayout);

        return views;
    }


    @Override
    public com.teltevia.android.researchdroid.Forms.widget.RadioButton createRadioButton(BaseOption option) {
        com.teltevia.android.researchdroid.Forms.widget.RadioButton radioButton = (com.teltevia.android.researchdroid.Forms.widget.RadioButton) LayoutInflater.from(context).inflate(R.layout.item_radiobutton, null);
        // childKey carries the option value that saveSelectedValues writes out, and group ties the
        // button to its row.
        radioButton.setTag(R.id.key, name);
        radioButton.setTag(R.id.type, type);
        radioButton.setTag(R.id.group, group);
        radioButton.setPadding(10, 20, 10, 20);
        radioButton.setTag(R.id.is_expected, option.getExpectedValue());
        radioButton.setTag(R.id.childKey, option.getValue());
        radioButton.setGravity(Gravity.CENTER);
        radioButton.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_family)));
        radioButton.setOnCheckedChangeListener(this);

        // Stored values are matched to rows by position. For example, "a;;;;c;;" splits into
        // [a, "", c], so row 0 checks the option valued "a", row 1 none and row 2 the one valued
        // "c". Rows past the list's end were unanswered.
        if (group < mValueList.size() && !TextUtils.isEmpty(option.getValue())) {
            if (mValueList.get(group).equals(option.getValue())) {
                radioButton.setChecked(true);
                // Records in the inherited alreadyChecked flag that a stored answer was shown.
                alreadyChecked = true;
            }
        }

        GridLayout.LayoutParams radioButtonLayout = new GridLayout.LayoutParams();
        radioButtonLayout.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        radioButtonLayout.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        radioButtonLayout.setMargins(0, 0, 0, 12);
        radioButtonLayout.setGravity(Gravity.CENTER);
        radioButton.setLayoutParams(radioButtonLayout);
        // radioList grows in creation order, which is row by row; saveSelectedValues depends on
        // that order.
        radioList.add(radioButton);
        return radioButton;
    }

    /**
     * Header cell for one option column; its fixed 70dp width keeps every column at least that
     * wide whatever the label length.
     */
    public View getColumnLabel(String label) {
        TextView textView = new TextView(context);
        textView.setText(label);
        textView.setTextColor(context.getResources().getColor(R.color.textview_textcolor));
        textView.setTextSize(18);
        textView.setGravity(Gravity.CENTER);

        GridLayout.LayoutParams textViewLayout = new GridLayout.LayoutParams();
        textViewLayout.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        textViewLayout.width = dpPixels(70);
        textViewLayout.setGravity(Gravity.CENTER);
        textViewLayout.setMargins(0, 0, 0, 12);
        textView.setLayoutParams(textViewLayout);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        // Applied last, so this asset font replaces the bold default set just above.
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Roboto-Regular.ttf"));
        return textView;
    }

    /**
     * Left-hand label for one row; its width follows the text but is capped at 90dp, so longer
     * names wrap onto more lines instead of widening the column.
     */
    public View getRowLabel(String label) {
        TextView textView = new TextView(context);
        textView.setText(label);
        textView.setTextColor(context.getResources().getColor(R.color.textview_textcolor));
        textView.setTextSize(18);

        GridLayout.LayoutParams textViewLayout = new GridLayout.LayoutParams();
        textViewLayout.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        textViewLayout.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        textView.setMaxWidth(dpPixels(90));
        textViewLayout.setGravity(Gravity.CENTER_VERTICAL);
        textViewLayout.setMargins(2, 2, 10, 2);
        textView.setLayoutParams(textViewLayout);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Roboto-Regular.ttf"));
        return textView;
    }


    /**
     * A 1dp-wide vertical line filling the cell height in dark grey, with layout params for use as
     * a GridLayout cell.
     */
    public View getDivider() {
        View view = new View(context);
        GridLayout.LayoutParams viewParams = new GridLayout.LayoutParams();
        viewParams.height = GridLayout.LayoutParams.MATCH_PARENT;
        viewParams.width = dpPixels(1);
        view.setLayoutParams(viewParams);
        view.setBackgroundColor(Color.rgb(51,51,51));
        view.setPadding(55, 25, 5, 55);
        return view;
    }

    /**
     * Handles a change on any grid button: clears the checked buttons in the changed button's row,
     * restores the changed button's own new state, then rebuilds value from all rows.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        Log.i("ResearchDroid", "Checked Changed listener for radio called");

        unCheckAllExcept((Integer) compoundButton.getTag(R.id.group));
        compoundButton.setChecked(isChecked);
        saveSelectedValues();
    }

    /**
     * Unchecks each checked button whose group tag is the given row; buttons in other rows are
     * left alone.
     */
    public void unCheckAllExcept(Integer exceptGroup) {
        for (com.teltevia.android.researchdroid.Forms.widget.RadioButton radioButton : radioList) {
            if (radioButton.getTag(R.id.group) == exceptGroup) {
                if (radioButton.isChecked()) {
                    radioButton.setChecked(false);
                }
            }
        }
    }

    // Stores the checked values of all rows joined by ";;"
    public void saveSelectedValues() {
        // Rebuilt from scratch in radioList order, which is row by row. Every entry carries a
        // trailing ";;", and an unanswered row before an answered one keeps its place with an
        // empty entry, e.g. "a;;;;c;;".
        value = "";
        int row = 0;
        for (com.teltevia.android.researchdroid.Forms.widget.RadioButton radioButton : radioList) {
            if (radioButton.isChecked()) {
                // Pads with one empty entry for each unanswered row between the last written row
                // and this button's row; row then moves past the row just written.
                for (; row < (Integer) radioButton.getTag(R.id.group); row++) {
                    value += ";;";
                }
                value += String.valueOf(radioButton.getTag(R.id.childKey)) + ";;";
                row++;
            }
        }
    }

    public List<String> getValueList() {
        List<String> valueList;
        // An empty value gives an empty list rather than the single empty entry that split would
        // return.
        if (value.isEmpty()) {
            valueList = new ArrayList<>();
        } else {
            // split drops trailing empty strings, so "a;;;;" gives [a] and rows beyond the list
            // count as unanswered; the returned list has a fixed size.
            valueList = Arrays.asList(value.split(";;"));
        }
        return valueList;
    }

    @Override
    public void save() {
        // Writes the answer keyed by this page position; the context must be a JsonFormActivity or
        // the cast throws.
        try {
            ((JsonFormActivity) context).writeValue(String.valueOf(currentPosition), name, value, single);
        } catch (JSONException e) {
            // A failure here is printed, and the two writes below still run.
            e.printStackTrace();
        }

        ((JsonFormActivity) context).writeSaveddata("", name, value);
        ((JsonFormActivity)context).saveDataAsJson(name, value, "String");
    }

    @Override
    public Boolean isValid() {
        // A required field needs a non-empty value; an optional one always passes.
        boolean isNotValid = value.isEmpty() && is_required();
        if (isNotValid) {
            errorView.setError(error);
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorView.setVisibility(View.GONE);
        }

        return !isNotValid;
    }

    /**
     * Converts dp to pixels rounded to the nearest whole pixel: 1dp at density 1.5 gives 1.5 + 0.5
     * = 2.0, which becomes 2, and 70dp at 1.5 gives 105.5, which becomes 105.
     */
    public int dpPixels(float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Each entry must be a JSON object or getJSONObject throws and ends the loop; a missing
     * display_name becomes "" and a missing or non-numeric value becomes 0.
     */
    public void parseRowOptions(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            String displayName = jsonObject.optString("display_name");
            Integer value = jsonObject.optInt("value");

            RowOptions rowOptions = new RowOptions(displayName, value);
            mRowOptionsList.add(rowOptions);
        }
    }

    public List<RowOptions> getRowOptions() {
        return mRowOptionsList;
    }
}
