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
    private static RunOnEarth instance;

    private AppPreferences prefs;
    private UserProfile runData;
    private RunHistory historyStore;
    private PafersApiClient routeStore;
    private MachineType bluetooth;
    private RouteTracker settings;

    public static RunOnEarth getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The preferences come first: the profile reads the unit system from them.
        prefs = new AppPreferences(this);
        runData = new UserProfile(this);
        historyStore = new RunHistory();
        routeStore = new PafersApiClient(this);
        bluetooth = new MachineType(MachineType.TREADMILL);
        settings = new RouteTracker(this);
    }

    public AppPreferences getPrefs() {
        return prefs;
    }

    public UserProfile getRunData() {
        return runData;
    }

    public RunHistory getHistoryStore() {
        return historyStore;
    }

    public PafersApiClient getRouteStore() {
        return routeStore;
    }

    public MachineType getBluetooth() {
        return bluetooth;
    }

    public RouteTracker getSettings() {
        return settings;
    }
}
