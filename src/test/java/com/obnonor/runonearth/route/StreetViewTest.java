/*
 * Checks that the run screen in street mode fetches a street view image only once over a run's
 * first ten position updates. A route is set on the launcher and street mode is stored before the
 * run screen is built. The test then feeds the route tracker synthetic samples and compares the
 * fake maps service's count of street view requests before and after.
 */
package com.obnonor.runonearth.route;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.obnonor.runonearth.AppPreferences;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.Services;
import com.obnonor.runonearth.map.MapActivity;
import com.obnonor.runonearth.run.RunActivity;
import com.pafers.runonearth3.R;
import com.pafers.workout.WorkoutSample;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class StreetViewTest {
    /**
     * Request path whose calls the fake maps service counts.
     */
    private static final String STREET_VIEW = "/maps/api/streetview";

    @BeforeClass
    public static void services() {
        Services.use();
    }

    @Test
    public void tenthPositionUpdateBringsAStreetViewImageToTheRunScreensStreetMode() {
        ActivityController<MapActivity> launcher = Robolectric.buildActivity(MapActivity.class).setup();
        Services.tapAndWaitForRoute(Services.map(launcher.get(), R.id.fragment_map), new LatLng(25.045, 121.57));
        // The map type is stored before the run screen is built, so that screen opens with the
        // street image showing.
        RunOnEarth.getInstance().getPrefs().setMapType(AppPreferences.MapType.STREET);
        launcher.pause();
        RunActivity run = Robolectric.buildActivity(RunActivity.class).setup().get();
        ImageView street = run.findViewById(R.id.map_street);
        assertEquals(View.VISIBLE, street.getVisibility());

        RouteTracker tracker = RunOnEarth.getInstance().getRouteTracker();
        GoogleMap map = Services.map(run, R.id.fragment_run);
        // Requests made by earlier tests count too, so only the difference is checked.
        int before = Services.MAPS.requests(STREET_VIEW);
        // The start is the first position update; samples a few metres apart follow it, and the
        // tenth update, the one with a new image, is the only one drawn at once.
        tracker.startWorkout();
        for (int i = 1; i <= 9; i++) {
            WorkoutSample sample = new WorkoutSample();
            // Each sample advances one second and 0.002 in distance, so the ninth sample is the
            // tenth update once the start is counted.
            sample.time = (short) i;
            sample.distance = i * 0.002;
            tracker.setStatistic(sample);
            shadowOf(Looper.getMainLooper()).idle();
            // The current point marker is absent after samples 1 to 8 and appears after the ninth.
            assertEquals(i == 9, map.getMarkers().stream().anyMatch(m -> "Current Point".equals(m.getTitle())));
        }
        Services.await(() -> street.getDrawable() instanceof BitmapDrawable);
        assertEquals(640, ((BitmapDrawable) street.getDrawable()).getBitmap().getWidth());
        // Exactly one street view request over all ten updates.
        assertEquals(before + 1, Services.MAPS.requests(STREET_VIEW));
    }
}
