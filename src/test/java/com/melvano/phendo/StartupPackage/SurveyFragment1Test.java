/*
 * Robolectric tests that click through StudyActivity's yes/no questions, follow the intent it
 * starts into EligibilityActivity, and check which of three panels is visible and where that
 * panel's link leads. answer builds a new StudyActivity on every call, so one test can walk
 * several answer paths in a row. assertPanel and follow then work on the returned activity.
 * assertGoesOnToConsent also reads the flow checkpoint back from SharedPrefMemory.
 */
package com.melvano.phendo.StartupPackage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.melvano.phendo.R;
import com.melvano.phendo.Utils.SharedPrefMemory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * "Join now": the eligibility answers decide which panel EligibilityActivity shows, and its link
 * goes back to the start or on to consent.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyFragment1Test {

    /** Answers the questions of StudyActivity in turn; returns the EligibilityActivity it opens. */
    private EligibilityActivity answer(boolean... answers) {
        Activity study = Robolectric.buildActivity(StudyActivity.class).setup().get();
        // Clicks happen in argument order, one per answer. answer(false) gives a single click,
        // because the tests expect a "no" to the first question to open eligibility at once.
        for (boolean yes : answers)
            study.findViewById(yes ? R.id.answer_yes : R.id.answer_no).performClick();
        // getNextStartedActivity removes the intent it returns, and gives null if nothing was
        // started, so the next line would throw rather than fail an assertion.
        Intent next = shadowOf(study).getNextStartedActivity();
        assertEquals(EligibilityActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is passed on unchanged, so extras such as ScreenType reach
        // EligibilityActivity.
        return Robolectric.buildActivity(EligibilityActivity.class, next).setup().get();
    }

    private static void assertPanel(Activity eligibility, int shownPanel) {
        // Exactly the expected panel must be VISIBLE and the other two GONE. INVISIBLE on a hidden
        // panel also fails.
        for (int panel : new int[]{R.id.eligibleScreen, R.id.inEligibleScreen, R.id.eligibleControlScreen})
            assertEquals(panel == shownPanel ? View.VISIBLE : View.GONE, eligibility.findViewById(panel).getVisibility());
    }

    /** Clicks the link of the panel on screen; returns the screen it opens. */
    private static Intent follow(Activity eligibility, int panel) {
        ((ViewGroup) eligibility.findViewById(panel)).getChildAt(1).performClick();
        // Relies on the link being child index 1 of the panel's ViewGroup, so reordering that
        // layout breaks every caller.
        return shadowOf(eligibility).getNextStartedActivity();
    }

    private static void assertGoesOnToConsent(Activity eligibility, int panel) {
        Intent consent = follow(eligibility, panel);
        assertEquals(SurveyControllerActivity.class.getName(), consent.getComponent().getClassName());
        assertEquals("TYPE_CONSENT", consent.getStringExtra("ACTIVITY_REQUEST_TYPE"));
        // Continuing to consent must have stored flow checkpoint 1.
        assertEquals(1, (int) new SharedPrefMemory(eligibility, Context.MODE_PRIVATE, false).getFlowCheckpoint());
    }

    @Test
    public void afterARotationTheQuestionsShowOnce() {
        // recreate() replays a configuration change. The container must then hold one child, not
        // the questions restored plus a second copy added on top.
        Activity study = Robolectric.buildActivity(StudyActivity.class).setup().recreate().get();
        assertEquals(1, ((ViewGroup) study.findViewById(R.id.frame_layout2)).getChildCount());
    }

    @Test
    public void tooYoungIsIneligibleAndGoesBackWithoutDiagnosisAControlWithOneEligibleBothGoOnToConsent() {
        EligibilityActivity ineligible = answer(false);
        assertEquals("Ineligible", ineligible.getIntent().getStringExtra("ScreenType"));
        assertPanel(ineligible, R.id.inEligibleScreen);
        assertEquals(MainActivity.class.getName(), follow(ineligible, R.id.inEligibleScreen).getComponent().getClassName());
        // The ineligible path leaves the checkpoint at 0, so onboarding starts over.
        assertEquals(0, (int) new SharedPrefMemory(ineligible, Context.MODE_PRIVATE, false).getFlowCheckpoint());

        EligibilityActivity control = answer(true, false);
        assertEquals("Control", control.getIntent().getStringExtra("ScreenType"));
        assertPanel(control, R.id.eligibleControlScreen);
        // "Yes" then "no" marks the participant as eligible only as a control.
        assertEquals(true, new SharedPrefMemory(control, Context.MODE_PRIVATE, false).getEligibleAsControl());
        assertGoesOnToConsent(control, R.id.eligibleControlScreen);

        EligibilityActivity eligible = answer(true, true);
        assertPanel(eligible, R.id.eligibleScreen);
        assertEquals(false, new SharedPrefMemory(eligible, Context.MODE_PRIVATE, false).getEligibleAsControl());
        assertGoesOnToConsent(eligible, R.id.eligibleScreen);
    }
}
