/*
 * Builds a question whose options are image checkboxes in a horizontally scrolling RecyclerView,
 * and keeps the chosen options' values as one string joined by ";;". The constructor parses the
 * JSON question and then builds the optional title and a hidden error TextView. getViews adds the
 * RecyclerView to that same list and creates the adapter. getSelectedItems, setValueList, save and
 * isValid (when the field is required) all read that adapter, so getViews must run before them.
 * save casts the Context to JsonFormActivity and writes the joined value through it.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevia.android.researchdroid.Forms.Activities.JsonFormActivity;
import com.teltevia.android.researchdroid.Forms.Utils.FormUtils;
import com.teltevia.android.researchdroid.Forms.Utils.ImageCheckboxAdapter;
import com.teltevia.android.researchdroid.Forms.widget.ImageCheckboxItemView;
import com.teltevia.android.researchdroid.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageCheckboxField {
    // 声明组件
    private Context mContext;
    /**
     * Index of this question; nextStep adds one to it and save passes it as a string to
     * writeValue.
     */
    private int currentPosition;
    /**
     * Not read here except to pass unchanged to writeValue.
     */
    private boolean single;
    private List<View> views;
    private TextView errorView;
    /**
     * Rebuilt by setValueList from the adapter's current selection; getViews uses its own local
     * list parsed from value instead.
     */
    private List<String> valueList = new ArrayList<String>();

    /**
     * value holds the saved answer with entries separated by ";;", for example "a;;b";
     * setValueList overwrites it with the current selection.
     */
    private String title, value, name, optionalWithId;
    private Boolean isRequired, showQuestionLabel, isMulti ;
    private boolean showErrorMessage, optionalRequired;
    /**
     * Default error text; parseJson replaces it with error_message when optionalRequired is set.
     */
    private String error = "This Field Is Required";
    String errorMessage;
    private List<ImageCheckboxItemView> mImageItemList = new ArrayList<ImageCheckboxItemView>();
    private ImageCheckboxAdapter mAdapter;
    private JSONArray optionsJsonArray;

    // 构造方法
    public ImageCheckboxField(Context context, JSONObject object, int currentPosition, boolean single){
        this.mContext = context;
        this.currentPosition = currentPosition;
        this.single = single;
        parseJson(object);
        initializeBaseViews();
    }

    public String getError() {
        return error;
    }
    public void setError(String error) {
        this.error = error;
    }

    /**
     * Each call adds one more RecyclerView to views and replaces mAdapter, so the adapter used
     * later is the one from the latest call.
     */
    public List<View> getViews() {
        List<String> valueList = new ArrayList<String>();
        // "".split(";;") would give one empty entry, so an empty saved value is kept as an empty
        // list; "a;;b" splits into ["a", "b"], which the adapter gets as the saved selection.
        if(!value.isEmpty()){
            valueList = Arrays.asList(value.split(";;"));
        }
        // 滚动样式
        ContextThemeWrapper cw = new ContextThemeWrapper(mContext, R.style.ScrollbarRecyclerView);
        RecyclerView recyclerView = new RecyclerView(cw);
        // Code that only holds the view can get back to this field through the R.id.obj tag.
        recyclerView.setTag(R.id.obj, this);
        recyclerView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        recyclerView.setHorizontalScrollBarEnabled(true);
        recyclerView.setScrollbarFadingEnabled(false);
        recyclerView.setPadding(0, 0, 0, 20);
        recyclerView.setScrollBarFadeDuration(0);

        // 布局管理器（横向滚动）
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(layoutManager);

        // 适配器
        mAdapter = new ImageCheckboxAdapter(mImageItemList,this.mContext, valueList, isMulti);
        recyclerView.setAdapter(mAdapter);

        // views already holds the title (if shown) and the error view from initializeBaseViews, so
        // the RecyclerView comes last.
        this.views.add(recyclerView);
        return views;
    }

    /**
     * getJSONArray throws when "options" is absent, and the catch then leaves every later field in
     * this block unset. A missing is_required means not required.
     */
    public void parseJson(JSONObject object){
        try{
            this.optionsJsonArray = object.getJSONArray("options");
            this.isRequired = object.optBoolean("is_required");
            this.errorMessage = object.optString("error_message", "");
            this.showErrorMessage = object.optBoolean("show_error_message", true);
            this.title = object.optString("title");
            this.isMulti = object.optBoolean("is_multi");
            this.showQuestionLabel = object.optBoolean("show_question_label");
            this.optionalRequired = object.optBoolean("optionalRequired", false);
            this.optionalWithId = object.optString("optionalWithId");
            this.name = object.optString("id");
            this.value = object.optString("value");
            // If error_message is absent, optString gives "" and the error text becomes empty.
            if(optionalRequired){
                error = errorMessage;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 解析 options 中的 json 对象
        for (int i = 0; i < optionsJsonArray.length(); i++) {
            try {
                JSONObject jsonObject = optionsJsonArray.getJSONObject(i);
                String label = jsonObject.optString("label");
                String selectedImgResId = jsonObject.optString("sel_img_res_id");
                String defImgResId = jsonObject.optString("def_img_res_id");
                String value = jsonObject.optString("value");
                Integer id = jsonObject.getInt("id");
                mImageItemList.add(new ImageCheckboxItemView(label, selectedImgResId, defImgResId, value, id));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a fresh views list: the title only when show_question_label is true, then the error
     * view, hidden until isValid fails.
     */
    public void initializeBaseViews(){
        views = new ArrayList<>();

        if(showQuestionLabel){
            views.add(getTitle(title));
        }
        errorView = addErrorMessage(mContext, 13, error, "error", "text", FormUtils.getLayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0,
                0, 0, 0), "font/Roboto-LightItalic.ttf");
        errorView.setVisibility(View.GONE);
        views.add(errorView);
    }


    /**
     * The red text view gets a fixed id error_field, the given key and type tags, and a typeface
     * loaded from the given asset path.
     */
    public TextView addErrorMessage(Context context, int textsize, String error, String tagkey, String tagtype, LinearLayout.LayoutParams layoutParams, String font) {
        TextView error_messege = new TextView(context);
        error_messege.setText(error);
        error_messege.setTextColor(Color.RED);
        error_messege.setTag(R.id.key, tagkey);
        error_messege.setTag(R.id.type, tagtype);
        error_messege.setId(R.id.error_field);
        error_messege.setTextSize(textsize);
        error_messege.setLayoutParams(layoutParams);
        error_messege.setTypeface(Typeface.createFromAsset(context.getAssets(), font));
        return error_messege;
    }

    /**
     * The label uses size 24, a bottom margin of default_bottom_margin and the font named by the
     * font_question string resource.
     */
    public View getTitle(String title) {
        LinearLayout.LayoutParams layoutParams = FormUtils.getLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, (int) mContext
                        .getResources().getDimension(R.dimen.default_bottom_margin));
        com.rey.material.widget.TextView questionLabel = new com.rey.material.widget.TextView(mContext);
        questionLabel.setText(title);
        questionLabel.setTextColor(mContext.getResources().getColor(
                R.color.textview_textcolor));
        questionLabel.setTextSize(gettextsize());
        questionLabel.setLayoutParams(layoutParams);
        questionLabel.setLineSpacing(10, 1);
        boolean label = true;
        questionLabel.setTypeface(Typeface.createFromAsset(mContext.getAssets(), getweight(label)));
        return questionLabel;
    }
    static int gettextsize() {
        return 24;
    }

    /**
     * The argument is not used; the font path always comes from the font_question resource.
     */
    public String getweight(boolean weight) {
        return mContext.getResources().getString(R.string.font_question);
    }


    /**
     * No skip logic: the next question is always the following position.
     */
    public Integer nextStep() {
        return currentPosition + 1;
    }

    public HashMap<String, String> getSelectedItems() {
        return mAdapter.getSelectedItems();
    }

    /**
     * Collects the values of the adapter's selected map and joins them with ";;". For example,
     * values "x" and "y" give "x;;y", in the HashMap's iteration order. No selection gives "".
     */
    public void setValueList() {
        valueList.clear();
        Set<Map.Entry<String, String>> entrySet = getSelectedItems().entrySet();
        Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> mapentry = iterator.next();
            valueList.add(mapentry.getValue());
        }
        value = TextUtils.join(";;", valueList);
    }

    /**
     * setValueList runs first so the written value matches the current selection. A JSONException
     * from writeValue is only logged, and writeSaveddata and saveDataAsJson (typed "String") still
     * run.
     */
    public void save() {
        setValueList();
        try {
            ((JsonFormActivity) mContext).writeValue(String.valueOf(currentPosition), name, value, single);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((JsonFormActivity) mContext).writeSaveddata("", name, value);
        ((JsonFormActivity) mContext).saveDataAsJson(name ,value, "String");
    }

    /**
     * Fails only when the field counts as required and nothing is selected; then the error text is
     * set and the view is shown if show_error_message allows. A valid required answer hides it
     * again.
     */
    public Boolean isValid() {
        boolean required = isRequired(optionalRequired);
        if (required) {
            if (getSelectedItems().isEmpty()) {
                errorView.setError(error);
                if (showErrorMessage) {
                    errorView.setVisibility(View.VISIBLE);
                }
                return false;
            }else {
                errorView.setVisibility(View.GONE);
            }
            return true;
        }
        return true;
    }

    /**
     * With optionalRequired set, the answer to question optionalWithId decides: a saved "" makes
     * this field required, "yes" makes it optional, and any failure to read it counts as required.
     * Without the flag, is_required decides.
     */
    private boolean isRequired(boolean optional) {
        if (optional) {
            try {
                String savedAnswer = ((JsonFormActivity)mContext).getSavedData().get(optionalWithId);
                optional = savedAnswer.isEmpty();
            } catch (Exception e) {
                e.printStackTrace();
                optional = true;
            }
        }else{
            optional = isRequired;
        }
        return optional;
    }
}
