/*
 * Lays out a radio-button matrix in a horizontally scrolling table: a header row of five fixed
 * column captions, then one row for each fixed row label, each row holding one button for every
 * option from the superclass. Each row is a group, and its number is stored as a tag on its
 * buttons. onCheckedChanged clears the other checked buttons in that group, records the group as
 * touched, and has saveValues rebuild value as ";;"-separated entries, one for each row in row
 * order. Saved answers come back by matching the values list against the group counter as buttons
 * are created, so createRadioButton relies on getViews setting group first. isValid for a required
 * field wants as many touched groups as noOfRows, and save writes value to the hosting
 * JsonFormActivity.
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
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.teltevia.android.researchdroid.Forms.Activities.JsonFormActivity;
import com.teltevia.android.researchdroid.Forms.Utils.FormUtils;
import com.teltevia.android.researchdroid.Forms.interfaces.CommonListener;
import com.teltevia.android.researchdroid.Forms.widget.RadioButton;
import com.teltevia.android.researchdroid.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GridRadioFieldDub extends RadioField {

    /**
     * Number of the row being built; createRadioButton copies it onto each button as its group
     * tag.
     */
    private Integer group;
    /**
     * Count of rows a required field must have touched; it matches the three row labels built in
     * getViews.
     */
    Integer noOfRows = 3;
    /**
     * Distinct group numbers that have had any check change, whether checking or unchecking; its
     * size is compared with noOfRows.
     */
    HashSet<Integer> noOfValues = new HashSet<>();

    /**
     * Parsed once when the object is built, from value at that time; saveValues changes value
     * later but does not refresh this list.
     */
    List<String> values=getValueList();

    public GridRadioFieldDub(Context mContext, JSONObject mField, CommonListener listener, int currentPosition, boolean single) {
        super(mContext, mField, listener, currentPosition, single);
    }

    @Override
    public List<View> getViews() {

        // Divider rows span the full width and are 1 pixel high, with 10 pixels above and below.
        TableRow.LayoutParams rowLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1);
        rowLayoutParams.setMargins(0, 10, 0, 10);

        // The table sits in a horizontal scroller whose bar stays visible, so columns wider than
        // the screen can be reached.
        HorizontalScrollView hsv = new HorizontalScrollView(context);
        hsv.setFillViewport(true);
        hsv.setScrollBarSize(8);
        hsv.setScrollbarFadingEnabled(false);
        List<String> columnList = new ArrayList<>();
        columnList.add("Yes");
        columnList.add("No");
        columnList.add("Not sure");
        columnList.add("May be");
        columnList.add("Never");
        List<String> RowList = new ArrayList<>();
        RowList.add("Java");
        RowList.add("Phython");
        RowList.add("Ios");

        TableLayout tab = new TableLayout(context);
        // Every caption and button cell is 130 pixels wide with an 80-pixel right margin,
        // centered.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(
                130, TableRow.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(2, 2, 80, 2);
        layoutParams.gravity = Gravity.CENTER;
        LayoutInflater inflater = LayoutInflater.from(context);
        View multipleValueLayout = inflater.inflate(R.layout.multiplevaluelayout, null);
        // The container is tagged with this field so code holding the view can reach it.
        mainRadioButtonsView = (LinearLayout) multipleValueLayout.findViewById(R.id.MultipleValueContainer);
        mainRadioButtonsView.setTag(R.id.obj,this);
        //adding top-most column in the  grid
        TableRow headerRow = new TableRow(context);
        // A blank cell over the row-label column keeps the captions lined up above the button
        // columns.
        headerRow.addView(getSpaceView(10), layoutParams);
        for (int i = 0; i < 5; i++) {
            headerRow.addView(getLabels(columnList.get(i)),layoutParams);

        }
        tab.addView(headerRow,new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
        tab.addView(getDivider(),rowLayoutParams);
        TableRow.LayoutParams rowLabelParams = new TableRow.LayoutParams(
                200, TableRow.LayoutParams.MATCH_PARENT);

Log.i("gridradio","####################################################################################################*"+String.valueOf(values.size()));
      // Reset so row numbering starts at 0 on each build; rows are numbered 0, 1 and 2.
      group=0;
        //one row of radio buttons per row label
        int count=0;

        // Each row gets its label and then its buttons; group goes up only after the row, so all
        // of a row's buttons share one number.
        for (int i = 0; i < RowList.size(); i++) {
            Log.i("gridradio","value of group  in view method    "+group);
            Log.i("gridradio","size of values list in view method  "+values.size());


            TableRow optionRow = new TableRow(context);
            optionRow.addView(getLabels(RowList.get(i)),rowLabelParams);
            for (BaseOption option : getOptions()) {
                // Options with identifier "text" go through createTextRadioButton with the running
                // count, and the others are plain radio buttons. count runs across rows, so with
                // four options the second row's buttons get 4 to 7.
                if(option.getIdentifier().equals("text") ){
                    Toast.makeText(context,"textOne",Toast.LENGTH_SHORT).show();
                    optionRow.addView(createTextRadioButton(count,option),layoutParams);

                }
                else {
                    optionRow.addView(createRadioButton(option),layoutParams);
                }

               count++;

            }
            group++;
            tab.addView(optionRow,new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
            tab.addView(getDivider(),rowLayoutParams);

        }

        // The table goes into the scroller, the scroller into the container, and the inflated
        // layout is added to views.
        hsv.addView(tab);
        mainRadioButtonsView.addView(hsv);
        views.add(multipleValueLayout);

return  views;
    }

    @Override
    public RadioButton createRadioButton(BaseOption mOption)
    {

        LayoutInflater inflater = LayoutInflater.from(context);
        // The tags set below (key, type, group, expected value and option value) are what
        // unCheckAllExcept and saveValues read.
        RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.item_radiobutton, null);

        radioButton.setTag(R.id.key, name);
        radioButton.setTag(R.id.type, type);
        radioButton.setTag(R.id.group, group);
        radioButton.setTag(R.id.is_expected, mOption.getExpectedValue());
        radioButton.setTag(R.id.childKey, mOption.getValue());
        radioButton.setGravity(Gravity.START);
        radioButton.setTypeface(Typeface.createFromAsset(context.getAssets(),context.getResources().getString(R.string.font_family)));
        radioButton.setOnCheckedChangeListener(this);


        // Saved entries are matched to rows by position: an unanswered row before an answered one
        // has an empty entry, and rows past the list's end were unanswered.
        if (group < values.size()) {
            Log.i("goup",values.get(group));
            Log.i("goup",String.valueOf(group));

            // A button is restored only when its option value is non-empty and equals the saved
            // entry for its row.
            if(!TextUtils.isEmpty(mOption.getValue()) && values.get(group).equals(mOption.getValue())){
                radioButton.setChecked(true);
                alreadyChecked = true;
            }

        }

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.START;
        radioButton.setLayoutParams(layoutParams);

        // radioList keeps creation order, which is row order, and saveValues depends on that.
        radioList.add(radioButton);

        return radioButton;
    }




    public View getLabels(String text){
        LinearLayout.LayoutParams params = FormUtils.getLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                0, 0, 0, 0);
        TextView mView = new TextView(context);
        mView.setText(text);
        mView.setTextColor(context.getResources().getColor(R.color.textview_textcolor));
        mView.setTextSize(18);
        params.gravity = Gravity.CENTER;
        mView.setLayoutParams(params);
        mView.setTypeface(Typeface.DEFAULT_BOLD);
        // This font replaces the bold default set on the line above.
        mView.setTypeface(Typeface.createFromAsset(context.getAssets(), getweight(true)));
        return mView;

    }

    /**
     * An empty text view of the given width used as a spacer cell.
     */
    public View getSpaceView(int width){
        LinearLayout.LayoutParams params = FormUtils.getLayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT,
                0, 0, 0, (int) context.getResources().getDimension(R.dimen.default_bottom_margin));
        com.rey.material.widget.TextView mView = new com.rey.material.widget.TextView(context);
        mView.setTextColor(context.getResources().getColor(R.color.textview_textcolor));
        mView.setTextSize(18);
        mView.setLayoutParams(params);
        mView.setLineSpacing(10, 1);
        mView.setTypeface(Typeface.createFromAsset(context.getAssets(), getweight(true)));
        return mView;
    }
    public View getDivider(){
        View v = new View(context);
        v.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT, 1));
        v.setBackgroundColor(Color.rgb(211,211,211));
        v.setPadding(55, 25, 5, 55);
        return v;
    }




    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.i("ResearchDroid", "Checked Changed listener for radio called");
        // unCheckAllExcept clears every checked button with this group tag, this one included, and
        // the next line restores this button's own state.
        unCheckAllExcept((Integer) buttonView.getTag(R.id.group));
        buttonView.setChecked(isChecked);
        // The group is recorded on any change, so a row counts as touched even when its button is
        // being unchecked.
        noOfValues.add((Integer)buttonView.getTag(R.id.group));
        Log.i("gridradio","listner called ");
        Log.i("gridradio"," value of selected button    "+String.valueOf(buttonView.isChecked()));
        Log.i("gridradio","  child value of selected button    "+buttonView.getTag(R.id.childKey));
        Log.i("gridradio","  group value of selected button    "+buttonView.getTag(R.id.group));



        // value is rebuilt after every change, so save always writes the latest state.
        saveValues();
        Log.i("gridradio","*****************************************"+String.valueOf(values.size()));



    }

    public void unCheckAllExcept(Integer group) {
        for (RadioButton radioButton : radioList) {
           if(radioButton.getTag(R.id.group)==group && radioButton.isChecked()){
               radioButton.setChecked(false);
           }
        }
    }

    public void saveValues(){
        // Rebuilt from scratch in button creation order, with a trailing separator, as in
        // "a;;b;;". An unanswered row before an answered one keeps its place with an empty entry,
        // as in "a;;;;c;;". split drops the trailing empty piece, giving [a, "", c].
        value = "";
        // row is the next row number not yet written. For example, if only the row-1 button with
        // value b is checked, the loop pads one separator and gives ";;b;;".
        int row = 0;
        Log.i("gridradio","save values called"  );
        for (RadioButton radioButton : radioList) {
            if(radioButton.isChecked()){
                for (; row < (Integer) radioButton.getTag(R.id.group); row++) {
                    value += ";;";
                }
                value += radioButton.getTag(R.id.childKey) + ";;";
                row++;
                Log.i("gridradio","value is in savevalues" + value);
                Log.i("gridradio","no of values is in savevalues " + noOfValues);
            }
        }


    }


    public List<String> getValueList(){
        // An empty value gives an empty list; the list from Arrays.asList has a fixed size.
        return value.isEmpty() ? new ArrayList<String>() : Arrays.asList(value.split(";;"));
    }

    @Override
    public void save() {
        Log.i("dwjd","save 00000"+value);
        Log.i("number","save 00000"+noOfValues.size());
        try {
            ((JsonFormActivity) context).writeValue(String.valueOf(currentPosition), name, value, single);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((JsonFormActivity) context).writeSaveddata("", name, value);
        ((JsonFormActivity) context).saveDataAsJson(name, value, "String");
    }



    @Override
    public Boolean isValid() {
        Boolean valid = true;
        // A required grid passes only when every one of the three rows has had a check change;
        // optional grids always pass.
        if (is_required() && noOfValues.size()!=noOfRows) {
            valid = false;

        }

        // The error label is shown or hidden for optional fields too, unlike GridField, where an
        // optional field leaves it alone.
        if (valid)
            errorView.setVisibility(View.GONE);
        else {
            errorView.setError(error);
            errorView.setVisibility(View.VISIBLE);
        }

        return valid;
    }

}
