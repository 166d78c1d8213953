/*
 * Shows a route for confirmation before a run: the map, an incline graph, today's date with the
 * place name, and two wheels for target distance and target speed. The wheels are built in km or
 * miles, depending on the unit preference. When scrolling finishes, the chosen value is converted
 * back to kilometres and written into the shared RouteTracker, and updateStats recomputes
 * distance, speed, time and calories from it. The route and preferences are taken in onCreate,
 * before onCreateDialog builds the view through createView. MapView lifecycle calls are forwarded
 * by hand. Back and Go only call the host cast to RouteConfirmListener.
 */
package com.obnonor.runonearth.confirm;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.pafers.runonearth3.R;
import com.pafers.metrics.UnitConverter;
import com.obnonor.runonearth.AppPreferences;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.element.RunOnEarthInclineGraph;
import com.obnonor.runonearth.route.RouteTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Confirmation dialog fragment for a route. Shows the route on a map and lets the
 * user pick a target distance and speed; the 'Go' and 'Back' buttons trigger
 * {@link RouteConfirmListener} callbacks.
 */
public class RouteConfirmFragment extends DialogFragment {
    private TextView routeInfoView;

    private Button backButton;
    private Button goButton;

    private WheelView targetDistancePicker;
    private WheelView targetSpeedPicker;

    private MapView mapView;

    private TextView distanceView;
    private TextView speedView;
    private TextView timeView;
    private TextView caloriesView;

    private RunOnEarthInclineGraph inclineGraph;

    /**
     * The shared tracker from onCreate. The wheels write their targets into it, and updateStats
     * reads the results back from it.
     */
    private RouteTracker route;

    private AppPreferences unitPreferences;

    /**
     * Formats the route's targets for display. Values are kept in km and km/h and are converted to
     * miles only for display when the unit system is not 0.
     */
    private void updateStats() {
        if (distanceView != null) {
            if (unitPreferences.getUnitSystem() == 0)
                distanceView.setText(String.format("%.2f km", route.getTargetDistance()));
            else
                distanceView.setText(String.format("%.2f mi", UnitConverter.kmToMiles(route.getTargetDistance())));
        }
        if (speedView != null) {
            if (unitPreferences.getUnitSystem() == 0)
                speedView.setText(String.format("%.2f km/hr", route.getTargetSpeed()));
            else
                speedView.setText(String.format("%.2f mi/hr", UnitConverter.kmToMiles(route.getTargetSpeed())));
        }
        double duration = route.getTargetTime();

        // Duration is in seconds. Hours are taken from the rounded minutes and the remaining
        // minutes rounded: 5430 s gives 1 h and round(30.5) = 31, shown as "01:31", and 3570 s
        // gives "01:00".
        int hour = (int)Math.floor(Math.round(duration / 60) / 60.0);
        int minutes = (int)Math.round((duration - hour * 60 * 60) / 60);

        // timeView and caloriesView are not null-checked, so the layout must provide both.
        timeView.setText(String.format("%02d:%02d", hour, minutes));

        // Calories depend on the profile's current weight, so they are recomputed on every call.
        double calories = route.getTargetCalories(RunOnEarth.getInstance().getProfile().getWeight());
        caloriesView.setText(String.format("%d", (int)Math.round(calories)));
    }

    /**
     * Maps a wheel position to a value. Speed starts at 1.0 in steps of 0.1, so index 25 gives
     * 3.5. Distance starts at 0.1 in steps of 0.01, so index 150 gives 1.6.
     */
    private double indexToValue(int index, boolean is_speed)
    {
        double offset;
        int divisor;
        if (is_speed)
        {
            offset = 1.0;
            divisor = 10;
        }
        else
        {
            offset = 0.1;
            divisor = 100;
        }
        return (double) index / divisor + offset;
    }

    /**
     * Inverse of indexToValue. Rounding absorbs floating-point error, for example (1.6 - 0.1) *
     * 100 is slightly above 150 but still gives index 150.
     */
    private int valueToIndex(double value, boolean is_speed)
    {
        double offset;
        double weight;
        if (is_speed)
        {
            offset = 1.0;
            weight = 10.0;
        }
        else
        {
            offset = 0.1;
            weight = 100.0;
        }
        return (int)Math.round((value - offset) * weight);
    }

