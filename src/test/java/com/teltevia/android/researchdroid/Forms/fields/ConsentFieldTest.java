/*
 * Tests the consent steps of JsonFormActivity, using consent.json and inline surveys. It covers
 * the consent screen's image, short text and learn-more panel, the review step's agree and
 * disagree buttons with their confirm dialogs, a consent button whose action finish asks to repeat
 * consent, and a review step with no options of its own. Each path is checked by what is shown and
 * by the step reached or the result status set.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltevia.android.researchdroid.FormRunner;
import com.teltevia.android.researchdroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.teltevia.android.researchdroid.FormRunner.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConsentFieldTest {

    private static String text(FormRunner form, int id) {
        return ((TextView) form.page().findViewById(id)).getText().toString();
    }

    @Test
    public void consentScreenLearnMoreThenReviewAgreeMovesOnAndDisagreeEndsTheForm() throws Exception {
        // consent.json holds a consent screen, a review step and a closing Thank you instruction.
        FormRunner form = FormRunner.start(FormRunner.survey("consent.json"));

        ImageView image = form.page().findViewById(R.id.consent_image);
        assertTrue(shown(image));
        assertNotNull(image.getDrawable());
        assertEquals("Taking part", text(form, R.id.consent_title));
        assertEquals("Taking part is voluntary.", text(form, R.id.consent_body));
        assertFalse(shown(form.page().findViewById(R.id.layout_long_description)));

        // Learn more replaces the short text with the long description and hides the top bar
        // tb_top. Done brings both back.
        form.click(R.id.learn_more_link);
        assertTrue(shown(form.page().findViewById(R.id.layout_long_description)));
        assertFalse(shown(form.page().findViewById(R.id.shortTextLayout)));
        assertEquals("You can stop at any time.", text(form, R.id.consent_body_long));
        assertFalse(shown(form.activity.findViewById(R.id.tb_top)));
        form.click(R.id.consent_done);
        assertTrue(shown(form.page().findViewById(R.id.shortTextLayout)));
        assertTrue(shown(form.activity.findViewById(R.id.tb_top)));
        form.next();

        assertEquals("Step 2 of 3", form.title());
        // The review step swaps the normal button bar, buttonform, for the agree panel.
        assertTrue(shown(form.activity.findViewById(R.id.agree_button_panel)));
        assertFalse(shown(form.activity.findViewById(R.id.buttonform)));
        LinearLayout review = form.page().findViewById(R.id.review_layout);
        // review_layout holds four TextViews built from consent.json, and the first and last are
        // checked.
        assertEquals(4, review.getChildCount());
        assertEquals("What you will do", ((TextView) review.getChildAt(0)).getText().toString());
        assertEquals("Stored without your name.", ((TextView) review.getChildAt(3)).getText().toString());

        form.click(R.id.agree);
        // Agree asks for confirmation, and the positive button moves on to step 3.
        FormRunner.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Step 3 of 3", form.title());
        assertEquals("Thank you", text(form, R.id.instructionTitle));

        // A fresh runner takes the disagree path. A confirmed disagree finishes cancelled with
        // CONSENT_DISAGREE.
        form = FormRunner.start(FormRunner.survey("consent.json"));
        form.next();
        form.click(R.id.disagree);
        FormRunner.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(form.activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, form.resultCode());
        assertEquals("CONSENT_DISAGREE", form.status());
    }

    @Test
    public void consentButtonWithActionFinishAsksForConsentAgain() throws Exception {
        FormRunner form = FormRunner.start("{\"questions\":[{\"id\":\"again\",\"display_type\":\"consent_screen\","
                + "\"title\":\"Please read again\",\"consent_button\":true,\"consent_button_text\":\"Start over\","
                + "\"action\":\"finish\"},{\"id\":\"end\",\"display_type\":\"text\",\"title\":\"End\"}]}");

        // With consent_button set, buttonform stays hidden, even after the learn-more panel is
        // closed, and consent_next carries consent_button_text.
        assertFalse(shown(form.activity.findViewById(R.id.buttonform)));
        form.click(R.id.learn_more_link);
        form.click(R.id.consent_done);
        assertFalse(shown(form.activity.findViewById(R.id.buttonform)));
        assertEquals("Start over", text(form, R.id.consent_next));
        // With action finish, the consent button ends the form cancelled with
        // RESULT_REPEAT_CONSENT.
        form.click(R.id.consent_next);

        assertTrue(form.activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, form.resultCode());
        assertEquals("RESULT_REPEAT_CONSENT", form.status());
    }

    @Test
    public void reviewWithoutOptionsShowsTheBundledReview() throws Exception {
        FormRunner form = FormRunner.start("{\"questions\":[{\"id\":\"review\",\"display_type\":\"consent_review\"}]}");

        // With no options given, review_layout is filled from a bundled review of six TextViews,
        // which starts with the same heading as consent.json.
        LinearLayout review = form.page().findViewById(R.id.review_layout);
        assertEquals(6, review.getChildCount());
        assertEquals("What you will do", ((TextView) review.getChildAt(0)).getText().toString());
    }
}
