/*
 * Shows a Google map where taps add waypoints to the shared RouteTracker, and redraws the markers,
 * the traced route line and the distance and time summary whenever the tracker reports an update.
 * onCreate fetches the tracker and preferences. onCreateView detaches the static shared view from
 * its old parent and inflates a new one. onResume then registers this fragment as the tracker's
 * listener, starts locating, wires the map listeners, refreshes the display and shows the host's
 * title bar; onPause reverses the listener and title bar. A history panel toggles from the static
 * button, and while it is open a map tap closes it instead of adding a waypoint. The host activity
 * must be a BaseLoginFragment for the title bar and a StartListener for the start button.
 */
package com.obnonor.runonearth.map;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pafers.metrics.UnitConverter;
import com.obnonor.runonearth.AppPreferences;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.history.HistoryFragment;
import com.obnonor.runonearth.login.BaseLoginFragment;
import com.obnonor.runonearth.route.RouteListener;
import com.obnonor.runonearth.route.RouteTracker;

import java.util.LinkedList;

public class MapFragment extends Fragment implements GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener, RouteListener {
    private static final String TAG = MapFragment.class.getSimpleName();
    private GoogleMap googleMap;
    private RouteTracker routeManager;
    private AppPreferences unitSettings;
    private LinearLayout distanceTimeBlock;
    private TextView distanceText;
    private TextView unitText;
    private TextView distanceTimeText;
    private Button resetButton;
    private Button startButton;
    private Button staticButton;
    private LinearLayout historyContainer;
    /**
     * Created on the first showHistory and from then on only shown or hidden, never removed.
     */
    private HistoryFragment historyFragment;
    /**
     * Decides what a map click does: add a waypoint when true, close the history panel
     * when false.
     */
    private boolean historyHidden = true;
    private Button infoIconButton;
    private LinearLayout mapInfoPopup;

    /**
     * Only resets the flag and leaves the container and fragment alone; it is called from
     * onCreateView so that taps on a new view add waypoints.
     */
    private void resetHistoryState() {
        historyHidden = true;
    }

    private void toggleHistory() {
        if (historyHidden) {
            showHistory();
        } else {
            hideHistory();
        }
    }

    /**
     * Does nothing when the layout has no history container. commit() schedules the transaction
     * instead of running it at once, so the fragment appears after the container is made visible.
     */
    private void showHistory() {
        if (historyContainer != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if (historyFragment == null) {
                historyFragment = new HistoryFragment();
                transaction.add(com.pafers.runonearth3.R.id.history_fragment, historyFragment);
            }
            transaction.show(historyFragment);
            transaction.commit();
            historyContainer.setVisibility(View.VISIBLE);
            historyHidden = false;
        }
    }

    /**
     * The fragment is hidden only if it was ever created; the flag returns to true so the next map
     * tap adds a waypoint again.
     */
    private void hideHistory() {
        if (historyContainer != null) {
            if (historyFragment != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.hide(historyFragment);
                transaction.commit();
            }
            historyContainer.setVisibility(View.GONE);
            historyHidden = true;
        }
    }

    /**
     * Shows the host's title bar while the map is resumed; a host of another type gets a
     * ClassCastException naming it.
     */
    private void attachMapActivity() {
        FragmentActivity activity = getActivity();
        try {
            ((BaseLoginFragment) getActivity()).showTitleBar();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MapActivity");
        }
    }

    /**
     * Called from onPause as the counterpart of attachMapActivity, so the title bar hides when the
     * map leaves the foreground.
     */
    private void detachMapActivity() {
        FragmentActivity activity = getActivity();
        try {
            ((BaseLoginFragment) getActivity()).hideTitleBar();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MapActivity");
        }
    }

    /*
     * Initialize the map object and setup all necessary listeners
     */
    private void setupMap() {
        // The map is looked up once from the child SupportMapFragment and cached. getMap() can
        // return null, and then no listeners are set and updateRoute draws nothing.
        if (googleMap == null) {
            SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(com.pafers.runonearth3.R.id.map);
            googleMap = supportMapFragment.getMap();
        }
        // The listeners are set again on every resume, and each one is this fragment.
        if (googleMap != null) {
            googleMap.setOnMarkerClickListener(this);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.setOnMapClickListener(this);
            googleMap.setOnMarkerDragListener(this);
        }
    }

