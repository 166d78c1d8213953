/*
 * Builds the end-of-workout summary dialog from the shared route tracker and preferences: planned
 * and actual distance, speed, time, calories, completion percent, an elevation graph, today's date
 * and place name, and an embedded map. The map view gets its lifecycle calls by hand from this
 * fragment's onResume, onPause, onLowMemory and onDestroy. The route is drawn on the map each time
 * the fragment resumes. Pressing the go button calls onConfirmed on the host, which must implement
 * ConfirmCallback. With no network the window is made non-modal and undimmed, so touches outside
 * it reach the windows behind.
 */
package com.obnonor.runonearth.run.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.pafers.metrics.UnitConverter;
import com.pafers.runonearth3.R;
import com.obnonor.util.NetworkUtils;
import com.obnonor.runonearth.AppPreferences;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.element.RunOnEarthInclineGraph;
import com.obnonor.runonearth.route.RouteTracker;

import java.util.Calendar;
import java.util.Locale;

/**
 * This class is to setup result dialog fragment that shows the summary of the workout.
 *
 */

public class ResultDialogFragment extends DialogFragment {
	
	private Button goButton;
	private TextView planDistanceText, planDistanceUnitText;
	private TextView actualDistanceText, actualDistanceUnitText;
	private TextView timeText;
	private TextView caloriesText;
	private TextView rateText;
	private TextView speedText, speedUnitText;
	private RunOnEarthInclineGraph inclineGraph;
	private TextView dateText, monthText, locationText;
	private MapView mapView;
	
