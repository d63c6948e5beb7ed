/*
 * Builds a single-line text question from JSON. The constructor reads the title, id, hint, value,
 * skip rules and keyboard settings, then initialize inflates a MaterialEditText, tags it, attaches
 * validators and fills in the saved value. getView returns the optional title label, optional
 * sub-title and the edit text. validate runs the edit text's validators and, on success, writes
 * the text through the hosting JsonFormActivity. nextStep picks the next question index and
 * follows skip_options when can_skip is set.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import com.teltevia.android.researchdroid.Forms.Activities.JsonFormActivity;
import com.teltevia.android.researchdroid.Forms.Utils.FormUtils;
import com.teltevia.android.researchdroid.Forms.Utils.ValidationStatus;
import com.teltevia.android.researchdroid.Forms.edittextValidator.MinLengthValidator;
import com.teltevia.android.researchdroid.Forms.edittextValidator.RequiredValidator;
import com.teltevia.android.researchdroid.R;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rey.material.util.ViewUtil;
import com.rey.material.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputField {
    Context context;
    MaterialEditText editText;
    /**
     * hint holds the question title shown in the label, field holds the question id, and hintValue
     * (below) holds the "hint" text shown inside the edit text.
     */
    String hint, field, type, value;
    String hintValue;
    String sub_title;
    boolean show_question = true,is_required;
    private Boolean canSkip;
    private JSONArray skipOption;
    /**
     * min_length and max_length add validators only when this map holds "min" or "max" keys.
     */
    HashMap<String , String> TextFieldOptions;
    public static final int MIN_LENGTH = 0;
    public static final int MAX_LENGTH = 100;
    private Integer currentPosition;
    private boolean single;
    private boolean isNumberKeyboard;
    String imeActionName;
    int imeAction;



    /**
     * Falls back to the question id when no title was read.
     */
    public String gethint() {
        if (hint == null)
            hint = field;
        return hint;
    }
    public String getDisplayType() {

        return type;
    }


    public InputField(){

    }
    /**
     * getString throws on a missing title, id or display_type, and the catch then skips every
     * later read, leaving those fields at their defaults; initialize still runs.
     */
    public InputField(Context context, JSONObject jsonObject ,boolean isRequired, Integer currentPosition, boolean single){
        this.context = context;
        this.currentPosition = currentPosition;
        this.is_required = isRequired;
        this.single = single;
        try {
            this.hint = jsonObject.getString("title");
            this.field = jsonObject.getString("id");
            this.type = jsonObject.getString("display_type");
            this.show_question = jsonObject.optBoolean("show_question");
            this.value = jsonObject.optString("value");
            this.hintValue = jsonObject.optString("hint");
            this.sub_title = jsonObject.optString("sub_title", "");
            this.skipOption = jsonObject.optJSONArray("skip_options");
            this.canSkip = jsonObject.optBoolean("can_skip", false);
            this.isNumberKeyboard = jsonObject.optBoolean("isFormatNumber",false);

            this.imeActionName = jsonObject.optString("imei");
            // Only these two strings are mapped; any other value leaves imeAction at 0, which is
            // EditorInfo.IME_ACTION_UNSPECIFIED.
            if(imeActionName.equals("IME_ACTION_NEXT")){
                this.imeAction = EditorInfo.IME_ACTION_NEXT;
            }else if(imeActionName.equals("IME_ACTION_DONE")){
                this.imeAction = EditorInfo.IME_ACTION_DONE;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        initialize();
    }
    /**
     * setDataType is called here, so a subclass override changes the data_type tag. The obj tag
     * lets code holding only the view reach this field. Validators are attached before the saved
     * text is set.
     */
    public MaterialEditText initialize(){

        editText = (MaterialEditText) LayoutInflater.from(context).inflate(R.layout.item_edit_text, null);
        this.gethint();
        editText.setHint(hintValue);
        editText.setFloatingLabelText(hintValue);
        // generateViewId gives each edit text its own id.
        editText.setId(ViewUtil.generateViewId());
        editText.setTag(R.id.key, this.field);
        editText.setTag(R.id.data_type, setDataType());
        editText.setTag(R.id.obj, this);

        // isFormatNumber switches to a numeric keyboard; otherwise plain text.
        if (isNumberKeyboard) editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        else editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setSingleLine(true);
        editText.setImeOptions(imeAction);
        run_validation();

        // TextUtils.isEmpty also covers a null value, so the text is set only for a real saved
        // answer.
        if(!TextUtils.isEmpty(value))
            editText.setText(value);
        return editText;
    }


    /**
     * The order is title label, sub-title, then edit text; the capacity of 2 is only a starting
     * size.
     */
    public List<View> getView() {
        List<View> views = new ArrayList<>(2);
        if (show_question) {
            views.add(getLabel());
        }
        if (!sub_title.isEmpty()) {
            views.add(getSubLabel(sub_title));
        }
        views.add(editText);

        return views;
    }

    /**
     * Works on the edit text passed in, not on the field. On failure it returns the edit text's
     * own error message. On success it writes the text three ways: writeValue (position and
     * single), writeSaveddata, and saveDataAsJson typed by setDataType. A JSONException from the
     * first is only logged.
     */
    public ValidationStatus validate(MaterialEditText editText) {

        if (!editText.validate())
            return new ValidationStatus(false, editText.getError().toString());
        else {
            try {
                ((JsonFormActivity)context).writeValue(String.valueOf(currentPosition), field, editText.getText().toString(), single);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ((JsonFormActivity)context).writeSaveddata("", field, editText.getText().toString());
            ((JsonFormActivity)context).saveDataAsJson(field ,editText.getText().toString(), setDataType());
            return new ValidationStatus(true, null);
        }
    }


    /**
     * Validators are added in order: required, minimum length, maximum length.
     */
    void run_validation(){
        required_validation();
        min_length();
        max_length();
    };


    public void required_validation(){
        if(is_required)
            editText.addValidator(new RequiredValidator("This field is required"));
    }

    /**
     * Integer.parseInt throws NumberFormatException if "min" is not a whole number.
     */
    public void min_length(){
        if(TextFieldOptions != null && TextFieldOptions.containsKey("min"))
        {
            String min = TextFieldOptions.get("min");
            if (min != null && !TextUtils.isEmpty(min)) {
                editText.addValidator(new MinLengthValidator("Please Enter at least "+ min + " characters.", Integer.parseInt(min)));
            }
        }
    }

    public void max_length(){
        if(TextFieldOptions != null && TextFieldOptions.containsKey("max"))
        {
            String max = TextFieldOptions.get("max");
            if (max != null && !TextUtils.isEmpty(max)) {
                editText.addValidator(new MinLengthValidator("Please Enter no more than "+ max + " characters.", Integer.parseInt(max)));
            }
        }
    }



    /**
     * The label shows the question title at size 24.
     */
    public View getLabel() {
        LinearLayout.LayoutParams layoutParams = FormUtils.getLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, (int) context
                        .getResources().getDimension(R.dimen.default_bottom_margin));
        TextView questionLabel = new TextView(context);
        questionLabel.setText(hint);
        questionLabel.setTextColor(context.getResources().getColor(
                R.color.textview_textcolor));
        questionLabel.setTextSize(gettextsize());
        questionLabel.setLineSpacing(10, 1);
        questionLabel.setLayoutParams(layoutParams);
        boolean label = false;
        questionLabel.setTypeface(Typeface.createFromAsset(context.getAssets(),
                getweight(label)));
        return questionLabel;
    }

    int gettextsize() {
        return 24;
    }

    /**
     * The argument is not used; the font path always comes from the font_question resource.
     */
    String getweight(boolean weight) {
        return context.getResources().getString(
                R.string.font_question);
    }

    public View getSubLabel(String sub_title){
        LinearLayout.LayoutParams layoutParams = FormUtils.getLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, (int) context
                        .getResources().getDimension(R.dimen.default_bottom_margin));
        TextView questionLabel = new TextView(context);
        questionLabel.setText(sub_title);
        questionLabel.setTextColor(context.getResources().getColor(
                R.color.textview_textcolor));
        questionLabel.setTextSize(gettextsize());
        questionLabel.setLayoutParams(layoutParams);
        questionLabel.setLineSpacing(10, 1);
        boolean label = true;
        questionLabel.setTypeface(Typeface.createFromAsset(context.getAssets(),
                getweight(label)));
        return questionLabel;
    }

    /**
     * Options are scanned in order. The first whose skip_values contain getValue() returns the
     * index of its skip_to_question_id at once, which is null if the id is not in the map. A
     * non-matching option with a non-empty normal_step_question_id sets nextStep, so the last such
     * option wins. Example: position 3, value "no", one option with skip_values ["yes"] and normal
     * step "q5" gives the index of q5.
     */
    public Integer nextStep() {
        // Step forward to next questions including skip
        Integer nextStep = currentPosition + 1;
        if(canSkip){
            HashMap idIndexMap = ((JsonFormActivity)context).getIdIndexMap();
            for(int i = 0; i < skipOption.length(); i++){
                JSONObject opJsonObject = skipOption.optJSONObject(i);
                if(checkValuePresent(opJsonObject)){
                    String skipQuestionId = opJsonObject.optString("skip_to_question_id");
                    return (Integer) idIndexMap.get(skipQuestionId);
                }else{
                    String normalNextId = opJsonObject.optString("normal_step_question_id", "");
                    if(!normalNextId.isEmpty()){
                        nextStep = (Integer) idIndexMap.get(normalNextId);
                    }
                }
            }
        }
        return nextStep;
    }

    /**
     * Each skip value is compared by its string form, so a JSON number 1 matches the text "1".
     */
    private Boolean checkValuePresent(JSONObject opJsonObject){
        Boolean present = false;
        JSONArray jsonArray = opJsonObject.optJSONArray("skip_values");
        for(int i = 0; i < jsonArray.length(); i++){
            try {
                if(jsonArray.get(i).toString().equals(getValue())){
                    present = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return present;
    }

    /**
     * Returns the value read from JSON at construction; it does not read the edit text.
     */
    public String getValue() {
        return value;
    }


    /**
     * Type code for plain text inputs; IntegerField returns 2.
     */
    public int getType(){
        return  1;
    }

    /**
     * The data type label goes into the data_type tag and into saveDataAsJson.
     */
    public String setDataType(){
        return "String";
    }
}
