/*
 * Drives JsonFormActivity in Robolectric tests the way a caller and a user would. start passes a
 * survey JSON string in the survey_json extra, sets the activity up and drains the main looper.
 * Each action helper performs its click, dialog press or permission answer and then calls idle, so
 * work posted by the activity has run before a test reads the screen. all and one search only the
 * main_layout subtree in pre-order, so their indexes count views of the current step. Outcomes are
 * read from the result code and from the status and json_data extras the activity sets.
 */
package com.teltevia.android.researchdroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevia.android.researchdroid.Forms.Activities.JsonFormActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs JsonFormActivity as a caller starts it (extra survey_json) and works its views as a user
 * would.
 */
public class FormRunner {
    /**
     * Public so tests can call the activity itself, for example onBackPressed and isFinishing.
     */
    public final JsonFormActivity activity;

    private FormRunner(JsonFormActivity activity) {
        this.activity = activity;
    }

    /**
     * setup() takes the activity through its lifecycle to resumed and visible. The idle() after it
     * runs what was posted meanwhile, so the first step is on screen when start returns.
     */
    public static FormRunner start(String surveyJson) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JsonFormActivity.class)
                .putExtra("survey_json", surveyJson);
        FormRunner runner = new FormRunner(Robolectric.buildActivity(JsonFormActivity.class, intent).setup().get());
        idle();
        return runner;
    }

    /** A file under src/test/resources/surveys. */
    public static String survey(String name) throws Exception {
        // The leading slash makes the name absolute on the classpath. An unknown name gives a null
        // stream, and read then throws NullPointerException.
        InputStream in = FormRunner.class.getResourceAsStream("/surveys/" + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    public static void idle() {
        // Runs the tasks already queued on the main looper, so handlers posted by the last action
        // take effect before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The fields of the step on screen. */
    public LinearLayout page() {
        return activity.findViewById(R.id.main_layout);
    }

    public String title() {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    public void click(int id) {
        // Searches the whole activity, not only page(), so views outside main_layout can be
        // clicked too. An id that is not present gives a NullPointerException.
        activity.findViewById(id).performClick();
        idle();
    }

    public void next() {
        click(R.id.form_next);
    }

    /** The views of the given class on the current step, in layout order. */
    public <T extends View> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(page(), type, found);
        return found;
    }

    public <T extends View> T one(Class<T> type, int index) {
        // Walks the page again on each call. An index past the last match throws
        // IndexOutOfBoundsException; for example, one(CheckBox.class, 2) is the third CheckBox in
        // layout order.
        return all(type).get(index);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        // Pre-order: a view is added before its children, and children follow their index order,
        // so positions match the order the views sit in their parents.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog on screen. */
    public static void dialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The support and framework AlertDialog are separate classes, each with its own getButton,
        // so the latest dialog is cast to whichever it is. Any other dialog type throws
        // ClassCastException.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /** Picks an item of the list dialog on screen. */
    public static void dialogItem(int position) {
        // Only a support AlertDialog is handled here. The position is also passed as the item id.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, position, position);
        idle();
    }

    /** Answers the permission request on screen with Allow, as the user would. */
    public void allowPermissions() {
        ShadowActivity host = shadowOf(activity);
        // Robolectric records requestPermissions as a started-for-result intent carrying the
        // requested names, and taking it removes it, so each call answers one pending request.
        // Every name is granted on the application, so later permission checks pass. The new int
        // array holds zeros, which is PERMISSION_GRANTED for each name.
        Intent request = host.getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        int[] results = new int[names.length];
        host.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle();
    }

    public int resultCode() {
        // The value is whatever setResult last stored. status and jsonData need a result intent;
        // without one, getResultIntent is null.
        return shadowOf(activity).getResultCode();
    }

    public String status() {
        return shadowOf(activity).getResultIntent().getStringExtra("status");
    }

    public JSONObject jsonData() throws Exception {
        return new JSONObject(shadowOf(activity).getResultIntent().getStringExtra("json_data"));
    }

    public static boolean shown(View view) {
        // INVISIBLE and GONE both count as not shown. The parents' visibility is not checked.
        return view.getVisibility() == View.VISIBLE;
    }
}
