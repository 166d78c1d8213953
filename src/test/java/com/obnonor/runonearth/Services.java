package com.obnonor.runonearth;

import com.obnonor.stubs.FitnessServiceStub;
import com.obnonor.stubs.MapsServiceStub;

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
}
