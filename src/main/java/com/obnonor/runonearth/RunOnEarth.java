/*
 * Builds the app's shared services once per process and hands them out through a static instance,
 * so activities and fragments reach them without passing references. onCreate sets the instance
 * first and then creates the preferences, profile, run history, API client, machine and route
 * tracker in a fixed order. The fields are only assigned there, so each getter returns the same
 * object for the rest of the process.
 */
package com.obnonor.runonearth;

import android.app.Application;

import com.obnonor.runonearth.api.PafersApiClient;
import com.obnonor.runonearth.history.RunHistory;
import com.obnonor.runonearth.profile.UserProfile;
import com.obnonor.runonearth.route.RouteTracker;
import com.pafers.workout.MachineType;

/**
 * The application. It holds the app's shared state, reached through getInstance().
 */
public class RunOnEarth extends Application {
    /**
     * Null until onCreate runs, so getInstance only works once the application has been created.
     */
    private static RunOnEarth instance;

    private AppPreferences prefs;
    private UserProfile profile;
    private RunHistory historyStore;
    private PafersApiClient apiClient;
    private MachineType machine;
    private RouteTracker routeTracker;

    public static RunOnEarth getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the objects below are built, so getInstance already returns this application
        // while they are being constructed.
        instance = this;
        // The preferences come first: the profile reads the unit system from them.
        prefs = new AppPreferences(this);
        profile = new UserProfile(this);
        historyStore = new RunHistory();
        apiClient = new PafersApiClient(this);
        // The machine starts out as a treadmill.
        machine = new MachineType(MachineType.TREADMILL);
        routeTracker = new RouteTracker(this);
    }

    public AppPreferences getPrefs() {
        return prefs;
    }

    public UserProfile getProfile() {
        return profile;
    }

    public RunHistory getHistoryStore() {
        return historyStore;
    }

    public PafersApiClient getApiClient() {
        return apiClient;
    }

    public MachineType getMachine() {
        return machine;
    }

    public RouteTracker getRouteTracker() {
        return routeTracker;
    }
}
