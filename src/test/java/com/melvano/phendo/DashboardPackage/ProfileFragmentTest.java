package com.melvano.phendo.DashboardPackage;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.melvano.phendo.ModelsAndAdapters.Item;
import com.melvano.phendo.R;
import com.melvano.phendo.TestServer;
import com.melvano.phendo.Utils.SharedPrefMemory;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stubserver.StudyServer;
import stubserver.StudyStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Profile tab: the participant's details, the consent document and the custom lists.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {
    private StudyServer server;
    private StudyStore.Participant participant;
    private DashboardActivity dashboard;

    @Before
    public void setUp() {
        server = TestServer.get();
        Map<String, String> form = new HashMap<>();
        form.put("first_name", "Ada");
        form.put("last_name", "Lovelace");
        form.put("email", "ada" + System.nanoTime() + "@example.org");
        participant = server.getStore().createParticipant(form);

        SharedPrefMemory spm = new SharedPrefMemory(RuntimeEnvironment.getApplication(), 0, true);
        spm.setFirstName("Ada");
        spm.setLastName("Lovelace");
        spm.setEmail(participant.email);
        spm.setStudyToken(server.getStore().newStudyToken());
        spm.setParticipantToken(server.getStore().newParticipantToken(participant));
        spm.commit();

        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.profile_icon).performClick();
        dashboard.getFragmentManager().executePendingTransactions();
    }

    private String text(int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStoredNameAndEmail() {
        assertEquals("Ada Lovelace", text(R.id.profile_name));
        assertEquals(participant.email, text(R.id.profile_email));
    }

    @Test
    public void theConsentDocumentIsDownloadedKeptAndShown() throws Exception {
        server.getStore().saveConsent(participant, Collections.singletonMap("signature", "abc"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        dashboard.findViewById(R.id.view_consent_link).performClick();
        TestServer.await(() -> shadowOf(dashboard).peekNextStartedActivity() != null);

        Intent view = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File pdf = new File(new SharedPrefMemory(dashboard, 0, false).getPdfFilePath());
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void aListOpensForEditingWithTheParticipantsItems() throws Exception {
        server.getStore().addObservations(participant, 1330, JsonParser.parseString(
                "{\"observations\":[{\"question_survey\":241,\"str_value\":\"Pill\",\"children\":["
                        + "{\"question_survey\":242,\"str_value\":\"10 mg\"},"
                        + "{\"question_survey\":243,\"date_value\":\"2018-03-07\"}]}]}").getAsJsonObject());

        ViewGroup lists = dashboard.findViewById(R.id.custom_lists);
        assertEquals("Hormones", ((TextView) lists.getChildAt(0)).getText().toString());
        lists.getChildAt(0).performClick();
        TestServer.await(() -> shadowOf(dashboard).peekNextStartedActivity() != null);

        Intent edit = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(CustomQuestionsActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("hormone", new JSONObject(edit.getStringExtra("survey_json")).getJSONArray("questions").getJSONObject(0).getString("type"));
        ArrayList<Item> items = edit.getParcelableArrayListExtra("custom_item_list");
        assertEquals(1, items.size());
        assertEquals("Pill", items.get(0).getItemName());
        assertEquals("10 mg", items.get(0).getItemDose());
        assertEquals("03-07-2018", items.get(0).getStartedDay());

        CustomQuestionsActivity activity = Robolectric.buildActivity(CustomQuestionsActivity.class, edit).setup().get();
        assertEquals("Back To Profile", ((TextView) activity.findViewById(R.id.continue_view)).getText().toString());
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.back).getVisibility());
    }
}
