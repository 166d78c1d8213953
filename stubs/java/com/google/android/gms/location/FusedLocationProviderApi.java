// Stand-in for Google Play services location in this project: hands location calls on to
// Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public class FusedLocationProviderApi {
    private static final String TAG = "FusedLocationApi";

    FusedLocationProviderApi() {
    }

    /** The newest last known fix over the enabled providers, or null when there is none. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        if (manager == null) {
            return null;
        }
        Location newest = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
            // A missing permission gives null here, where Google Play services throw the
            // SecurityException.
            return null;
        }
        return newest;
    }

    /** Forwards each fix from the GPS provider (or the first enabled one) to the listener. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        LocationManager manager = manager(client);
        if (manager == null) {
            return;
        }
        try {
            List<String> providers = manager.getProviders(true);
            String provider = providers.contains(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : providers.isEmpty() ? null : providers.get(0);
            if (provider == null) {
                Log.w(TAG, "no location provider enabled");
                return;
            }
            // The LocationRequest is ignored and updates come as often as the provider sends them,
            // where Google Play services follow the request's interval and priority.
            manager.requestLocationUpdates(provider, 0L, 0.0F, new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            }, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission", e);
        }
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