    /*
     * Update the route and fragment view
     */
    private void updateRoute() {
        if (googleMap != null) {
            // Removes all markers and lines and redraws from the tracker's lists, so each call
            // shows exactly the current waypoints.
            googleMap.clear();
            LinkedList<LatLng> waypoints = routeManager.getWaypoints();
            LinkedList<LatLng> wayTraces = routeManager.getRoutePoints();
            // getFirst throws on an empty list, so the tracker must hold at least one waypoint
            // whenever the map exists.
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(waypoints.getFirst()));
            // A single waypoint means only the start is set, so the camera zooms to level 15 on
            // it; otherwise the zoom is left as the user set it.
            if (waypoints.size() == 1) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(waypoints.getFirst(), 15));
            }
            // Index 0 is titled Start, index 1 End, and later points WayPoint plus the index, for
            // example WayPoint2 and WayPoint3.
            for (int i = 0; i < waypoints.size(); i++) {
                LatLng p = waypoints.get(i);
                if (i == 0) {
                    // The start marker differs only in its draggable flag: true when it is the
                    // only waypoint.
                    if (waypoints.size() == 1) {
                        googleMap.addMarker(new MarkerOptions().position(p).title("Start")
                                .icon(BitmapDescriptorFactory.fromResource(com.pafers.runonearth3.R.drawable.marker_start))
                                .draggable(true));
                    } else {
                        googleMap.addMarker(new MarkerOptions().position(p).title("Start")
                                .icon(BitmapDescriptorFactory.fromResource(com.pafers.runonearth3.R.drawable.marker_start))
                                .draggable(false));
                    }
                } else if (i == 1) {
                    googleMap.addMarker(new MarkerOptions().position(p).title("End")
                            .icon(BitmapDescriptorFactory.fromResource(com.pafers.runonearth3.R.drawable.marker_end)));
                } else {
                    googleMap.addMarker(new MarkerOptions().position(p).title("WayPoint" + i)
                            .icon(BitmapDescriptorFactory.fromResource(com.pafers.runonearth3.R.drawable.marker_way)));
                }
            }
            if (wayTraces.size() > 1) {
                PolylineOptions lineOptions = new PolylineOptions();
                lineOptions.width(10.0F);
                lineOptions.color(0xff659d32);
                // Each consecutive pair is added, so interior points appear twice: points A, B, C
                // give A, B, B, C, which draws the same path.
                for (int i = 0; i < wayTraces.size() - 1; i++) {
                    LatLng src = wayTraces.get(i);
                    LatLng dest = wayTraces.get(i + 1);
                    lineOptions.add(src, dest);
                }
                googleMap.addPolyline(lineOptions);
            }

            // A traced route needs at least two points; otherwise the summary block is hidden and
            // its texts are cleared.
            if (wayTraces.size() > 1) {
                distanceTimeBlock.setVisibility(View.VISIBLE);
                if (unitSettings.getUnitSystem() == 0) {
                    // Formats to two decimals, for example 3.14159 shows as 3.14. String.format
                    // uses the default locale, so some locales show a comma.
                    distanceText.setText(String.format("%.2f", routeManager.getTargetDistance()));
                } else {
                    distanceText.setText(String.format("%.2f", UnitConverter.kmToMiles(routeManager.getTargetDistance())));
                }

                double tm = routeManager.getTargetTime();
                // tm is in seconds. For example, tm = 7170 gives totalHour = floor(1.99) = 1 and a
                // remainder of 3570 s, which rounds to 60 min, so the result becomes 02:00.
                int totalHour = (int) Math.floor(tm / 60.0 / 60.0);
                int min = (int) Math.round((tm - totalHour * 60 * 60) / 60.0);
                // rounding up may reach a full hour
                if (min == 60) {
                    totalHour++;
                    min = 0;
                }
                distanceTimeText.setText(String.format("%02d:%02d", totalHour, min));
            } else {
                distanceTimeBlock.setVisibility(View.GONE);
                distanceText.setText("");
                distanceTimeText.setText("");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is shared, so detach it from its previous parent before inflating again
        if (cachedView != null) {
            ViewGroup parent = (ViewGroup) cachedView.getParent();
            if (parent != null) {
                parent.removeView(cachedView);
            }
        }
        // If inflation fails, the previous view, already detached, is reused; on the very first
        // call there is no earlier view to fall back on.
        try {
            cachedView = inflater.inflate(
                    com.pafers.runonearth3.R.layout.fragment_map, container, false);
        } catch (InflateException e) {
            e.printStackTrace();
        }

        // Every field is read again from the view now cached, so all of them point into the view
        // returned below.
        distanceTimeBlock = (LinearLayout) cachedView.findViewById(com.pafers.runonearth3.R.id.show_dist_time_block);
        distanceText = (TextView) cachedView.findViewById(com.pafers.runonearth3.R.id.show_dist_time_d);
        unitText = (TextView) cachedView.findViewById(com.pafers.runonearth3.R.id.show_dist_time_du);
        distanceTimeText = (TextView) cachedView.findViewById(com.pafers.runonearth3.R.id.show_dist_time_t);
        resetButton = (Button) cachedView.findViewById(com.pafers.runonearth3.R.id.btn_reset);
        startButton = (Button) cachedView.findViewById(com.pafers.runonearth3.R.id.btn_start);
        historyContainer = (LinearLayout) cachedView.findViewById(com.pafers.runonearth3.R.id.history_fragment);
        staticButton = (Button) cachedView.findViewById(com.pafers.runonearth3.R.id.btn_static);
        infoIconButton = (Button) cachedView.findViewById(com.pafers.runonearth3.R.id.map_info_icon);
        mapInfoPopup = (LinearLayout) cachedView.findViewById(com.pafers.runonearth3.R.id.map_info_popup);

        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing is redrawn here; the map refreshes when the tracker calls
                // onRouteUpdated, or on the next resume.
                routeManager.resetToStartLocation();
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                try {
                    ((StartListener) getActivity()).onStartRequested();
                } catch (ClassCastException e) {
                    throw new ClassCastException(activity.toString() + " must implement MapActivity");
                }
            }
        });

        if (infoIconButton != null) {
            infoIconButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Here we make map info visible or invisible based on its current field.
                    if (mapInfoPopup.getVisibility() == View.VISIBLE) {
                        // INVISIBLE rather than GONE, so the popup keeps its place in the layout
                        // while hidden.
                        mapInfoPopup.setVisibility(View.INVISIBLE);
                    } else {
                        mapInfoPopup.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        resetHistoryState();
        return cachedView;
    }

    /**
     * The static button appears only when the history store has records; its click listener is set
     * again on every call.
     */
    public void updateDisplay() {
        // Layouts without a history container skip the static button entirely and leave it in its
        // inflated state.
        if (historyContainer != null) {
            if (RunOnEarth.getInstance().getApiClient().hasHistory()) {
                staticButton.setVisibility(View.VISIBLE);
                staticButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        toggleHistory();
                    }
                });
            } else {
                staticButton.setVisibility(View.GONE);
            }
        }

        // getUnitSystem() returns 0 for metric units
        if (unitSettings.getUnitSystem() == 0) {
            unitText.setText("km");
        } else {
            unitText.setText("mi");
        }
        // Runs after the unit label is set, so the label and the redrawn distance always agree on
        // units.
        updateRoute();
    }

    @Override
    public void onImageLoaded(Bitmap resource) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both come from the application-wide RunOnEarth instance rather than from this fragment.
        routeManager = RunOnEarth.getInstance().getRouteTracker();
        unitSettings = RunOnEarth.getInstance().getPrefs();
    }

    @Override
    public void onMapClick(LatLng point) {
        if (historyHidden) {
            routeManager.addWaypoint(point);
        } else {
            hideHistory();
        }
    }

    @Override
    public void onPositionChanged(LatLng position, boolean isStarting) {

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false lets the map apply its default marker-click behaviour, which centres the
        // camera on the marker and shows its info window.
        return false;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Dropping the start marker restarts the route from the new position; only the start is
        // draggable, and only while it is the sole waypoint.
        LatLng point = marker.getPosition();
        routeManager.resetRoute(point);
    }

    @Override
    public void onRouteUpdated() {
        // Every tracker update leads to a full redraw of the map and the summary.
        updateDisplay();
    }

    @Override
    public void onRouteCompleted() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is set before locating starts, so tracker updates can reach this fragment.
        // setupMap runs before updateDisplay so that updateRoute has a map to draw on.
        routeManager.setListener(this);
        routeManager.startLocating();
        setupMap();
        updateDisplay();
        attachMapActivity();
    }

    @Override
    public void onPause() {
        detachMapActivity();
        // Clearing the listener stops redraws while paused; locating is not stopped here.
        routeManager.setListener(null);
        super.onPause();
    }

    /* view shared by all instances of this fragment */
    private static View cachedView;
}
