/*
 * Shows a medication list handed in by the caller, lets the user mark items, and returns the
 * marked ones as the activity result. onCreate takes the list from the medication_item_list extra
 * and binds it to a MedicationAdapter. Done filters the adapter's items by isItemClicked, and
 * Cancel asks for confirmation first. Both paths end in finishWithResult, which sets the result
 * and then finishes.
 */
package com.melvano.phendo.DashboardPackage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvano.phendo.ModelsAndAdapters.MedicationAdapter;
import com.melvano.phendo.ModelsAndAdapters.MedicationItem;
import com.melvano.phendo.R;
import com.melvano.phendo.Utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MedicationQuestionActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView mTitleView;
    private TextView mSubtitleView;
    private TextView mCancelItem;
    private Button doneBtn;
    private RecyclerView mRecyclerView;
    private List<MedicationItem> mMedicationItemList;
    private MedicationAdapter medicationAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default font is set before the layout is inflated so the inflated views pick it up.
        AppUtils.setDefaultFont(getResources().getString(R.string.font_family));
        setContentView(R.layout.activity_medication_question);

        mMedicationItemList = new ArrayList<>();
        // The extra replaces the list made just above; the caller sends it under this key, the
        // same key the result uses on the way back.
        mMedicationItemList = getIntent().getParcelableArrayListExtra("medication_item_list");
        mRecyclerView = (RecyclerView) findViewById(R.id.medication_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setSmoothScrollbarEnabled(false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        medicationAdapter = new MedicationAdapter(mMedicationItemList);
        mRecyclerView.setAdapter(medicationAdapter);

        mCancelItem = (TextView)findViewById(R.id.cancel_view);

        doneBtn = (Button) findViewById(R.id.btn_done);
        doneBtn.setOnClickListener(this);
        mCancelItem.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_done:
                handleDoneBtnAction();
                break;
            case R.id.cancel_view:
                onCancelClick();
                break;
            default:
                break;
        }
    }

    private void handleDoneBtnAction() {
        Intent intent = new Intent();
        // Reads the adapter's own list, since marks made by tapping rows are held on those items.
        List<MedicationItem> adapterItems = medicationAdapter.getMedicationItemList(); // List of type MedicationItem
        ArrayList<MedicationItem> selectedItems = new ArrayList<>();
        Log.i("Phendo", "Size of list before: " + adapterItems.size());
        for(MedicationItem medicationItem: adapterItems) {
            // Keeps only marked items; for example five items with two marked return a list of
            // two.
            if(medicationItem.isItemClicked()) {
                selectedItems.add(medicationItem);
            }
        }
        Log.i("Phendo", "Size of list after: " + selectedItems.size());
        // With nothing marked, Done acts like a confirmed cancel and returns RESULT_CANCELED with
        // an empty intent.
        if(selectedItems.size() > 0) {
            intent.putParcelableArrayListExtra("medication_item_list", selectedItems);
            finishWithResult(intent, Activity.RESULT_OK);
        } else {
            Intent cancelIntent = new Intent();
            finishWithResult(cancelIntent, Activity.RESULT_CANCELED);
        }

    }

    /**
     * setResult comes before finish so the caller receives this code and data in its result
     * callback.
     */
    public void finishWithResult(Intent data, int resultCode) {
        setResult(resultCode, data);
        finish();
    }

    private void onCancelClick(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Add the buttons
        builder.setTitle(getResources().getString(R.string.cancel_label));
        // Yes ends the screen as cancelled; No only closes the dialog and keeps the marks in
        // place.
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent();
                finishWithResult(intent, Activity.RESULT_CANCELED);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                dialog.cancel();
            }
        });

        // Create and show the AlertDialog
        builder.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the font set in onCreate apply to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
