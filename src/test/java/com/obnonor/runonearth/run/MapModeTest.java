/*
 * Checks how the run screen switches between map, satellite and street views while the machine
 * runs, and that the lock stops the switching. The test stores street mode, launches the map page
 * with a route, connects the machine and builds the run screen. It then advances the main looper
 * clock with RunTest.seconds and checks the shown mode with assertMode.
 */
package com.obnonor.runonearth.run;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.obnonor.runonearth.AppPreferences.MapType;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.Services;
import com.obnonor.runonearth.map.MapActivity;
import com.pafers.runonearth3.R;
import com.pafers.workout.MachineType;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class MapModeTest {
    /**
     * Set by the test before assertMode is called, which reads both fields.
     */
    private RunActivity run;
    private GoogleMap map;

    @BeforeClass
    public static void services() {
        Services.use();
    }

    /**
     * Street mode hides the map fragment's view and shows the street image; the other two modes
     * show the map and differ only in map type. The icon is matched by the drawable resource it
     * was created from.
     */
    private void assertMode(boolean street, int mapType, int icon) {
        View mapView = run.getSupportFragmentManager().findFragmentById(R.id.fragment_run)
                .getChildFragmentManager().findFragmentById(R.id.map).getView();
        assertEquals(street ? View.INVISIBLE : View.VISIBLE, mapView.getVisibility());
        assertEquals(street ? View.VISIBLE : View.INVISIBLE, run.findViewById(R.id.map_street).getVisibility());
        assertEquals(mapType, map.getMapType());
        assertEquals(icon, shadowOf(((ImageView) run.findViewById(R.id.icon_mode)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void runStartsInTheStoredViewAndCyclesMapSatelliteStreet() {
        RunOnEarth.getInstance().getPrefs().setMapType(MapType.STREET);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        Services.tapAndWaitForRoute(Services.map(activity, R.id.fragment_map), new LatLng(25.0400, 121.5650));
        MachineType machine = RunOnEarth.getInstance().getMachine();
        // The machine is connected before the run screen is built from an intent aimed at
        // RunActivity.
        machine.connect();
        run = Robolectric.buildActivity(RunActivity.class, new Intent(activity, RunActivity.class)).setup().get();
        map = Services.map(run, R.id.fragment_run);
        // One second lets the screen settle in the stored view before the first check.
        RunTest.seconds(1);
        assertMode(true, GoogleMap.MAP_TYPE_NORMAL, R.drawable.start_step4_street);

        // The machine's start key; the view switches every 5 s while it runs.
        machine.pressStart();
        RunTest.seconds(6);
        assertMode(false, GoogleMap.MAP_TYPE_NORMAL, R.drawable.start_step4_item_map);
        RunTest.seconds(5);
        // From map, each further 5 s moves one step on, so the order is street, map, satellite,
        // street.
        assertMode(false, GoogleMap.MAP_TYPE_SATELLITE, R.drawable.start_step4_item_satellite);
        RunTest.seconds(5);
        assertMode(true, GoogleMap.MAP_TYPE_NORMAL, R.drawable.start_step4_street);

        // The lock holds the mode.
        run.findViewById(R.id.icon_lock).performClick();
        RunTest.seconds(10);
        assertMode(true, GoogleMap.MAP_TYPE_NORMAL, R.drawable.start_step4_street);
    }
}
