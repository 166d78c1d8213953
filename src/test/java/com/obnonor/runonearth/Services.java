package com.obnonor.runonearth;

import com.obnonor.stubs.FitnessServiceStub;
import com.obnonor.stubs.MapsServiceStub;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.obnonor.runonearth.route.RouteTracker;
import com.pafers.runonearth3.R;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/**
 * Starts the service stand-ins once, points the app's settings at them, and waits on the app's
 * own threads.
 */
public final class Services {
    public static final FitnessServiceStub FITNESS = FitnessServiceStub.start();
    public static final MapsServiceStub MAPS = MapsServiceStub.start();

    static {
        System.setProperty("runonearth.api", FITNESS.baseUrl());
        System.setProperty("runonearth.maps", MAPS.baseUrl());
    }

    private Services() {
    }

    /** Call before the application is created, e.g. from a static initialiser or @BeforeClass. */
    public static void use() {
    }

    /** Runs the main looper until the condition holds, for ten seconds at the most. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The map of the fragment with this id, whose layout holds the map fragment R.id.map. */
    public static GoogleMap map(FragmentActivity activity, int fragmentId) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId)
                .getChildFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** Taps the map and waits until it shows the route the tracker built. */
    public static void tapAndWaitForRoute(GoogleMap map, LatLng point) {
        RouteTracker tracker = RunOnEarth.getInstance().getRouteTracker();
        int before = tracker.getRoutePoints().size();
        map.tap(point);
        // The map is redrawn with the new route once the route task has finished.
        await(() -> tracker.getRoutePoints().size() != before && map.getPolylines().size() == 1
                && map.getPolylines().get(0).getPoints().size() == 2 * (tracker.getRoutePoints().size() - 1));
    }
}
