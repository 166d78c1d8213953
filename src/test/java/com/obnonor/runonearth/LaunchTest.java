package com.obnonor.runonearth;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obnonor.runonearth.map.MapActivity;
import com.pafers.runonearth3.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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

        Marker start = Services.map(activity, R.id.fragment_map).getMarkers().get(0);
        assertEquals("Start", start.getTitle());
        assertEquals(new LatLng(25.0339079, 121.5623212), start.getPosition());
        Services.await(() -> "Taipei City".equals(RunOnEarth.getInstance().getSettings().getPlaceName()));
    }
}
