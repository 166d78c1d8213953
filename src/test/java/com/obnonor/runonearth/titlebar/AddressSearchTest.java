/*
 * Drives the map screen's title-bar address search under Robolectric, with Geocoder shadowed so
 * every name lookup answers the same two places, one tagged TW and one tagged US. The single test
 * types a name and fires the search action, then waits for the results list to fill. It then
 * checks four things in order: the list is first filtered to the US locale's country; clicking the
 * switch's second child shows both places; choosing a row makes that place the route's first
 * waypoint and a map marker; the locale button and a tap on the touch detector change the waypoint
 * and hide the results.
 */
package com.obnonor.runonearth.titlebar;

import static org.junit.Assert.assertEquals;

import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.Services;
import com.obnonor.runonearth.element.RunOnEarthSwitch;
import com.obnonor.runonearth.map.MapActivity;
import com.pafers.runonearth3.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The en-rUS qualifier sets the US locale that the result filter compares country codes against,
 * and the shadow replaces Geocoder for the whole class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS-w960dp-h600dp-land", shadows = AddressSearchTest.PlaceGeocoder.class)
public class AddressSearchTest {
    /** Answers a name with a place of that name in Taiwan and one in the United States. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // The TW place comes first, so once both are shown it is row 0; the max argument is
            // ignored, so two results come back whatever the caller asks for.
            return Arrays.asList(place(name + ", TW", "TW", 25.0143, 121.4672), place(name + ", US", "US", 40.758, -73.9855));
        }

        private static Address place(String line, String country, double lat, double lng) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, line);
            address.setCountryCode(country);
            address.setLatitude(lat);
            address.setLongitude(lng);
            return address;
        }
    }

    @BeforeClass
    public static void services() {
        Services.use();
    }

    @Test
    public void searchListsPlacesAndChoosingOneRestartsTheRouteThere() {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        EditText search = activity.findViewById(R.id.top_bar_search);
        View results = activity.findViewById(R.id.title_bar_search_content);
        ListView list = activity.findViewById(R.id.title_bar_search_content_list);
        assertEquals(View.VISIBLE, search.getVisibility());

        search.requestFocus();
        search.setText("Banqiao");
        // The IME search action starts the lookup, and the list may fill only after this call
        // returns, so the test waits for a non-empty adapter instead of asserting at once.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Services.await(() -> list.getAdapter().getCount() > 0);
        assertEquals(View.VISIBLE, results.getVisibility());
        // Only the locale's country (US) until the switch says all.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Banqiao, US", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        ((RunOnEarthSwitch) activity.findViewById(R.id.title_bar_search_switch)).getChildAt(1).performClick();
        // Both geocoder results are now listed, in the order the shadow returned them.
        assertEquals(2, list.getAdapter().getCount());

        // Row 0 is "Banqiao, TW", so the first waypoint becomes 25.0143, 121.4672 rather than the
        // US point 40.758, -73.9855.
        list.performItemClick(null, 0, 0);
        LatLng banqiao = new LatLng(25.0143, 121.4672);
        assertEquals(banqiao, RunOnEarth.getInstance().getRouteTracker().getWaypoints().getFirst());
        // The marker is awaited rather than asserted, since the map may update after the click
        // returns.
        Services.await(() -> Services.map(activity, R.id.fragment_map).getMarkers().get(0).getPosition().equals(banqiao));

        activity.findViewById(R.id.title_bar_search_locale).performClick();
        assertEquals(new LatLng(25.0339079, 121.5623212), RunOnEarth.getInstance().getRouteTracker().getWaypoints().getFirst());

        activity.findViewById(R.id.title_bar_touch_detector).performClick();
        // The results are hidden as INVISIBLE, not GONE, so this exact value is checked.
        assertEquals(View.INVISIBLE, results.getVisibility());
    }
}
