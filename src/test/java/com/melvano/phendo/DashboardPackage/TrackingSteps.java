package com.melvano.phendo.DashboardPackage;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.melvano.phendo.Network.CallRequestQueue;
import com.melvano.phendo.R;
import com.melvano.phendo.TestServer;
import com.teltevia.android.researchdroid.FormRunner;
import com.teltevia.android.researchdroid.Forms.widget.RadioButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StudyStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The steps a participant takes on the tracking screens: start the app registered, tap, answer the
 * screens a question opens and hand their result back, as the app does.
 */
final class TrackingSteps {
    final DashboardActivity dashboard;
    final StudyStore.Participant participant;

    private TrackingSteps(DashboardActivity dashboard, StudyStore.Participant participant) {
        this.dashboard = dashboard;
        this.participant = participant;
    }

    /** A newly registered participant opens the app, which routes to the dashboard's Track tab. */
    static TrackingSteps start(String name) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String email = name.toLowerCase() + System.nanoTime() + "@example.org";
        TestServer.registerParticipant(app, name, email);
        DashboardActivity dashboard = AppFromStart.launch();
        AppFromStart.happyTracking(dashboard);
        return new TrackingSteps(dashboard, TestServer.get().getStore().findParticipantByEmail(email));
    }

    Fragment tap(int id) {
        dashboard.findViewById(id).performClick();
        dashboard.getFragmentManager().executePendingTransactions();
        FormRunner.idle();
        return dashboard.getFragmentManager().findFragmentById(R.id.frame_layout);
    }

    String text(int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    /** The rows of a question list: each label, with "+" when the row shows its tick. */
    static List<String> rows(RecyclerView list) {
        FormRunner.idle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.questionText2)).getText()
                    + (row.findViewById(R.id.tickImage).getVisibility() == View.VISIBLE ? " +" : ""));
        }
        return rows;
    }

    /** Taps the row of a question list with this label; it opens the screen of its question. */
    IntentForResult open(RecyclerView list, String label) throws Exception {
        FormRunner.idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.questionText2)).getText().toString())) {
                row.performClick();
                return started();
            }
        }
        throw new AssertionError("no row " + label + " in " + rows(list));
    }

    /** The screen the dashboard started for a result, once it has. */
    IntentForResult started() throws Exception {
        TestServer.await(() -> shadowOf(dashboard).peekNextStartedActivityForResult() != null);
        return shadowOf(dashboard).getNextStartedActivityForResult();
    }

    /** The form of a started JsonFormActivity, on screen. */
    static FormRunner form(IntentForResult started) {
        return FormRunner.start(started.intent.getStringExtra("survey_json"));
    }

    static <T extends Activity> T screen(Class<T> type, IntentForResult started) {
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Hands the finished screen's result back to the fragment that asked for it. */
    void finish(IntentForResult started, Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(dashboard).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        FormRunner.idle();
    }

    /** Opens the question with this label, picks its radio option and submits the form. */
    void answerRadio(RecyclerView list, String label, int option) throws Exception {
        IntentForResult started = open(list, label);
        FormRunner form = form(started);
        form.one(RadioButton.class, option).performClick();
        form.click(R.id.form_submit);
        finish(started, form.activity);
    }

    /** Waits until the server holds this many observations of the survey, and returns them. */
    List<StudyStore.Observation> observations(int survey, int count) throws Exception {
        TestServer.await(() -> TestServer.get().getStore().findObservations(participant, survey, null, null, null).size() >= count);
        List<StudyStore.Observation> found = TestServer.get().getStore().findObservations(participant, survey, null, null, null);
        assertEquals(count, found.size());
        return found;
    }

    /** The server stops answering and the phone reports no network, or both come back. */
    static void offline(boolean offline) {
        TestServer.get().setOffline(offline);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(offline ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The requests the app queues from now on, as they go to the server. */
    static List<Request<?>> requests() {
        List<Request<?>> queued = Collections.synchronizedList(new ArrayList<>());
        CallRequestQueue.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED)
                queued.add(request);
        });
        return queued;
    }

    /** A cache file the tracking screens keep for posts that could not be sent, or null. */
    static String cache(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "new_directory_name/" + name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : null;
    }
}
