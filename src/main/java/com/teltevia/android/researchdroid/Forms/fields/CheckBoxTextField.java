/*
 * Shows a multiple-choice question with fixed options plus a free-text answer row made of an edit
 * text and a checkbox. getViews splits the saved value on ";;", checks each option whose value
 * appears in it and removes that entry. Whatever remains is taken by create_text_checkbox as the
 * free-text answer. The option checkboxes and the text row are both appended directly to the
 * inherited views list, which is returned. This class registers no checked-change listener of its
 * own.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.teltevia.android.researchdroid.Forms.Utils.FormUtils;
import com.teltevia.android.researchdroid.Forms.interfaces.CommonListener;
import com.teltevia.android.researchdroid.Forms.widget.CheckBox;
import com.teltevia.android.researchdroid.R;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rey.material.util.ViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class CheckBoxTextField extends MultipleValuesField {

    String type = "text_checkbox";
    CommonListener listener;
    Context context;

    public CheckBoxTextField(Context context, JSONObject jsonObject, CommonListener listener, int position, boolean single) {
        super(jsonObject, context, position, single);
        this.context = context;
        this.listener = listener;
    }

    public List<View> getViews() {

        try {
            String default_value=this.value;
            // Copied into an ArrayList because the fixed-size list from Arrays.asList would throw
            // on the remove below.
            ArrayList<String> default_list=new ArrayList<String>(Arrays.asList(default_value.split(";;")));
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
                if (option.getChecked()) {
                    checkBox.setChecked(option.getChecked());
                }
                // Only the first matching entry is removed, so a value saved twice leaves one copy
                // as leftover text. For example, the saved value "a;;my note" with options a and b
                // checks a and leaves [my note].
                int index=default_list.indexOf(option.getValue());
                if(index != -1) {
                    Log.i("-------",String.valueOf(option.getValue()));
                    Log.i("-------",String.valueOf(default_list));
                    default_list.remove(index);
                    checkBox.setChecked(true);
                }
                checkBox.setLayoutParams(FormUtils.getLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 20, 0, 0, 18));
                views.add(checkBox);
            }


            // Receives the list with every matched option value removed. An exception earlier
            // skips this call, so no text row is added.
            create_text_checkbox(views,default_list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return views;
    }
    /**
     * Expects item_checkboxtext to hold the MaterialEditText as child 0 and the CheckBox as child
     * 1, and the casts fail otherwise. Only the first leftover entry becomes the text, and any
     * further leftovers are dropped.
     */
    public void create_text_checkbox(List<View> views,ArrayList<String> default_list){
        Log.i("--**77","defaultValues");
        Log.i("--**77",String.valueOf(default_list));
        LinearLayout editTextBox =(LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_checkboxtext, null);
        String default_value = null;
        if(!default_list.isEmpty()){
            Log.i("--**77","inside size");
            default_value=default_list.get(0);
        }
        editTextBox.setTag(R.id.key, name);
        editTextBox.setTag(R.id.type, type);
        editTextBox.setTag(R.id.childKey,"");
        MaterialEditText editText =( MaterialEditText) editTextBox.getChildAt(0);
        editText.setHint(text_option_hint);
        editText.setFloatingLabelText(text_option_hint);
        // A generated id keeps each edit text distinct when several such fields are on screen.
        editText.setId(ViewUtil.generateViewId());
        editText.setTag(R.id.key, name);
        editText.setTag(R.id.type, type);

        if(default_value!=null){
            editText.setText(default_value);
        }
        CheckBox checkBox =(CheckBox) editTextBox.getChildAt(1);
        checkBox.setText("");
        checkBox.setTag(R.id.key, name);
        checkBox.setTag(R.id.type, type);
        checkBox.setTag(R.id.is_expected, true);
        checkBox.setTag(R.id.childKey,"ssdf");
        checkBox.setGravity(Gravity.CENTER_VERTICAL);
        checkBox.setTextSize(18);// in sp
        checkBox.setLineSpacing(8, 1);
        checkBox.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.font_family)));
        // The row's checkbox is checked only when the leftover text is non-empty. An empty
        // leftover fills the edit text but leaves the box unchecked.
        if (default_value!=null && !default_value.isEmpty()) {
            checkBox.setChecked(true);
        }
        views.add(editTextBox);

    }


}
