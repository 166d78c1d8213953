/*
 * Checks the route confirm dialog opened by the start button: its header, the distance and speed
 * wheels, and how time and calories are recomputed from them in kilometres and in miles. Each test
 * launches at FAR, so the planned route has a length the distance text can be compared with before
 * any wheel moves.
 */
package com.obnonor.runonearth.confirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.Services;
import com.obnonor.runonearth.map.MapActivity;
import com.obnonor.runonearth.route.RouteTracker;
import com.obnonor.runonearth.run.RunTest;
import com.pafers.runonearth3.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

import kankan.wheel.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class RouteConfirmTest {
    /** About 1.26 km from the launcher's start. */
    private static final LatLng FAR = new LatLng(25.0450, 121.5650);

    @BeforeClass
    public static void services() {
        Services.use();
    }

    private static Dialog open(MapActivity activity) {
        activity.findViewById(R.id.btn_start).performClick();
        return RunTest.dialog(activity, "route_confirm");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * WheelView.scroll takes an offset rather than an item, so the wanted item is reached by
     * scrolling by its difference from the current one.
     */
    private static void pick(Dialog dialog, int wheelId, int item) {
        WheelView wheel = dialog.findViewById(wheelId);
        wheel.scroll(item - wheel.getCurrentItem());
    }

    @Test
    public void wheelsSetDistanceAndSpeedAndRecomputeTimeAndCalories() {
        MapActivity activity = RunTest.launch(FAR);
        RouteTracker tracker = RunOnEarth.getInstance().getRouteTracker();
        Dialog dialog = open(activity);
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()) + " Taipei City",
                text(dialog, R.id.route_inforamtion_confirm));
        assertEquals(String.format("%.2f km", tracker.getTotalLength()), text(dialog, R.id.p432_tv_distance));

        // With the speed wheel still at 1.0 km/h, 1.19 km takes 1.19 h, about 71.4 minutes, which
        // is shown as 01:11.
        pick(dialog, R.id.target_distance_picker, 109);
        assertEquals("1.19 km", text(dialog, R.id.p432_tv_distance));
        assertEquals(1.19, tracker.getTargetDistance(), 1e-9);
        assertEquals("01:11", text(dialog, R.id.p432_tv_time)); // at 1.0 km/h
        pick(dialog, R.id.target_speed_picker, 2);
        assertEquals("1.20 km/hr", text(dialog, R.id.p432_tv_speed));
        assertEquals(1.2, tracker.getTargetSpeed(), 1e-9);
        assertEquals("01:00", text(dialog, R.id.p432_tv_time)); // 59.5 minutes
        int weight = RunOnEarth.getInstance().getProfile().getWeight();
        // Calories are expected as 1.036 times the profile weight times the target distance in km,
        // rounded. For example, a weight of 60 and 1.19 km give 73.97, shown as 74.
        assertEquals(String.valueOf(Math.round(1.036 * weight * 1.19)), text(dialog, R.id.p432_tv_calories));

        dialog.findViewById(R.id.btn_back).performClick();
        assertNull(RunTest.dialog(activity, "route_confirm"));
    }

    @Test
    public void milesOnTheWheelsAreTheDistanceAndSpeedOfTheRun() {
        MapActivity activity = RunTest.launch(FAR);
        // Unit system 1 makes the wheels and texts use miles, while the tracker still keeps
        // kilometres, so 0.50 mi is stored as about 0.8047 km.
        RunOnEarth.getInstance().getPrefs().setUnitSystem((byte) 1);
        Dialog dialog = open(activity);
        pick(dialog, R.id.target_distance_picker, 40);
        pick(dialog, R.id.target_speed_picker, 40);
        assertEquals("0.50 mi", text(dialog, R.id.p432_tv_distance));
        assertEquals("5.00 mi/hr", text(dialog, R.id.p432_tv_speed));
        // 0.50 mi at 5.00 mi/hr takes 0.1 h, six minutes, shown as 00:06.
        assertEquals("00:06", text(dialog, R.id.p432_tv_time));
        assertEquals(0.8047, RunOnEarth.getInstance().getRouteTracker().getTargetDistance(), 1e-4);
    }
}
