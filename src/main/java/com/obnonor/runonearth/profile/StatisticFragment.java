/*
 * Shows the user's totals from UserProfile and the run history store (time, distance, calories,
 * route count, completion ratio and top speed) in the chosen unit system. While resumed it listens
 * to both sources, and every change event posts a full redraw through the handler. onCreateView
 * must run before any redraw, because refreshStatistics writes to the views found there. The route
 * button opens the history screen.
 */
package com.obnonor.runonearth.profile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pafers.runonearth3.R;
import com.pafers.metrics.UnitConverter;
import com.obnonor.runonearth.history.HistoryActivity;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.history.HistoryListener;
import com.obnonor.runonearth.history.RunHistory;

import java.util.Locale;

public class StatisticFragment extends Fragment implements ProfileListener, HistoryListener {

	private View showRoutesButton;
	private TextView distanceUnitView;
	private TextView distanceView;
	private TextView timeView;
	private TextView calorieView;
	private TextView routeView;
	private TextView percentageView;
	private Handler handler = new Handler();
	private TextView maxSpeedView;
	private TextView maxSpeedUnitView;

	/**
	 * Reads the profile and history store directly rather than values carried by events, so any
	 * event triggers a full redraw.
	 */
	private void refreshStatistics() {
		UserProfile profile = RunOnEarth.getInstance().getProfile();

		// calorie
		double v = profile.getCalorie();
		calorieView.setText("" + (int)Math.round(v));

		// time
		int duration = profile.getDuration();
		// duration is treated as seconds: 5399 gives hour 1 and minute round(1799 / 60.0) = 30,
		// shown as 01:30.
		int hour = (int)Math.floor(duration / 60.0 / 60.0);
		int minute = (int)Math.round((duration - hour * 60 * 60) / 60.0);
		// rounding up may reach a full hour
		if (minute == 60) {
			hour++;
			minute = 0;
		}
		timeView.setText(String.format("%02d:%02d", hour, minute));
		
		// distance
		boolean metric = profile.isMetric();
		double d = profile.getDistance();
		// Distance is held in kilometres and converted only for display when the imperial system
		// is chosen.
		if (metric) {
			distanceView.setText(String.format("%.2f", d));
			distanceUnitView.setText(R.string.unit_km);
		} else {
			distanceView.setText(String.format("%.2f", UnitConverter.kmToMiles(d)));
			distanceUnitView.setText(R.string.unit_mi);
		}

		// route
		RunHistory store = RunOnEarth.getInstance().getHistoryStore();
		routeView.setText(store.getRecordCount() + "");
		percentageView.setText(String.format("%.2f", store.getCompletionRatio()));
		// getDisplayMaxSpeed already converts to miles under imperial, so only the unit label is
		// picked here.
		double spd = profile.getDisplayMaxSpeed();
		maxSpeedView.setText(String.format(Locale.getDefault(), "%.1f", spd));
		if ( metric ){
			maxSpeedUnitView.setText(R.string.unit_km_hr);
		} else {
			maxSpeedUnitView.setText(R.string.unit_mi_hr);
		}

	}

	@Override
	public void onNameChanged() {
		// The unit system is set just before the name, so the units may have changed too.
		onStatisticsChanged();
	}

	/**
	 * Photo changes do not affect any value shown here.
	 */
	@Override
	public void onPhotoChanged() {
	}

	@Override
	public void onStatisticsChanged() {
		// UserProfile calls listeners on whatever thread ran updateStatistics or setUsername, so
		// the redraw is deferred to the handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshStatistics();
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_statistic, container, false);

		showRoutesButton  = rootView.findViewById(R.id.statistic_show_routes);

		timeView = (TextView)rootView.findViewById(R.id.statistic_time);
		distanceView = (TextView)rootView.findViewById(R.id.statistic_distance);
		distanceUnitView = (TextView)rootView.findViewById(R.id.statistic_distance_unit);
		calorieView = (TextView)rootView.findViewById(R.id.statistic_calorie);

		routeView = (TextView)rootView.findViewById(R.id.statistic_route);
		percentageView = (TextView)rootView.findViewById(R.id.statistic_percentage);
		maxSpeedView = (TextView) rootView.findViewById(R.id.statistic_max_speed);
		maxSpeedUnitView = (TextView) rootView.findViewById(R.id.statistic_max_speed_unit);

		showRoutesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), HistoryActivity.class);
				getActivity().startActivity(intent);
			}
		});

		return rootView;  // We must return the loaded Layout
	}

	@Override
	public void onHistoryChanged() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshStatistics();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// listen to data change
		RunOnEarth.getInstance().getProfile().addListener(this);
		RunOnEarth.getInstance().getHistoryStore().addListener(this);

		// Refresh right away so that changes made while paused show without waiting for a new
		// event.
		refreshStatistics();
	}

	@Override
	public void onPause() {
		// The API client is released whenever this fragment passes through onPause().
		RunOnEarth.getInstance().getApiClient().release();

		// stop listen to data change
		RunOnEarth.getInstance().getProfile().removeListener(this);
		RunOnEarth.getInstance().getHistoryStore().removeListener(this);

		super.onPause();
	}
}
