/*
 * Builds a titled grid of image options from JSON, shows it in a RecyclerView through
 * GridRadioAdapter, and stores the chosen option values as one ";;"-joined string. The constructor
 * runs parseJson, which fills the settings and the option item list, and then initializeBaseViews,
 * which creates the title and a hidden error label. getView must run before isValid,
 * getSelectedItems, setValueList or save, because those read mAdapter and only getView creates it.
 * save joins the adapter's selections into value and writes it through the hosting context cast to
 * JsonFormActivity, so the context must be that activity.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevia.android.researchdroid.Forms.Activities.JsonFormActivity;
import com.teltevia.android.researchdroid.Forms.Utils.FormUtils;
import com.teltevia.android.researchdroid.Forms.Utils.GridRadioAdapter;
import com.teltevia.android.researchdroid.R;
import com.melvano.phendo.ModelsAndAdapters.ImageGridViewItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridField {
    private String title;
    private int currentPosition;
    private Context mContext;
    private Boolean setBorder;
    private Boolean showLabels;
    private Boolean isMultiGrid;
    private Boolean isRequired;
    private String name;
    /**
     * The selected values joined with ";;"; it starts from the JSON "value" and is rebuilt by
     * setValueList.
     */
    private String value;
    private JSONArray optionsJsonArray;
    /**
     * Holds the title and error label from initializeBaseViews; getView appends the grid to this
     * same list.
     */
    private List<View> views;
    private GridRadioAdapter mAdapter;
    private Integer mNumberOfColumn;
    private TextView errorView;

    private List<String> valueList = new ArrayList<>();

    private List<ImageGridViewItem> mGridViewItemList = new ArrayList<>();
    /**
     * Default text shown by isValid; setError replaces it.
     */
    private String error = "This Field Is Required";

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public GridField(Context context, JSONObject mField, int currentPosition) {
        this.mContext = context;
        this.currentPosition = currentPosition;
        parseJson(mField);
        initializeBaseViews();
    }

    public List<View> getView() {
        // An empty value preselects nothing; otherwise "x;;y" becomes [x, y] and is handed to the
        // adapter as already chosen.
        List<String> addedValues = value.isEmpty() ? new ArrayList<String>() : Arrays.asList(value.split(";;"));
        RecyclerView rv = new RecyclerView(mContext);
        // Uses number_of_column from the JSON, so one column unless set.
        rv.setLayoutManager(new GridLayoutManager(mContext, mNumberOfColumn));
        mAdapter = new GridRadioAdapter(mGridViewItemList, mContext, addedValues, showLabels, setBorder, isMultiGrid);
        rv.setAdapter(mAdapter);
        // The tag lets code that holds only the RecyclerView get back to this field.
        rv.setTag(R.id.obj,this);
        views.add(rv);
        return views;
    }

    public void parseJson(JSONObject mField) {

        try {
            // getJSONArray throws if "options" is missing or not an array, which ends this block,
            // so the keys after it are not read. Without a column count the grid has one column,
            // and without is_required the field is optional.
            optionsJsonArray = mField.getJSONArray("options");
            mNumberOfColumn = mField.optInt("number_of_column", 1);
            isRequired = mField.optBoolean("is_required");
            title = mField.optString("title");
            name = mField.optString("id");
            setBorder = mField.optBoolean("set_border");
            showLabels = mField.optBoolean("show_label");
            isMultiGrid = mField.optBoolean("is_multi_grid");
            value = mField.optString("value");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each option is read on its own, so a bad entry is logged and skipped while the rest are
        // still added in order.
        for (int j = 0; j < optionsJsonArray.length(); j++) {

            try {
                JSONObject jsonObject = optionsJsonArray.getJSONObject(j);
                String label = jsonObject.optString("label");
                String img_res_id = jsonObject.optString("img_res_id");
                String optionValue = jsonObject.optString("value");
                // getInt throws if "id" is missing or not a number, which skips that option.
                Integer id = jsonObject.getInt("id");
                ImageGridViewItem mItem = new ImageGridViewItem(label,optionValue,img_res_id,id);
                mGridViewItemList.add(mItem);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public Boolean isValid() {
        Boolean valid = true;
        // Only required fields are checked: no selection shows the error label, and a selection
        // hides it. Optional fields leave the label as it was.
        if (isRequired) {
            if (getSelectedItems().isEmpty()) {
                valid = false;
                errorView.setError(error);
                errorView.setVisibility(View.VISIBLE);
            } else errorView.setVisibility(View.GONE);
        }

        return valid;
    }

    public Integer nextStep(){
        // The next step is simply the next position.
        return currentPosition + 1;
    }

    public HashMap<String, String> getSelectedItems() {
        return mAdapter.getSelectedItems();
    }

    public void setValueList() {
        // Takes the map's values in its iteration order and ignores the keys, so the order of
        // selection is not kept.
        valueList.clear();
        for (Map.Entry<String, String> entry : getSelectedItems().entrySet()) {
            valueList.add(entry.getValue());
        }
        // For example, selections x and y give "x;;y", and no selection gives "".
        value = TextUtils.join(";;", valueList);
    }

    public void save() {
        // value is refreshed from the adapter before any write, so it matches what is on screen.
        setValueList();
        try {
            ((JsonFormActivity) mContext).writeValue(String.valueOf(currentPosition), name, value);
        } catch (JSONException e) {
            // A failed writeValue is only logged; the two writes below still run.
            e.printStackTrace();
        }
        ((JsonFormActivity) mContext).writeSaveddata("", name, value);
        ((JsonFormActivity) mContext).saveDataAsJson(name, value,"String");
    }


    public void initializeBaseViews(){
        views = new ArrayList<>();
        // Title first and error label second; getView adds the grid after them.
        views.add(getTitle(title));
        // Error Message
        errorView = addErrorMessage(mContext, 13, error, "error", "text", FormUtils.getLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0),"font/Roboto-LightItalic.ttf");
        // Hidden until isValid finds a required field with nothing selected.
        errorView.setVisibility(View.GONE);
        views.add(errorView);
    }

    /**
     * key and type are stored as view tags, the view gets the error_field id, and font is an asset
     * path loaded as the typeface.
     */
    public TextView addErrorMessage(Context context, int fontsize, String text, String key, String type, LinearLayout.LayoutParams params, String font) {
        TextView mView = new TextView(context);
        mView.setText(text);
        mView.setTextColor(Color.RED);
        mView.setTag(R.id.key, key);
        mView.setTag(R.id.type, type);
        mView.setId(R.id.error_field);
        mView.setTextSize(fontsize);
        mView.setLayoutParams(params);
        mView.setTypeface(Typeface.createFromAsset(context.getAssets(), font));
        return mView;
    }

    public String getweight(boolean isTitle) {
        // isTitle is ignored; this always returns the font_question string resource, which callers
        // use as an asset font path.
        return mContext.getResources().getString(R.string.font_question);
    }

    static int gettextsize() {
        return 24;
    }

    public View getTitle(String s) {
        // Title text at size 24, with a bottom margin taken from default_bottom_margin.
        LinearLayout.LayoutParams params = FormUtils.getLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                0, 0, 0, (int) mContext.getResources().getDimension(R.dimen.default_bottom_margin));
        com.rey.material.widget.TextView mView = new com.rey.material.widget.TextView(mContext);
        mView.setText(s);
        mView.setTextColor(mContext.getResources().getColor(R.color.textview_textcolor));
        mView.setTextSize(gettextsize());
        mView.setLayoutParams(params);
        mView.setLineSpacing(10, 1);
        mView.setTypeface(Typeface.createFromAsset(mContext.getAssets(), getweight(true)));
        return mView;
    }

}
