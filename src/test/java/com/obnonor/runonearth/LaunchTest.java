/*
 * Robolectric tests that launch MapActivity on a wide landscape configuration after Services.use()
 * has run once for the class. The first test checks the guest greeting, a start marker at a fixed
 * point and the place name that follows for it. The second checks that the start marker follows
 * the last known location and then a live location update.
 */
package com.obnonor.runonearth;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obnonor.runonearth.map.MapActivity;
import com.pafers.runonearth3.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class LaunchTest {
    @BeforeClass
    public static void services() {
        Services.use();
    }

    @Test
    public void launcherGreetsGuestAndStartsAtFallbackLocation() {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();

        TextView greeting = activity.findViewById(R.id.title_bar_user_info);
        assertEquals("Hello, Guest", greeting.getText().toString());

        // No location permission is granted in this test, so the first marker, titled Start, sits
        // at the fixed point asserted below.
        Marker start = Services.map(activity, R.id.fragment_map).getMarkers().get(0);
        assertEquals("Start", start.getTitle());
        assertEquals(new LatLng(25.0339079, 121.5623212), start.getPosition());
        // The place name arrives later than launch, so the test waits on it instead of asserting
        // at once.
        Services.await(() -> "Taipei City".equals(RunOnEarth.getInstance().getRouteTracker().getPlaceName()));
    }

    @Test
    public void aLocationFixMovesTheStart() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so setup can read the last known location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Stored before launch, so the start marker begins at this fix.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(25.0143, 121.4672));
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        GoogleMap map = Services.map(activity, R.id.fragment_map);
        assertEquals(new LatLng(25.0143, 121.4672), map.getMarkers().get(0).getPosition());

        shadowOf(manager).simulateLocation(fix(25.1677, 121.4456));
        // Runs the callbacks queued on the main looper, so the marker has moved before the
        // assertion.
        ShadowLooper.idleMainLooper();
        assertEquals(new LatLng(25.1677, 121.4456), map.getMarkers().get(0).getPosition());
    }

    private static Location fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
