/*
 * Checks the main screen's two launch buttons with Robolectric. The forms button must start
 * JsonFormActivity with the asset survey.json passed as the survey_json extra, and that activity,
 * once built, must open on step 1 of 26 with a Welcome instruction. The consent button must start
 * ConsentActivity, whose pager must hold seven slides.
 */
package com.teltevia.android.researchdroid;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.teltevia.android.researchdroid.Consent.ConsentActivity;
import com.teltevia.android.researchdroid.Forms.Activities.JsonFormActivity;
import com.teltevia.android.researchdroid.Forms.Utils.FormUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startFormsOpensTheEngineOnTheSampleSurveyAndStartConsentTheSlides() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.start_forms).performClick();
        // The shadow only records the intent sent by the click and does not launch anything, so
        // the test builds each activity itself from the recorded intent.
        Intent forms = shadowOf(main).getNextStartedActivity();
        assertEquals(JsonFormActivity.class.getName(), forms.getComponent().getClassName());
        // The extra must match the asset text exactly, as loaded by the same helper the app uses.
        assertEquals(FormUtils.loadJSONFromAsset(main, "survey.json"), forms.getStringExtra("survey_json"));
        JsonFormActivity form = Robolectric.buildActivity(JsonFormActivity.class, forms).setup().get();
        FormRunner.idle();
        assertEquals("Step 1 of 26", ((TextView) form.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("Welcome", ((TextView) form.findViewById(R.id.instructionTitle)).getText().toString());

        main.findViewById(R.id.start_consent).performClick();
        Intent consent = shadowOf(main).getNextStartedActivity();
        assertEquals(ConsentActivity.class.getName(), consent.getComponent().getClassName());
        ConsentActivity slides = Robolectric.buildActivity(ConsentActivity.class, consent).setup().get();
        FormRunner.idle();
        // The pager adapter's count is the number of consent slides.
        assertEquals(7, ((ViewPager) slides.findViewById(R.id.consent_pager)).getAdapter().getCount());
    }
}
