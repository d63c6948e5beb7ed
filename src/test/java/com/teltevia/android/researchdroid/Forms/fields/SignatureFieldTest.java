/*
 * Runs a two-question survey, a required signature pad followed by an instruction page, through
 * the form engine and checks two paths. In the first, a signature is drawn, cleared and drawn
 * again, and it must then be submitted as a Base64 PNG in the JSON result and also written to
 * signature.txt. In the second, an empty pad must keep the form on step 1 and show the required
 * notice.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.app.Activity;
import android.util.Base64;
import android.view.MotionEvent;

import com.teltevia.android.researchdroid.Consent.SignatureView;
import com.teltevia.android.researchdroid.FormRunner;
import com.teltevia.android.researchdroid.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static com.teltevia.android.researchdroid.FormRunner.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignatureFieldTest {
    /**
     * The signature question is required, so moving on must be refused while the pad is empty. The
     * instruction page gives the form a second step to reach.
     */
    private static final String SURVEY = "{\"questions\":["
            + "{\"id\":\"sig\",\"display_type\":\"signature\",\"title\":\"Please sign\",\"show_question\":true,\"is_required\":true},"
            + "{\"id\":\"end\",\"display_type\":\"instruction\",\"title\":\"Thanks\",\"image\":false}]}";

    /**
     * Sends a single down, move and up stroke through the pad's own touch handling, which is
     * enough to make it non-empty. The second argument is the event time, so the three events are
     * 0, 10 and 20 ms apart.
     */
    private static void draw(SignatureView pad) {
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 140, 30, 0));
    }

    @Test
    public void drawnSignatureIsSavedAsBase64PngAndInSignatureTxt() throws Exception {
        FormRunner form = FormRunner.start(SURVEY);
        SignatureView pad = form.page().findViewById(R.id.signature_view);

        draw(pad);
        assertFalse(pad.is_empty());
        // Clearing and then redrawing checks both that the clear button resets the pad and that a
        // fresh stroke still counts afterwards.
        form.click(R.id.btnClear);
        assertTrue(pad.is_empty());
        draw(pad);
        form.next();
        form.click(R.id.form_submit);

        assertEquals(Activity.RESULT_OK, form.resultCode());
        JSONObject answer = form.jsonData().getJSONObject("sig");
        assertEquals("String", answer.getString("type"));
        byte[] png = Base64.decode(answer.getString("value"), Base64.DEFAULT);
        // A PNG file begins with byte 0x89 followed by the ASCII letters PNG, so bytes 1 to 3 must
        // spell PNG.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        File stored = form.activity.getFileStreamPath("signature.txt");
        // The stored file must hold exactly the Base64 text sent as the answer, read back as
        // UTF-8.
        assertEquals(answer.getString("value"), new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
    }

    @Test
    public void emptySignatureIsRefused() throws Exception {
        FormRunner form = FormRunner.start(SURVEY);

        // No stroke has been drawn, so this step must be refused.
        form.next();

        // A title still reading step 1 of 2 shows that the form did not advance.
        assertEquals("Step 1 of 2", form.title());
        assertTrue(shown(form.page().findViewById(R.id.signature_required)));
    }
}
