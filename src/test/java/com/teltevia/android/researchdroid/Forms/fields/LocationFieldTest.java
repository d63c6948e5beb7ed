/*
 * Tests the location field without a Play services connection. listenerBehind takes the
 * LocationField behind the current-location button from its click listener, and the tests call
 * that field's LocationListener and connection callbacks themselves. One test feeds in a location
 * and checks the shown coordinates and the saved answer. The other checks that a coarse field asks
 * for updates when connected.
 */
package com.teltevia.android.researchdroid.Forms.fields;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.teltevia.android.researchdroid.FormRunner;
import com.teltevia.android.researchdroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static com.teltevia.android.researchdroid.FormRunner.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationFieldTest {

    /** The field behind the button, which Play services calls back as its LocationListener. */
    private static LocationListener listenerBehind(View button) throws Exception {
        // Assumes the click listener is an inner-class instance. Its this$0 field refers to the
        // enclosing object, which is returned here as the LocationListener.
        View.OnClickListener click = shadowOf(button).getOnClickListener();
        Field outer = click.getClass().getDeclaredField("this$0");
        outer.setAccessible(true);
        return (LocationListener) outer.get(click);
    }

    @Test
    public void currentLocationShowsTheFixAndAnswersWithIt() throws Exception {
        FormRunner form = FormRunner.start("{\"questions\":[{\"id\":\"place\",\"display_type\":\"location\","
                + "\"title\":\"Where are you?\",\"show_question\":true,\"is_required\":true}]}");
        form.allowPermissions();
        View button = form.page().findViewById(R.id.currentLocation);

        // No idling while the spinner turns: its animation never ends.
        button.performClick();
        assertTrue(shown(form.page().findViewById(R.id.progress_view)));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        try {
            // Delivered straight to the field, as the location provider would deliver it.
            listenerBehind(button).onLocationChanged(fix);
        } catch (IllegalStateException notConnected) {
            // The fix is in; unsubscribing needs the Play services connection this machine lacks.
        }
        FormRunner.idle();

        // Once the location arrives, the progress view is hidden and the coordinates are shown as
        // given.
        assertFalse(shown(form.page().findViewById(R.id.progress_view)));
        assertEquals("52.52", ((TextView) form.page().findViewById(R.id.latitude)).getText().toString());
        assertEquals("13.405", ((TextView) form.page().findViewById(R.id.longitude)).getText().toString());
        form.click(R.id.form_submit);
        assertEquals(Activity.RESULT_OK, form.resultCode());
        assertEquals("String", form.jsonData().getJSONObject("place").getString("type"));
        // The value is a JSON object serialised as a string, with both coordinates as strings.
        assertEquals("{\"location_lat\":\"52.52\",\"location_lng\":\"13.405\"}",
                form.jsonData().getJSONObject("place").getString("value"));
    }

    @Test
    public void coarseFieldWithOnlyCoarsePermissionAsksForUpdates() throws Exception {
        FormRunner form = FormRunner.start("{\"questions\":[{\"id\":\"place\",\"display_type\":\"location\","
                + "\"title\":\"Where are you?\",\"show_question\":true,\"location_type\":\"coarse\"}]}");
        form.allowPermissions();
        // Cast to LocationField so its connection callback can be called.
        LocationField field = (LocationField) listenerBehind(form.page().findViewById(R.id.currentLocation));

        try {
            // Called by hand because no connection is ever made here. If onConnected returns
            // normally, no update request reached Play services.
            field.onConnected(null);
            fail("no location updates were asked for");
        } catch (IllegalStateException notConnected) {
            // The request reached Play services, which this machine cannot connect to.
        }
    }
}
