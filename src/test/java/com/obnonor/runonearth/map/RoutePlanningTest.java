/*
 * Plans routes by tapping, resetting and dragging on the launcher's map. It checks the markers,
 * the tracker's waypoints and route points, and the distance and time block. launch builds a new
 * MapActivity for each test and takes its GoogleMap and the app's RouteTracker. tapAndWaitForRoute
 * is used where a test needs the routed result, while the ten-waypoint test taps without waiting
 * because it checks only waypoints and markers.
 */
package com.obnonor.runonearth.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.Services;
import com.obnonor.runonearth.route.RouteTracker;
import com.pafers.runonearth3.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class RoutePlanningTest {
    private static final LatLng START = new LatLng(25.0339079, 121.5623212);
    private MapActivity activity;
    private GoogleMap map;
    private RouteTracker tracker;

    @BeforeClass
    public static void services() {
        Services.use();
    }

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        map = Services.map(activity, R.id.fragment_map);
        tracker = RunOnEarth.getInstance().getRouteTracker();
    }

    @Test
    public void tapsPlanRouteThroughWaypointsAndShowDistanceAndTime() {
        // Two taps give start, end and one waypoint; the assertions below expect the route's last
        // point at the first tapped latitude.
        Services.tapAndWaitForRoute(map, new LatLng(25.0400, 121.5650));
        Services.tapAndWaitForRoute(map, new LatLng(25.0450, 121.5700));

        assertEquals("Start", map.getMarkers().get(0).getTitle());
        assertEquals("End", map.getMarkers().get(1).getTitle());
        assertEquals("WayPoint2", map.getMarkers().get(2).getTitle());
        LatLng last = tracker.getRoutePoints().getLast();
        assertEquals(25.0400, last.latitude, 1e-4);
        assertTrue(tracker.getTotalLength() > 1.0);
        View block = activity.findViewById(R.id.show_dist_time_block);
        assertEquals(View.VISIBLE, block.getVisibility());
        TextView distance = activity.findViewById(R.id.show_dist_time_d);
        // The block shows the tracker's target distance with two decimals, the same format built
        // here.
        assertEquals(String.format("%.2f", tracker.getTargetDistance()), distance.getText().toString());
    }

    @Test
    public void resetReturnsToStart() {
        Services.tapAndWaitForRoute(map, new LatLng(25.0400, 121.5650));
        activity.findViewById(R.id.btn_reset).performClick();
        // Reset keeps only the start as a waypoint.
        assertEquals(1, tracker.getWaypoints().size());
        // The route's first point, as precise as the encoded polyline.
        assertEquals(START.latitude, map.getMarkers().get(0).getPosition().latitude, 1e-5);
        assertEquals(START.longitude, map.getMarkers().get(0).getPosition().longitude, 1e-5);
    }

    @Test
    public void draggingTheStartRestartsTheRouteThereWithItsPlaceName() {
        // The start's first place name is awaited before the drag, so the later wait sees the name
        // change rather than the first lookup.
        Services.await(() -> "Taipei City".equals(tracker.getPlaceName()));
        LatLng banqiao = new LatLng(25.0143, 121.4672);
        map.dragMarker(map.getMarkers().get(0), banqiao);
        // The first waypoint and its marker move at once with the drag; only the place name
        // arrives later.
        assertEquals(banqiao, tracker.getWaypoints().getFirst());
        assertEquals(banqiao, map.getMarkers().get(0).getPosition());
        Services.await(() -> "New Taipei City".equals(tracker.getPlaceName()));
    }

    @Test
    public void waypointsBeyondTenAreIgnored() {
        // The route starts with one waypoint, so nine taps reach ten and the tenth tap is the
        // first past the limit; both waypoints and markers stay at ten.
        for (int i = 1; i <= 10; i++) {
            map.tap(new LatLng(25.0339079 + i * 0.001, 121.5623212));
        }
        assertEquals(10, tracker.getWaypoints().size());
        assertEquals(10, map.getMarkers().size());
    }
}