    /**
     * Fills a wheel with labelled values from index 0 up to the maximum and selects the entry for
     * the route's current target. Speed runs to 17 km/h, and distance runs to the route's total
     * length.
     */
    private void setupWheel(WheelView wheel, boolean is_speed)
    {
        // Set up the distance/speed wheel
        double min_value;
        double max_value;
        double current_value;

        String unit = is_speed ? getActivity().getString(R.string.unit_km_hr) : getActivity().getString(R.string.unit_km);

        if (is_speed)
        {
            min_value = 1.0;
            max_value = 17.0;
            current_value = route.getTargetSpeed();
        }
        else
        {
            min_value = 0.1;
            max_value = route.getTotalLength();
            current_value = route.getTargetDistance();
        }

        // In miles, only the maximum and the current value affect the wheel. Labels still start at
        // the first indexToValue step, now read as miles.
        if (unitPreferences.getUnitSystem() != 0)
        {
            min_value = UnitConverter.kmToMiles(min_value);
            max_value = UnitConverter.kmToMiles(max_value);

            current_value = UnitConverter.kmToMiles(current_value);

            unit = is_speed ? getActivity().getString(R.string.unit_mi_hr) : getActivity().getString(R.string.unit_mi);
        }

        ArrayList<String> list = new ArrayList<String>();

        int index = 0;
        // Stops at the first value above the maximum. For metric speed, 1.0 to 17.0 gives 161
        // labels. For a 5 km route, distance gives 0.10 to 5.00, which is 491 labels.
        while (true)
        {
            double value = indexToValue(index, is_speed);
            if (value > max_value)
                break;
            list.add(is_speed ? String.format("%.1f %s", value, unit) : String.format("%.2f %s", value, unit));
            index++;
        }

        String[] arrayOfNumbers = list.toArray(new String[0]);

        // The wheel starts at the current target's position, found by rounding it back to an
        // index.
        int wheel_index = valueToIndex(current_value, is_speed);

        ArrayWheelAdapter<String> wheelAdapter = new ArrayWheelAdapter<String>(getActivity(), arrayOfNumbers);
        wheelAdapter.setItemResource(R.layout.wheel_text_item);
        wheel.setViewAdapter(wheelAdapter);
        wheel.setCurrentItem(wheel_index);

        Log.e("Value In " + (is_speed ? "Speed" : "Distance"), wheel_index + "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateDialog, so route and unitPreferences are set before
        // createView and updateStats use them.
        route = RunOnEarth.getInstance().getRouteTracker();

        unitPreferences = RunOnEarth.getInstance().getPrefs();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog =  new Dialog(getActivity(), R.style.DialogWithMap);

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // createView is called with no container. The view is attached only by setContentView
        // below.
        View v = createView(inflater, null, savedInstanceState);

        int width = getResources().getDimensionPixelSize(R.dimen.dialog_route_confirm_width);

        int height = getResources().getDimensionPixelSize(R.dimen.dialog_route_confirm_height);

        dialog.setTitle(null);
        dialog.setContentView(v);
        dialog.getWindow().setLayout(width, height);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    public View createView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_route_confirm, container, false);

        mapView = (MapView) view.findViewById(R.id.map_in_route_confirm);

        if (mapView != null) {
            // MapView needs its lifecycle calls forwarded, starting here with onCreate. onResume,
            // onPause, onDestroy and onLowMemory below follow the same pattern.
            mapView.onCreate(savedInstanceState);

            // Gets the map from the MapView and adjusts its UI settings
            GoogleMap googleMap = mapView.getMap();

            // getMap can return null, so the zoom setting is skipped in that case.
            if (googleMap != null) {
                googleMap.getUiSettings().setZoomControlsEnabled(false);
            }
        }

        routeInfoView = (TextView) view.findViewById(R.id.route_inforamtion_confirm);
        targetDistancePicker = (WheelView) view.findViewById(R.id.target_distance_picker);
        targetSpeedPicker = (WheelView) view.findViewById(R.id.target_speed_picker);

        distanceView = (TextView) view.findViewById(R.id.p432_tv_distance);
        speedView = (TextView) view.findViewById(R.id.p432_tv_speed);
        timeView = (TextView) view.findViewById(R.id.p432_tv_time);
        caloriesView = (TextView) view.findViewById(R.id.p432_tv_calories);

        backButton = (Button) view.findViewById(R.id.btn_back);
        goButton = (Button) view.findViewById(R.id.btn_go);
        inclineGraph = (RunOnEarthInclineGraph) view.findViewById(R.id.route_incline_graph);

        // The header shows the current date, not a date taken from the route, followed by the
        // place name.
        if (routeInfoView != null)
        {
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH counts from zero, so one is added to get the month number.
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);

            String place_name = route.getPlaceName();

            String route_info = String.format(Locale.getDefault(), "%04d/%02d/%02d %s", year, month, day, place_name);

            routeInfoView.setText(route_info);
        }

