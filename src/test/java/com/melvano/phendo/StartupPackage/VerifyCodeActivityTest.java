/*
 * Robolectric tests for a returning participant signing in with an emailed code against the shared
 * stub server. setUp creates a new participant in the server's store under a unique email.
 * askForCode goes from JoinStudyActivity through AlreadyRegisteredActivity and submits an address,
 * and requestCode waits for the code screen that follows. mailedCode reads the code the server
 * wrote to its outbox file, and enter types it into VerifyCodeActivity. Server replies arrive
 * through the main looper, so checks after a click wait in TestServer.await instead of asserting
 * at once.
 */
package com.melvano.phendo.StartupPackage;

import android.app.Activity;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StudyServer;
import stubserver.StudyStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Already registered": the code mailed to the address (the stub server's outbox) signs the
 * participant back in; an unknown or malformed address gets no code.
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
        // The server and its store outlive single tests, so the nanoTime suffix keeps each test's
        // participant apart from earlier ones.
        String email = "returning" + System.nanoTime() + "@example.org";
        Map<String, String> form = new HashMap<>();
        form.put("email", email);
        // The form holds only the email; the store creates the rest of the participant.
        participant = server.getStore().createParticipant(form);
    }

    /** From the join screen's "Already registered", asks for a code for the email. */
    private Activity askForCode(String email) {
        Activity join = Robolectric.buildActivity(JoinStudyActivity.class).setup().get();
        join.findViewById(R.id.alreadyRegisteredLink).performClick();
        Activity registered = Robolectric.buildActivity(AlreadyRegisteredActivity.class,
                shadowOf(join).getNextStartedActivity()).setup().get();
        ((EditText) registered.findViewById(R.id.email_text)).setText(email);
        registered.findViewById(R.id.get_code_link).performClick();
        return registered;
    }

    /** Asks for the participant's code; returns the code screen it opens. */
    private VerifyCodeActivity requestCode() throws Exception {
        final Activity registered = askForCode(participant.email);
        // The code screen is started only after the server answers the code request, hence the
        // wait.
        TestServer.await(() -> shadowOf(registered).peekNextStartedActivity() != null);
        Intent next = shadowOf(registered).getNextStartedActivity();
        // The code screen gets the email through the "email" extra; verify needs it alongside the
        // code.
        assertEquals(participant.email, next.getStringExtra("email"));
        return Robolectric.buildActivity(VerifyCodeActivity.class, next).setup().get();
    }

    /** The code in the last message the server's outbox holds for the email. */
    private static String mailedCode(String email) throws Exception {
        // The outbox path comes from the stub.outbox system property, defaulting to
        // target/stub-outbox.txt, and the whole file is read as UTF-8.
        String outbox = new String(Files.readAllBytes(Paths.get(System.getProperty("stub.outbox", "target/stub-outbox.txt"))), "UTF-8");
        // Pattern.quote keeps the dots in the address literal. DOTALL lets the lazy .*? cross
        // lines from the "To:" header to the first "code is" after it.
        Matcher code = Pattern.compile("To: " + Pattern.quote(email) + "\n.*?code is (\\d+)", Pattern.DOTALL).matcher(outbox);
        String last = null;
        // Keeping the last match means a later request's code wins over an older one for the same
        // address. The result is null if the outbox has none.
        while (code.find())
            last = code.group(1);
        return last;
    }

    private static String dialogText(int id) {
        // Reads a text view from the newest dialog Robolectric has recorded.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static void enter(VerifyCodeActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.code_text)).setText(code);
        activity.findViewById(R.id.verify_code_link).performClick();
    }

    @Test
    public void theEmailedCodeRestoresTheParticipantAndOpensTheDashboard() throws Exception {
        final VerifyCodeActivity activity = requestCode();
        enter(activity, mailedCode(participant.email));

        TestServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        SharedPrefMemory spm = new SharedPrefMemory(context, Context.MODE_PRIVATE, false);
        assertEquals(participant.uuid, spm.getParticipantUuid());
        assertEquals(participant.id, spm.getParticipantId());
        // The stored participant token must map back to this same participant on the server.
        assertEquals(participant, server.getStore().participantForToken(spm.getParticipantToken()));
        assertEquals(participant.email, spm.getEmail());
        // Checkpoint 3 is what a completed onboarding stores (see TestServer.registerParticipant).
        assertEquals(3, (int) spm.getFlowCheckpoint());
    }

    @Test
    public void anUnknownEmailIsNotFoundAndAMalformedOneIsRefusedBeforeSending() throws Exception {
        final Activity unknown = askForCode("nobody" + System.nanoTime() + "@example.org");
        // An unknown address is only rejected by the server, so the dialog appears after a reply.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Email not found", dialogText(R.id.alertTitle));
        assertEquals("Please enter correct email address.", dialogText(android.R.id.message));
        assertNull(shadowOf(unknown).getNextStartedActivity());

        // A malformed address is checked before any request; the dialog is there without waiting.
        final Activity malformed = askForCode("returning@example");
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals("Email invalid", dialogText(R.id.alertTitle));
        // Pumps the looper for a second and then requires the same dialog to still be the latest.
        // A second dialog would show that a request went out and a reply came back.
        TestServer.idleFor(1000);
        assertSame(refused, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(malformed).getNextStartedActivity());
    }

    @Test
    public void aWrongCodeShowsAnErrorAndStays() throws Exception {
        final VerifyCodeActivity activity = requestCode();
        String code = server.getStore().getLoginCode(participant.email);
        // Picks a code that differs from the real one: "111111" if the real code is "000000",
        // otherwise "000000".
        enter(activity, code.equals("000000") ? "111111" : "000000");

        final TextView error = activity.findViewById(R.id.code_error);
        TestServer.await(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(error.getText().toString().contains("not right"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A rejected code must not advance onboarding to checkpoint 3.
        assertNotEquals(3, (int) new SharedPrefMemory(context, Context.MODE_PRIVATE, false).getFlowCheckpoint());
    }
}
