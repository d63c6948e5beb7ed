/*
 * Robolectric tests for the month calendar of the Review tab, and for CalendarAdapter on its own.
 * Observations seeded with app.track before openReview give the grid its tracked-day dots and its
 * drops. The helpers find a day's cell from the grid's Sunday-first layout and read its marks. The
 * month arrows are checked through the header and the tracked-days label, and a past day is opened
 * into TrackDayFragment. One test switches the default time zone to check the offset in the month
 * query and the posting of a cached day answer. The last test reuses one cell view across
 * positions to check that marks from an earlier date do not stay on it.
 */
package com.melvano.phendo.DashboardPackage;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.melvano.phendo.ModelsAndAdapters.CalendarAdapter;
import com.melvano.phendo.R;
import com.melvano.phendo.TestServer;
import com.melvano.phendo.Utils.AppUtils;
import com.melvano.phendo.Utils.ReadWriteJsonFileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Review tab: the month's grid marked from the server, month arrows, and a past day opened.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewCalendarTest {
    private AppFromStart app;
    private DashboardActivity dashboard;

    @Before
    public void setUp() throws Exception {
        app = new AppFromStart("Rue");
    }

    private void openReview() throws Exception {
        dashboard = AppFromStart.launch();
        AppFromStart.happyTracking(dashboard);
        AppFromStart.tap(dashboard, R.id.review_icon);
        // openReview returns once the previous-month arrow is enabled, which the tests take as the
        // month having loaded.
        TestServer.await(() -> dashboard.findViewById(R.id.previous_month).isEnabled());
    }

    private String text(int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    /** A day of the shown month at noon. */
    private static Calendar dayOf(Calendar month, int day) {
        // Cloned, so the caller's calendar keeps its own fields.
        Calendar c = (Calendar) month.clone();
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 12);
        return c;
    }

    /** The grid's cell of a day of the shown month (the grid starts on the Sunday before the 1st). */
    private View cell(Calendar month, int day) {
        Calendar first = dayOf(month, 1);
        GridView grid = dashboard.findViewById(R.id.calendar_grid);
        // DAY_OF_WEEK is 1 for Sunday. If the 1st is a Wednesday (4), day 1 sits at index 4 - 2 +
        // 1 = 3, after three leading cells. Subtracting the first visible position turns that
        // adapter index into a child index.
        return grid.getChildAt(first.get(Calendar.DAY_OF_WEEK) - 2 + day - grid.getFirstVisiblePosition());
    }

    private boolean tracked(Calendar month, int day) {
        return cell(month, day).findViewById(R.id.saved_tracking).getVisibility() == View.VISIBLE;
    }

    /** 0 no drop, 1 the droplet of bleeding, 2 the full drop of a period day. */
    private int drop(Calendar month, int day) {
        ImageView drop = cell(month, day).findViewById(R.id.droplet);
        if (drop.getVisibility() != View.VISIBLE)
            return 0;
        // The full_drop drawable gives 2. Any other visible drawable counts as the bleeding
        // droplet and gives 1.
        return shadowOf(drop.getDrawable()).getCreatedFromResId() == R.drawable.full_drop ? 2 : 1;
    }

    @Test
    public void theMonthShowsTrackedDaysArrowsChangeMonthAndAPastDayOpens() throws Exception {
        Calendar thisMonth = Calendar.getInstance();
        // One observation on the 3rd of this month, seeded before the review opens.
        app.track(5, 9, ";;Good;;", dayOf(thisMonth, 3));
        openReview();
        View next = dashboard.findViewById(R.id.next_month);
        SimpleDateFormat header = new SimpleDateFormat(" MMM yyyy", Locale.getDefault());

        assertEquals(header.format(thisMonth.getTime()), text(R.id.display_current_date));
        // One tracked day in the month gives the review_1_day string.
        assertEquals(dashboard.getString(R.string.review_1_day), text(R.id.reviewTrackedDaysLabel));
        assertTrue(tracked(thisMonth, 3));
        assertTrue(!tracked(thisMonth, 4));
        // The current month has no next arrow.
        assertEquals(View.INVISIBLE, next.getVisibility());

        // Moved to the 1st before stepping back, so the result is the first day of the previous
        // month, matching the header.
        Calendar lastMonth = (Calendar) thisMonth.clone();
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        lastMonth.add(Calendar.MONTH, -1);
        dashboard.findViewById(R.id.previous_month).performClick();
        // The next arrow is enabled again once the new month has loaded.
        TestServer.await(() -> next.isEnabled());
        assertEquals(header.format(lastMonth.getTime()), text(R.id.display_current_date));
        assertEquals(dashboard.getString(R.string.review_no_days), text(R.id.reviewTrackedDaysLabel));
        assertEquals(View.VISIBLE, next.getVisibility());

        next.performClick();
        TestServer.await(() -> next.isEnabled());
        assertEquals(header.format(thisMonth.getTime()), text(R.id.display_current_date));
        assertEquals(View.INVISIBLE, next.getVisibility());

        dashboard.findViewById(R.id.previous_month).performClick();
        TestServer.await(() -> next.isEnabled());
        // Day 15 of the previous month is a past day. Its cell opens TrackDayFragment, with that
        // date in the header and Review as the back link.
        cell(lastMonth, 15).performClick();
        dashboard.getFragmentManager().executePendingTransactions();
        assertTrue(dashboard.getFragmentManager().findFragmentById(R.id.frame_layout) instanceof TrackDayFragment);
        assertEquals(new SimpleDateFormat("E, MMM d", Locale.getDefault()).format(dayOf(lastMonth, 15).getTime()), text(R.id.display_current_date));
        assertEquals("Review", text(R.id.goBackLink));
    }

    @Test
    public void bleedingMarksADropletAndAPeriodDayAFullDrop() throws Exception {
        Calendar month = Calendar.getInstance();
        // Seeded answers: day 1 Heavy for question 8, day 2 Yes and day 3 No for question 24, and
        // day 4 both Light and lowercase yes. The expected marks are a droplet on day 1, a full
        // drop on days 2 and 4, and no drop on day 3.
        app.track(4, 8, ";;Heavy;;", dayOf(month, 1));
        app.track(13, 24, "Yes", dayOf(month, 2));
        app.track(13, 24, "No", dayOf(month, 3));
        app.track(4, 8, ";;Light;;", dayOf(month, 4));
        app.track(13, 24, "yes", dayOf(month, 4));
        openReview();

        // Four distinct days count as tracked, including day 3, whose only answer is No.
        assertEquals("This month you tracked 4 days. The more you track, the more we all learn about endometriosis", text(R.id.reviewTrackedDaysLabel));
        assertEquals(1, drop(month, 1));
        assertEquals(2, drop(month, 2));
        assertEquals(0, drop(month, 3));
        assertTrue(tracked(month, 3));
        assertEquals(2, drop(month, 4));
        assertEquals(0, drop(month, 5));
    }

    @Test
    public void eastOfUtcTheMonthQueryKeepsItsPlusAndACachedAnswerWhosePostFailsIsKeptAndSentOnce() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is set to one at +05:30, and finally restores the previous zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // A day answer that Track a day kept while offline.
            JSONObject answer = new JSONObject().put("question_survey", 9).put("str_value", ";;good;;").put("children", new JSONArray());
            String body = new JSONObject().put("observations", new JSONArray().put(answer))
                    .put("entry_date", AppUtils.convertTimezone(new Date(), TimeZone.getTimeZone("UTC"))).toString();
            // Puts the answer into trackDayCache.txt. The later wait looks for an entry whose key
            // begins 5__2005__.
            new ReadWriteJsonFileUtils(RuntimeEnvironment.getApplication()).createJsonFileData(5, "trackDayCache.txt", body, 2005, 1);
            dashboard = AppFromStart.launch();
            AppFromStart.happyTracking(dashboard);
            // The request list is fetched before Review opens, so the month query made on opening
            // can be read from it.
            List<Request<?>> requests = TrackingSteps.requests();
            TestServer.get().setOffline(true);
            try {
                AppFromStart.tap(dashboard, R.id.review_icon);
                // While offline, the cached entry must still be there under the same key.
                TestServer.await(() -> TrackingSteps.cache("trackDayCache.txt").contains("\"5__2005__"));
            } finally {
                TestServer.get().setOffline(false);
            }
            String query = "";
            // Iterates over an array copy of the list and gathers every request URL that has a
            // start_date parameter.
            for (Request<?> request : requests.toArray(new Request<?>[0]))
                query += request.getUrl().contains("start_date=") ? request.getUrl() : "";
            // Both dates must keep their offset encoded as %2B0530. In a form-encoded query, a
            // bare + would be read as a space.
            assertTrue(query, query.matches(".*\\?start_date=[-\\dT%3A]+%2B0530&end_date=[-\\dT%3A]+%2B0530&.*"));

            View next = dashboard.findViewById(R.id.next_month);
            TestServer.await(next::isEnabled);
            dashboard.findViewById(R.id.previous_month).performClick();
            // Going to the previous month with the server online posts the cached answer, giving
            // exactly one observation for survey 5.
            TestServer.await(() -> app.store.findObservations(app.participant, 5, null, null, null).size() == 1);
            next.performClick();
            TestServer.idleFor(1000);
            // After returning to this month and waiting 1000 ms, there is still one observation
            // and the cache is {}, so the answer was sent only once.
            assertEquals(1, app.store.findObservations(app.participant, 5, null, null, null).size());
            assertEquals("{}", TrackingSteps.cache("trackDayCache.txt"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aRecycledCellShowsOnlyItsOwnDatesMarks() {
        Calendar today = Calendar.getInstance();
        // A day of this month other than today: the 1st, or the 2nd when today is the 1st.
        Calendar other = dayOf(today, today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        Calendar before = dayOf(today, 1);
        // The day before the 1st falls in the previous month.
        before.add(Calendar.DAY_OF_MONTH, -1);
        SimpleDateFormat day = new SimpleDateFormat("MMM d yyyy", Locale.getDefault());
        ArrayList<String> otherOnly = new ArrayList<>(Arrays.asList(day.format(other.getTime())));
        Context context = RuntimeEnvironment.getApplication();
        // Positions 0, 1 and 2 are other, today and before. other is given as the first and last
        // lists, and today as the middle list.
        CalendarAdapter cells = new CalendarAdapter(context, Arrays.asList(other.getTime(), today.getTime(), before.getTime()),
                today, new ImageView(context), otherOnly, new ArrayList<>(Arrays.asList(day.format(today.getTime()))), otherOnly);
        FrameLayout grid = new FrameLayout(context);
        View cell = cells.getView(0, null, grid);
        TextView number = cell.findViewById(R.id.calendar_date_id);
        ImageView drop = cell.findViewById(R.id.droplet);

        // The view made for position 0 is reused for position 1, and its colour, tracked dot and
        // drop must switch to today's own values.
        cells.getView(1, cell, grid);
        assertEquals(context.getResources().getColor(R.color.appTextColor), number.getCurrentTextColor());
        assertEquals(View.GONE, cell.findViewById(R.id.saved_tracking).getVisibility());
        assertEquals(R.drawable.droplet_outline, shadowOf(drop.getDrawable()).getCreatedFromResId());
        cells.getView(2, cell, grid);
        // The day from the previous month shows no drop.
        assertEquals(View.GONE, drop.getVisibility());
        cells.getView(1, cell, grid);
        // Returning to position 1 after position 2 leaves the date number visible.
        assertEquals(View.VISIBLE, number.getVisibility());
    }
}