	/**
	 * Set in onCreateDialog and read again in onResume to draw the route, so onResume relies on
	 * onCreateDialog having run first.
	 */
	private RouteTracker tracker;
	private AppPreferences unitSettings;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.DialogWithMap);
			
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_result, null, false);
		
		mapView = (MapView) contentView.findViewById(R.id.map_in_result);
		if (mapView != null) {
			// The MapView must get onCreate with the saved state before getMap or any other
			// lifecycle call. The overrides below carry on that forwarding.
			mapView.onCreate(savedInstanceState);
			
			GoogleMap map = mapView.getMap();
			// A null map is skipped, so the dialog still builds, just without its zoom controls
			// switched off.
			if (map != null) {
				map.getUiSettings().setZoomControlsEnabled(false);
			}
		}
		
		goButton = (Button) contentView.findViewById(R.id.btn_go);
		
		planDistanceText = (TextView) contentView.findViewById(R.id.result_dialog_plan_distance);
		planDistanceUnitText = (TextView) contentView.findViewById(R.id.result_dialog_plan_distance_unit);
		actualDistanceText = (TextView) contentView.findViewById(R.id.result_dialog_actual_distance);
		actualDistanceUnitText = (TextView) contentView.findViewById(R.id.result_dialog_actual_distance_unit);
		caloriesText = (TextView) contentView.findViewById(R.id.result_dialog_calories_burned);
		timeText = (TextView) contentView.findViewById(R.id.result_dialog_time);
		rateText = (TextView) contentView.findViewById(R.id.result_dialog_rate);
		speedText = (TextView) contentView.findViewById(R.id.result_dialog_speed);
		speedUnitText = (TextView) contentView.findViewById(R.id.result_dialog_speed_unit);
		inclineGraph = (RunOnEarthInclineGraph) contentView.findViewById(R.id.result_dialog_incline_graph);
		dateText = (TextView) contentView.findViewById(R.id.result_dialog_date);
		monthText = (TextView) contentView.findViewById(R.id.result_dialog_month);
		locationText = (TextView) contentView.findViewById(R.id.result_dialog_location);
	
		tracker = RunOnEarth.getInstance().getRouteTracker();
		unitSettings = RunOnEarth.getInstance().getPrefs();
			
		if(goButton != null) {
			goButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {					
					FragmentActivity parent = getActivity();
					ConfirmCallback callbackActivity;
						
					try {
						// The host is cast at click time, so a host without ConfirmCallback fails
						// only when go is pressed.
						callbackActivity = (ConfirmCallback) getActivity();
				        
						callbackActivity.onConfirmed();
								
					} catch(ClassCastException e) {
						throw new ClassCastException(parent.toString() + " must implement ProfileConfirmActivity");
					}	
				}
			});
		}
		
		// Unit system 0 means metric and any other value is treated as imperial. Tracker distance
		// and speed are shown as-is with km units, or passed through kmToMiles for miles.
		if(unitSettings.getUnitSystem() == 0) {	// metric
			planDistanceText.setText(String.format("%.2f", tracker.getTargetDistance()));
			planDistanceUnitText.setText("km");
			actualDistanceText.setText(String.format("%.2f", tracker.getStatistic().distance));
			actualDistanceUnitText.setText("km");
			// Speed is rounded to one decimal before formatting. For example, 12.34 becomes
			// Math.round(123.4) = 123, then 12.3, shown as "12.3".
			speedText.setText(String.format("%.1f", Math.round(tracker.getStatistic().speed * 10.0) / 10.0));
			speedUnitText.setText("km / hr");			
		} else {	// imperial
			planDistanceText.setText(String.format("%.2f", UnitConverter.kmToMiles(tracker.getTargetDistance())));
			planDistanceUnitText.setText("mi");
			actualDistanceText.setText(String.format("%.2f", UnitConverter.kmToMiles(
					tracker.getStatistic().distance)));
			actualDistanceUnitText.setText("mi");
			speedText.setText(String.format("%.1f", Math.round(UnitConverter.kmToMiles(
					tracker.getStatistic().speed) * 10.0) / 10.0));
			speedUnitText.setText("mi / hr");
		}
		
		final int secondsInHour = 60 * 60;
		
		// Time is whole seconds, split into hours and minutes with leftover seconds dropped. For
		// example, 3725 s gives hours = floor(1.03) = 1 and minutes = floor((3725 - 3600) / 60) =
		// 2, shown as "01:02".
		short totalSeconds = tracker.getStatistic().time;
		
		// calculate hours, minutes
		int hours = (int) Math.floor(totalSeconds / 60.0 / 60.0);
		int minutes = (int) Math.floor((totalSeconds - hours * secondsInHour) / 60.0);
		
		timeText.setText(String.format("%02d:%02d", hours, minutes));
		caloriesText.setText(String.format("%d",tracker.getStatistic().calories));
		
		// The rate stays 0 if the workout lookup throws NullPointerException. Otherwise the ratio
		// is scaled to percent and rounded, so 0.876 shows as "88".
		double outputRate = 0;
		try {
			outputRate = tracker.getWorkout().getCompletionRatio() * 100.0;
		} catch(NullPointerException e) {
			e.printStackTrace();
		}
		rateText.setText(String.format("%d", (int) Math.round(outputRate)));
		
		// The graph is optional in the layout. It gets the tracker's elevation samples together
		// with the route's total length.
		if (inclineGraph != null) {
			inclineGraph.setData(tracker.getElevations(), tracker.getTotalLength());
		}
		
		// Date, month and place are filled only when the layout has a location view, and dateText
		// and monthText are used with it. The month uses US short names such as "Jan" whatever the
		// device language. The day is two digits, such as "05".
		if(locationText != null) {
			Calendar c = Calendar.getInstance();
			int date = c.get(Calendar.DATE);
			String month = c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
						
			dateText.setText(String.format(Locale.getDefault(), "%02d", date));
			monthText.setText(month);
			locationText.setText(tracker.getPlaceName());
		}
		
		// Size comes from dimension resources. The transparent window background lets the layout's
		// own shape show instead of the default dialog frame.
		int width = getResources().getDimensionPixelSize(R.dimen.dialog_run_result_width);
		int height = getResources().getDimensionPixelSize(R.dimen.dialog_run_result_height);

		dialog.setTitle(null);
        dialog.setContentView(contentView);
        dialog.getWindow().setLayout(width, height);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
		// Offline, FLAG_NOT_TOUCH_MODAL passes outside touches to the windows behind, and clearing
		// FLAG_DIM_BEHIND leaves the screen behind undimmed.
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
        	dialog.getWindow().setFlags(
            		WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 
            		WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
				        	
        	dialog.getWindow().clearFlags(
        			WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
                
		return dialog;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// The map is forwarded low-memory, resume, pause and destroy only if the layout contains
		// it.
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
			
		if (mapView != null) {
			mapView.onResume();
					
			GoogleMap map = mapView.getMap();
			if (map != null) {
				// The route is drawn again on every resume, not only on first display.
				tracker.drawOnMap(map);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mapView != null) {
			mapView.onDestroy();
		}
	}
	
}
