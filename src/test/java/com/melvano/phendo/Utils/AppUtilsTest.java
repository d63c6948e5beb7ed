package com.melvano.phendo.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The helpers the tracking screens build their queries, forms and posts with.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void compareCollectionsKeepsTheArrayOrderAndTakesANullSet() {
        // TrackMomentFragment.getDoses reads medication (19) as the sixth group of this query.
        assertEquals(Arrays.asList(1, 14, 2, 3, 4, 19), AppUtils.compareCollections(ConstantFields.MOMENT_SURVEYS,
                new HashSet<>(Arrays.asList("19", "4", "3", "2", "14", "1"))));
        assertEquals(Arrays.asList(14, 19), AppUtils.compareCollections(ConstantFields.MOMENT_SURVEYS,
                new HashSet<>(Arrays.asList("19", "14", "99"))));
        assertTrue(AppUtils.compareCollections(ConstantFields.DAY_SURVEYS, null).isEmpty());
    }

    @Test
    public void datesHaveTheFormsTheirReadersSplit() {
        String utc = AppUtils.convertTimezone(new Date(0), TimeZone.getTimeZone("UTC"));
        assertEquals("1970-01-01T00:00:00+0000", utc);
        assertEquals("00:00:00", utc.split("T")[1].split("\\+")[0]);
        assertEquals("2018-03-07", AppUtils.getDateValue("03-07-2018"));
        assertEquals("2018-03-07", AppUtils.getDateValue("3-7-2018"));
    }

    @Test
    public void formsArePrefilledAndGetTheParticipantsOptions() throws Exception {
        HashMap<Integer, String> values = new HashMap<>();
        values.put(7, "Rice;;Milk");
        HashMap<Integer, List<String>> options = new HashMap<>();
        options.put(7, Arrays.asList("Rice", "Milk", "Bread"));
        JSONArray questions = new JSONObject(AppUtils.createCustomTypeJsonObject(RuntimeEnvironment.getApplication(),
                Collections.singletonList(7), values, options, "questions.json")).getJSONArray("questions");

        JSONObject food = questions.getJSONObject(2);
        assertEquals(7, food.getInt("id"));
        assertEquals("Rice;;Milk", food.getString("value"));
        assertEquals(3, food.getJSONArray("options").length());
        assertEquals("Bread", food.getJSONArray("options").getJSONObject(2).getString("value"));
        assertFalse(questions.getJSONObject(0).has("value"));

        // Without a value map the form stays as written.
        assertEquals(new JSONObject(AppUtils.loadJSONFromAsset(RuntimeEnvironment.getApplication(), "questions.json")).toString(),
                AppUtils.createJsonObject(RuntimeEnvironment.getApplication(), 5, null, "questions.json"));
    }
}
