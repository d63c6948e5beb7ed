/*
 * Lets the user write a daily journal entry and hands it back to the screen that started it as an
 * activity result. Any earlier text arrives in the "value" extra and fills the field. Done checks
 * that the text is not blank and returns it under "dailyJournalText" with RESULT_OK. Cancel asks
 * for confirmation before returning RESULT_CANCELED, and touching the surrounding layout hides the
 * soft keyboard.
 */
package com.melvano.phendo.DashboardPackage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvano.phendo.R;
import com.melvano.phendo.Utils.AppUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class DailyJournalActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView mCancelItem;
    private Button doneBtn;
    /**
     * Text passed in by the caller, or null when the "value" extra is absent, in which case the
     * field starts empty.
     */
    private String savedText;
    private String journalString;
    /**
     * Message shown on errorView when Done is pressed with a blank entry.
     */
    String error = "This Field Is Required";
    EditText journalText;
    private TextView errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView so the default font is in place when the layout is
        // inflated.
        AppUtils.setDefaultFont(getResources().getString(R.string.font_family));
        setContentView(R.layout.activity_daily_journal);

        journalText = (EditText) findViewById(R.id.dailyJournalText);
        errorView = (TextView) findViewById(R.id.errorView);
        savedText = getIntent().getStringExtra("value");
        if ( savedText != null) {
            journalText.setText(savedText, TextView.BufferType.EDITABLE);
        }

        mCancelItem = (TextView) findViewById(R.id.cancel_view);
        doneBtn = (Button) findViewById(R.id.btn_done);
        doneBtn.setOnClickListener(this);

        mCancelItem.setOnClickListener(this);
        Log.i("Phendo", "Survey JSON: " + getIntent().getStringExtra("survey_json"));
        // Sets only the keyboard input class, leaving the field's other display settings as they
        // are.
        journalText.setRawInputType(InputType.TYPE_CLASS_TEXT);

        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

        // Touching outside the text field dismisses the soft keyboard
        relativeLayout.setOnTouchListener(new RelativeLayout.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent ev) {
                hideKeyboard(v);
                // Returning false leaves the touch unconsumed, so the layout's other touch
                // handling still runs after the keyboard is hidden.
                return false;
            }
        });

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
        }
    }

    private void handleDoneBtnAction() {
        Intent returnIntent = new Intent();

        // Trimming means whitespace-only text counts as empty, so "   " shows the error and the
        // screen stays open.
        if (journalText.getText().toString().trim().isEmpty()) {
            errorView.setError(error);
            errorView.setVisibility(View.VISIBLE);
        } else {
            // The returned text is the untrimmed field content, so leading and trailing spaces
            // reach the caller.
            journalString = journalText.getText().toString();

            if (journalString != null) {
                returnIntent.putExtra("dailyJournalText", journalString);
                this.finishWithResult(returnIntent, Activity.RESULT_OK);
            } else {
                Intent cancelIntent = new Intent();
                returnIntent.putExtra("dailyJournalText", savedText);
                this.finishWithResult(cancelIntent, Activity.RESULT_CANCELED);
            }
        }
    }

    /**
     * Nothing is returned until the user answers the dialog.
     */
    private void onCancelClick() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.cancel_label));

        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent returnIntent = new Intent();
                // Finishes with an empty intent, so the caller gets no journal text on cancel.
                DailyJournalActivity.this.finishWithResult(returnIntent, Activity.RESULT_CANCELED);
            }
        });

        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only dismisses the dialog; the activity and its text stay as they were.
                dialog.cancel();
            }
        });

        alertDialog.show();
    }

    public void finishWithResult(Intent result, int resultCode) {
        // The result has to be set before finish() for the calling activity to receive it.
        setResult(resultCode, result);
        this.finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply the custom font to inflated
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

   protected void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS hides the keyboard unless the user opened it explicitly.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
