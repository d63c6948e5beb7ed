package com.melvano.phendo.StartupPackage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvano.phendo.DashboardPackage.DashboardActivity;
import com.melvano.phendo.R;
import com.melvano.phendo.TestServer;
import com.melvano.phendo.Utils.SharedPrefMemory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import stubserver.StudyServer;
import stubserver.StudyStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Already registered": the code emailed for the address signs the participant back in.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyCodeActivityTest {
    private StudyServer server;
    private StudyStore.Participant participant;
    private Context context;

    @Before
    public void setUp() {
        server = TestServer.get();
        context = RuntimeEnvironment.getApplication();
        String email = "returning" + System.nanoTime() + "@example.org";
        Map<String, String> form = new HashMap<>();
        form.put("email", email);
        participant = server.getStore().createParticipant(form);
    }

    /** Asks AlreadyRegisteredActivity for a code; returns the code screen it opens. */
    private VerifyCodeActivity requestCode() throws Exception {
        final Activity registered = Robolectric.buildActivity(AlreadyRegisteredActivity.class).setup().get();
        ((EditText) registered.findViewById(R.id.email_text)).setText(participant.email);
        registered.findViewById(R.id.get_code_link).performClick();
        TestServer.await(() -> shadowOf(registered).peekNextStartedActivity() != null);
        Intent next = shadowOf(registered).getNextStartedActivity();
        assertEquals(participant.email, next.getStringExtra("email"));
        return Robolectric.buildActivity(VerifyCodeActivity.class, next).setup().get();
    }

    private static void enter(VerifyCodeActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.code_text)).setText(code);
        activity.findViewById(R.id.verify_code_link).performClick();
    }

    @Test
    public void theEmailedCodeRestoresTheParticipantAndOpensTheDashboard() throws Exception {
        final VerifyCodeActivity activity = requestCode();
        enter(activity, server.getStore().getLoginCode(participant.email));

        TestServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SharedPrefMemory spm = new SharedPrefMemory(context, 0, false);
        assertEquals(participant.uuid, spm.getParticipantUuid());
        assertEquals(participant.id, spm.getParticipantId());
        assertEquals(participant, server.getStore().participantForToken(spm.getParticipantToken()));
        assertEquals(participant.email, spm.getEmail());
        assertEquals(3, (int) spm.getFlowCheckpoint());
    }

    @Test
    public void aWrongCodeShowsAnErrorAndStays() throws Exception {
        final VerifyCodeActivity activity = requestCode();
        String code = server.getStore().getLoginCode(participant.email);
        enter(activity, code.equals("000000") ? "111111" : "000000");

        final TextView error = activity.findViewById(R.id.code_error);
        TestServer.await(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(error.getText().toString().contains("not right"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotEquals(3, (int) new SharedPrefMemory(context, 0, false).getFlowCheckpoint());
    }
}