        if (targetDistancePicker != null) {
            // Set up the distance wheel
            setupWheel(targetDistancePicker, false);

            // The target is updated only when scrolling stops, not for each intermediate item.
            targetDistancePicker.addScrollingListener(new OnWheelScrollListener() {
                @Override
                public void onScrollingStarted(WheelView wheel) {
                }

                @Override
                public void onScrollingFinished(WheelView wheel) {
                    int value_index = wheel.getCurrentItem();

                    double target_distance = indexToValue(value_index, false);
                    // Miles on the wheel go back to the kilometres the route keeps.
                    if (unitPreferences.getUnitSystem() != 0)
                        target_distance = target_distance / UnitConverter.kmToMiles(1);

                    Log.e("Target Distance", "" + target_distance);

                    route.setTargetDistance(target_distance);

                    updateStats();
                }
            });
        }

        if (targetSpeedPicker != null) {

            // Set up the speed wheel
            setupWheel(targetSpeedPicker, true);

            targetSpeedPicker.addScrollingListener(new OnWheelScrollListener() {
                @Override
                public void onScrollingStarted(WheelView wheel) {
                }

                @Override
                public void onScrollingFinished(WheelView wheel) {
                    int value_index = wheel.getCurrentItem();

                    // Converts miles per hour back to km/h in the same way as distance.
                    double target_speed = indexToValue(value_index, true);
                    if (unitPreferences.getUnitSystem() != 0)
                        target_speed = target_speed / UnitConverter.kmToMiles(1);

                    Log.e("Target Speed", "" + target_speed);

                    route.setTargetSpeed(target_speed);

                    updateStats();
                }
            });
        }

        // Both buttons are optional. A host that does not implement RouteConfirmListener causes a
        // ClassCastException naming the host activity.
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentActivity activity = getActivity();
                    try {
                        ((RouteConfirmListener) getActivity()).onRouteCancelled();
                    } catch (ClassCastException e) {
                        throw new ClassCastException(activity.toString()
                                + " must implement RouteConfirmActivity");
                    }
                }
            });
        }
        if (goButton != null)
        {
            goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentActivity activity = getActivity();
                    try {
                        ((RouteConfirmListener) getActivity()).onRouteConfirmed();
                    } catch (ClassCastException e) {
                        throw new ClassCastException(activity.toString()
                                + " must implement RouteConfirmActivity");
                    }
                }
            });
        }

        // The graph receives the route's elevations together with its total length.
        if (inclineGraph != null) {
            inclineGraph.setData(route.getElevations(), route.getTotalLength());
        }

        // Fills the stats once when the view is built. The wheel listeners refresh them after each
        // change.
        updateStats();

        return view;
    }

    @Override
    public void onLowMemory() {
        // Forwards the low-memory signal to the map when one is present.
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The route is drawn again each time onResume() runs, and only when the map view yields a map.
        if (mapView != null) {
            mapView.onResume();

            GoogleMap googleMap = mapView.getMap();

            if (googleMap != null)
                route.drawOnMap(googleMap);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The map is paused together with the fragment.
        if (mapView != null)
            mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The map is destroyed together with the fragment.
        if (mapView != null)
            mapView.onDestroy();
    }
}
