/*
 * Saves runs for the signed-in test account through the app's own API client and checks them in
 * the history screen and in the launcher's history panel. These checks cover filtering by
 * completion and running a row's route. saveRuns signs in and saves a finished run, then waits
 * until the fitness service holds it before saving the second. It then waits until the local
 * history store counts both, so the count it returns is what the lists should show. Running a row
 * sets the tracker's waypoints to ROUTE; on the history screen it also finishes the activity, and
 * on the map it redraws the route.
 */
package com.obnonor.runonearth.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.Services;
import com.obnonor.runonearth.login.SignInTest;
import com.obnonor.runonearth.map.MapActivity;
import com.obnonor.runonearth.route.RouteTracker;
import com.pafers.runonearth3.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class HistoryTest {
    /** Start, end and one waypoint, as the route planner keeps them. */
    public static final LinkedList<LatLng> ROUTE = new LinkedList<>(Arrays.asList(
            new LatLng(25.0339079, 121.5623212), new LatLng(25.045, 121.57), new LatLng(25.04, 121.565)));

    @BeforeClass
    public static void services() {
        Services.use();
    }

    /**
     * Signs in as Bob and saves a finished 3 km run of half an hour and an unfinished one of 1 km
     * on a 3 km route, built and kept as the run screen does; returns how many records the
     * service then holds.
     */
    public static int saveRuns(MapActivity activity, int unfinishedSeconds) {
        SignInTest.signIn(activity, SignInTest.BOB, "hunter2");
        // Records already on the service are counted first, so the waits look for growth by the
        // runs saved here rather than for a fixed total.
        int before = Services.FITNESS.records(SignInTest.BOB).size();
        saveRun(3.0, 1800, 12.0);
        Services.await(() -> Services.FITNESS.records(SignInTest.BOB).size() == before + 1);
        saveRun(1.0, unfinishedSeconds, 8.0);
        Services.await(() -> RunOnEarth.getInstance().getHistoryStore().getRecordCount() == before + 2);
        return before + 2;
    }

    private static void saveRun(double km, int seconds, double maxSpeed) {
        // Every record uses ROUTE with a 3 km target, so the 3 km run covers it and the 1 km run
        // falls short.
        RunRecord record = new RunRecord("Taipei City", ROUTE, 3.0, 0);
        // The start time is set back by the run's length, so ending now gives a span equal to the
        // time used.
        record.setCreateTime(new Date(System.currentTimeMillis() - seconds * 1000L));
        record.setTimeUsed(seconds);
        record.setFinishedDistance(km);
        record.updateMaxSpeed(maxSpeed);
        // Calories are 60 per km, so the finished 3 km run shows 180 in the first row.
        record.setBurnedCalories(km * 60);
        record.setEndTimeNow();
        RunOnEarth.getInstance().getProfile().setWorkout(record);
        RunOnEarth.getInstance().getApiClient().saveWorkout(record);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static long completed() {
        // Counts the service's records whose JSON text has completed set to the string true; the
        // filter buttons are compared with this count rather than with a fixed number.
        return Services.FITNESS.records(SignInTest.BOB).stream()
                .filter(r -> r.contains("\"completed\":\"true\"")).count();
    }

    @Test
    public void historyScreenFiltersRecordsAndClosesWhenARowIsRun() {
        ActivityController<MapActivity> launcher = Robolectric.buildActivity(MapActivity.class).setup();
        int total = saveRuns(launcher.get(), 600);
        launcher.get().findViewById(R.id.title_bar_menu_button).performClick();
        launcher.get().findViewById(R.id.statistic_show_routes).performClick();
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        launcher.pause();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();

        ListView list = history.findViewById(R.id.history_list);
        // The list is ready once it holds every record and has at least one row laid out, which
        // getChildAt(0) below needs.
        Services.await(() -> list.getCount() == total && list.getChildCount() > 0);
        history.findViewById(R.id.btn_history_completed).performClick();
        assertEquals(completed(), list.getCount());
        history.findViewById(R.id.btn_history_incompleted).performClick();
        assertEquals(total - completed(), list.getCount());
        history.findViewById(R.id.btn_history_all).performClick();
        assertEquals(total, list.getCount());

        // Idles the main looper so the list is laid out again after the last filter click, before
        // its first row is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Bob's first record is a finished run of 3 km in half an hour; his account is imperial.
        View row = list.getChildAt(0);
        // 3 km is about 1.864 mi, printed as 1.86; 1800 s prints as 30:00; and 60 calories per km
        // give 180.
        assertEquals("Taipei City 100 1.86 mi 30:00 180", text(row, R.id.item_location) + " " + text(row, R.id.item_percent)
                + " " + text(row, R.id.item_pdistance) + " " + text(row, R.id.item_time) + " " + text(row, R.id.item_calories));
        row.findViewById(R.id.item_run).performClick();
        assertEquals(ROUTE, RunOnEarth.getInstance().getRouteTracker().getWaypoints());
        assertTrue(history.isFinishing());
    }

    @Test
    public void turningTheHistoryScreenKeepsOneList() {
        ActivityController<HistoryActivity> history = Robolectric.buildActivity(HistoryActivity.class).setup();
        // Recreating the activity, as a turn of the screen does, must still leave exactly one
        // HistoryFragment, so the restored one is not joined by a second.
        history.recreate();
        assertEquals(1, history.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HistoryFragment).count());
    }

    @Test
    public void mapPageHistoryPanelListsRecordsAndRunsARowOnTheMap() {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        int total = saveRuns(activity, 600);
        GoogleMap map = Services.map(activity, R.id.fragment_map);
        // The history button follows the route's updates.
        Services.tapAndWaitForRoute(map, new LatLng(25.04, 121.565));
        View button = activity.findViewById(R.id.btn_static);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = activity.findViewById(R.id.history_list);
        Services.await(() -> list.getCount() == total && list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.item_run).performClick();
        RouteTracker tracker = RunOnEarth.getInstance().getRouteTracker();
        assertEquals(ROUTE, tracker.getWaypoints());
        // Three markers for start, end and the waypoint, and a polyline with two points per route
        // segment, show the chosen run's route drawn on the map.
        Services.await(() -> map.getMarkers().size() == 3 && map.getPolylines().size() == 1
                && map.getPolylines().get(0).getPoints().size() == 2 * (tracker.getRoutePoints().size() - 1));
    }
}
