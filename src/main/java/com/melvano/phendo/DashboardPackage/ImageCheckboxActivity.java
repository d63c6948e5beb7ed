/*
 * Shows an image grid question defined by a bundled asset JSON, lets the user select options and
 * returns them as one string result. onCreate parses the asset into the column count, display
 * flags and grid items. It reads the earlier selection from the "value" intent extra, split on
 * ";;", and gives both to ImageGridAdapter, which reports the selection count back through
 * getCountNumber. Done joins the selected values with ";;" and finishes with RESULT_OK under
 * "imageCheckboxValue". Cancel asks for confirmation and finishes with RESULT_CANCELED and no
 * data.
 */
package com.melvano.phendo.DashboardPackage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvano.phendo.Interfaces.CountableInterface;
import com.melvano.phendo.ModelsAndAdapters.ImageGridAdapter;
import com.melvano.phendo.ModelsAndAdapters.ImageGridViewItem;
import com.melvano.phendo.R;
import com.melvano.phendo.Utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ImageCheckboxActivity extends AppCompatActivity implements View.OnClickListener, CountableInterface {

    /**
     * Values of the selected items, filled by setValueList and joined into value.
     */
    private List<String> valueList = new ArrayList<>();
    private List<ImageGridViewItem> mGridViewItemList = new ArrayList<>();

    private List<View> views;
    private Context mContext;
    private JSONArray optionsJsonArray;

    private Boolean isRequired;
    private Integer mNumberOfColumn;
    private RecyclerView mRecyclerView;
    private ImageGridAdapter mAdapter;
    private Button mDoneBtn;
    private TextView errorView;
    private String name;
    private String error = "This Field Is Required";
    private Boolean showLabels;
    private Boolean isShowQuestionLabel;
    private TextView mQuesLabelTxtView;
    private String title;
    private Boolean setBorder;
    private TextView cancelview;
    private int currentPosition;
    /**
     * Holds the earlier selection passed in by the caller on entry, and the joined new selection
     * after save.
     */
    private String value;
    private Boolean isMultiGrid;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setDefaultFont(getResources().getString(R.string.font_family));
        setContentView(R.layout.activity_image_checkbox_field);
        mQuesLabelTxtView = (TextView) findViewById(R.id.questionLabelView);
        errorView = (TextView) findViewById(R.id.errorView);
        mRecyclerView = (RecyclerView) findViewById(R.id.image_recycler_view);
        mDoneBtn = (Button) findViewById(R.id.imageDoneBtn);
        mDoneBtn.setOnClickListener(this);
        cancelview = (TextView) findViewById(R.id.image_cancel_view);
        cancelview.setOnClickListener(this);
        // parseJson must run before initializeBaseViews and before the GridLayoutManager is built,
        // because both read fields it sets.
        String json = AppUtils.loadJSONFromAsset(getApplicationContext(), "track_image_question.json");
        mContext = this;
        parseJson(json);
        initializeBaseViews();
        value = getIntent().getStringExtra("value");
        List<String> selectedValues;
        // The caller must always pass the "value" extra; an empty string means nothing is
        // selected. For example, "a;;b" yields the two values "a" and "b".
        if(value.isEmpty()){
            selectedValues = new ArrayList<>();
        }
        else{
            selectedValues = Arrays.asList(value.split(";;"));
        }
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, mNumberOfColumn);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        // Passes this activity as the CountableInterface so the adapter can update the done button
        // through getCountNumber.
        mAdapter = new ImageGridAdapter(mGridViewItemList, mContext, selectedValues, showLabels, setBorder, isMultiGrid,this);
        mRecyclerView.setAdapter(mAdapter);
    }

    public void initializeBaseViews() {
        // The title is shown only when the flag is true; otherwise the label keeps its layout
        // defaults.
        if(isShowQuestionLabel){
        mQuesLabelTxtView.setText(title);
        mQuesLabelTxtView.setVisibility(View.VISIBLE);
        mQuesLabelTxtView.setTextSize(24);
        mQuesLabelTxtView.setLineSpacing(10F,1);}

    }

    /**
     * "options", "number_of_column" and "is_required" are read with throwing getters. A
     * JSONException there skips the reads after it in that block. The other keys are optional and
     * default to false or an empty string. Each option needs an integer "id"; one without it is
     * skipped, and the rest are added in array order.
     */
    public void parseJson(String json) {

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
            optionsJsonArray = jsonObject.getJSONArray("options");
            mNumberOfColumn = jsonObject.getInt("number_of_column");
            isRequired = jsonObject.getBoolean("is_required");
            title = jsonObject.optString("title");
            name = jsonObject.optString("id");
            setBorder = jsonObject.optBoolean("set_border");
            showLabels = jsonObject.optBoolean("show_label");
            isMultiGrid=jsonObject.optBoolean("is_multi_grid");
            isShowQuestionLabel=jsonObject.optBoolean("is_show_ques_label");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < optionsJsonArray.length(); i++) {
            JSONObject object = null;
            try {

                object = optionsJsonArray.getJSONObject(i);
                String label = object.optString("label");
                String imgName = object.optString("img_res_id");
                String val = object.optString("value");
                Integer id = object.getInt("id");
                mGridViewItemList.add(new ImageGridViewItem(label, val, imgName, id));


            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }
    /**
     * Returns true without checking when the question is not required. Otherwise it shows the
     * error view when nothing is selected and hides it when something is.
     */
    public Boolean isValid() {
        if (!this.isRequired) {
            return true;
        }
        Boolean result = true;

        if (getSelectedItems().isEmpty()) {
            errorView.setError(error);
            errorView.setVisibility(View.VISIBLE);
            result = false;
        }
        else {
            errorView.setVisibility(View.GONE);
        }
        return result;
    }
    public HashMap<String, String> getSelectedItems() {
        return mAdapter.getSelectedItems();
    }
    /**
     * Values are taken in HashMap iteration order, not grid order, so values "x" and "y" may be
     * joined as "x;;y" or "y;;x". An empty selection gives an empty string.
     */
    public void setValueList(){
        for (Map.Entry<String, String> entry : getSelectedItems().entrySet()) {
            valueList.add(entry.getValue());
        }
        value = TextUtils.join(";;", valueList);
    }
    public void save(){
        setValueList();
        Log.i("ImageCheckbox",value);
    }
    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.imageDoneBtn:
                save();
                intent.putExtra("imageCheckboxValue",value);
                finishWithResult(intent,RESULT_OK);
                break;
            case R.id.image_cancel_view:
               onCancelClick();
                break;
        }
    }

    @Override
    public void getCountNumber(Integer count) {
        // With nothing selected, the button offers to report nothing; tapping it returns an empty
        // string as the value.
        if(count == 0){
            mDoneBtn.setText(" Nothing To Report ");
        }
        else{
        mDoneBtn.setText("Done(" + count + ")");}
    }

    /**
     * setResult is called before finish so the caller receives the result and intent.
     */
    public void finishWithResult(Intent intent, int result){
        setResult(result, intent);
        finish();
    }

    /**
     * Only the positive button ends the activity; the negative one just closes the dialog and
     * leaves the selection as it was.
     */
    private void onCancelClick(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(getResources().getString(R.string.cancel_label));

        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        finishWithResult(intent,RESULT_CANCELED);
                    }
                });

        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        alertDialogBuilder.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its font handling applies to the text views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
