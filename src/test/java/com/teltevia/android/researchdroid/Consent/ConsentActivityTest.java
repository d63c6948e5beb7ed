/*
 * Robolectric tests of ConsentActivity, driven by the JSON it receives in the "json" extra.
 * screens builds a payload with one screen per given type, each holding a title, short description
 * and HTML long description numbered by position. start and click both idle the looper afterwards,
 * so pager pages and dialogs exist before assertions run. The tests cover slide and dot counts,
 * the learn-more panel, the review slide, and the result code and status extra for agree,
 * disagree, cancel and an empty list.
 */
package com.teltevia.android.researchdroid.Consent;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevia.android.researchdroid.FormRunner;
import com.teltevia.android.researchdroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.teltevia.android.researchdroid.FormRunner.idle;
import static com.teltevia.android.researchdroid.FormRunner.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConsentActivityTest {
    /**
     * The nine screen types the activity is expected to show a slide for.
     */
    private static final String[] TYPES = {"consent_overview", "consent_data_gathering", "consent_privacy",
            "consent_data_use", "consent_time_commitment", "consent_surveys", "consent_tasks",
            "consent_withdrawal", "consent_custom"};

    private static String screens(String... types) {
        StringBuilder json = new StringBuilder("{\"data\":{\"screens\":[");
        for (int i = 0; i < types.length; i++) {
            // For example, screens("consent_overview") yields one screen with "Title 0", "Short 0"
            // and "<p>Long 0</p>".
            json.append(i > 0 ? "," : "").append("{\"type\":\"").append(types[i]).append("\",\"elements\":[")
                    .append("{\"element\":\"title\",\"properties\":{\"text_value\":\"Title ").append(i).append("\"}},")
                    .append("{\"element\":\"short_description\",\"properties\":{\"text_value\":\"Short ").append(i).append("\"}},")
                    .append("{\"element\":\"long_description\",\"properties\":{\"text_value\":\"<p>Long ").append(i).append("</p>\"}}]}");
        }
        return json.append("]}}").toString();
    }

    private static ConsentActivity start(String json) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConsentActivity.class).putExtra("json", json);
        ConsentActivity activity = Robolectric.buildActivity(ConsentActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void oneSlidePerKnownScreenThenReviewAndAgreeDisagreeCancel() throws Exception {
        String[] types = new String[TYPES.length + 1];
        System.arraycopy(TYPES, 0, types, 0, TYPES.length);
        // An unknown type is appended: 10 screens in the JSON.
        types[TYPES.length] = "consent_unknown";
        ConsentActivity consent = start(screens(types));
        ViewPager pager = consent.findViewById(R.id.consent_pager);

        // The expected 10 pages are the 9 known screens plus the review, so the unknown screen
        // gets no page.
        assertEquals(TYPES.length + 1, pager.getAdapter().getCount());
        assertEquals(TYPES.length + 1, ((LinearLayout) consent.findViewById(R.id.consent_dots)).getChildCount());
        assertEquals("Title 0", ((TextView) pager.findViewById(R.id.consentHeading)).getText().toString());
        assertNotNull(((ImageView) pager.findViewById(R.id.consent_image)).getDrawable());
        assertFalse(shown(consent.findViewById(R.id.consent_agree)));

        // Opening learn-more hides the bottom bar and shows the long description with its HTML
        // tags removed.
        click(consent, R.id.link_view);
        assertTrue(shown(pager.findViewById(R.id.relativelearmmore)));
        assertFalse(shown(consent.findViewById(R.id.bottom)));
        assertEquals("Long 0", ((TextView) pager.findViewById(R.id.html_text)).getText().toString());
        click(consent, R.id.learn_moreBack);
        assertTrue(shown(consent.findViewById(R.id.bottom)));

        // Nine "next" clicks move from page 0 to page 9, the review.
        for (int i = 0; i < TYPES.length; i++) {
            click(consent, R.id.consent_next_slide);
        }
        assertEquals(TYPES.length, pager.getCurrentItem());
        assertTrue(shown(consent.findViewById(R.id.consent_agree)));
        assertFalse(shown(consent.findViewById(R.id.consent_next_slide)));
        LinearLayout review = pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.review_layout);
        // The review holds two views per known screen: 18 for 9.
        assertEquals(2 * TYPES.length, review.getChildCount());

        click(consent, R.id.consent_agree);
        // Agreeing needs the positive button of a confirmation dialog before the activity finishes
        // with RESULT_OK.
        FormRunner.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(consent.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(consent).getResultCode());

        consent = start(screens(TYPES));
        pager = consent.findViewById(R.id.consent_pager);
        // Jumps straight to the review page without clicking through.
        pager.setCurrentItem(TYPES.length);
        idle();
        click(consent, R.id.consent_disagree);
        FormRunner.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(consent).getResultCode());
        assertEquals("CONSENT_DISAGREE", shadowOf(consent).getResultIntent().getStringExtra("status"));

        consent = start(screens(TYPES));
        // Cancel finishes without a confirmation dialog.
        click(consent, R.id.consent_cancel);
        assertTrue(consent.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(consent).getResultCode());
        assertEquals("CONSENT_CANCEL", shadowOf(consent).getResultIntent().getStringExtra("status"));
    }

    @Test
    public void screensMissingElementsShowOnlyTheirOwnTexts() {
        ConsentActivity consent = start("{\"data\":{\"screens\":["
                + "{\"type\":\"consent_custom\",\"elements\":[{\"element\":\"short_description\",\"properties\":{\"text_value\":\"Short 0\"}}]},"
                + "{\"type\":\"consent_overview\",\"elements\":[{\"element\":\"title\",\"properties\":{\"text_value\":\"Title 1\"}},"
                + "{\"element\":\"long_description\",\"properties\":{\"text_value\":\"<p>Long 1</p>\"}}]},"
                + "{\"type\":\"consent_privacy\",\"elements\":[{\"element\":\"short_description\",\"properties\":{\"text_value\":\"Short 2\"}}]}]}}");
        ViewPager pager = consent.findViewById(R.id.consent_pager);

        assertEquals("Short 0", ((TextView) pager.findViewById(R.id.consent_body)).getText().toString());
        // The first screen has no long description, so its learn-more link is hidden.
        assertFalse(shown(pager.findViewById(R.id.link_view)));

        // Three screens put the review at page 3.
        pager.setCurrentItem(3);
        idle();
        LinearLayout review = pager.findViewById(R.id.review_layout);
        // Six views for three screens, title then short text per screen. The third screen has no
        // title, so its view at index 4 is empty.
        assertEquals(6, review.getChildCount());
        assertEquals("", ((TextView) review.getChildAt(4)).getText().toString());
        assertEquals("Short 2", ((TextView) review.getChildAt(5)).getText().toString());
    }

    @Test
    public void noScreensEndsWithNoConsentScreens() {
        // An empty screens array makes the activity finish at once with status NO_CONSENT_SCREENS.
        ConsentActivity consent = start(screens());

        assertTrue(consent.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(consent).getResultCode());
        assertEquals("NO_CONSENT_SCREENS", shadowOf(consent).getResultIntent().getStringExtra("status"));
    }
}
