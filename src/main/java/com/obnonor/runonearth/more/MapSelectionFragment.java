/*
 * Lets the user pick the default map type from three options, each paired with an indicator view.
 * Each click writes the choice to the app-wide preferences obtained from RunOnEarth and then
 * redraws the indicators from the stored value. The screen therefore shows what was saved rather
 * than what was tapped. The indicators are also drawn once when the view is built.
 */
package com.obnonor.runonearth.more;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pafers.runonearth3.R;
import com.obnonor.runonearth.AppPreferences.MapType;
import com.obnonor.runonearth.RunOnEarth;

public class MapSelectionFragment extends Fragment {
	
	View mapOption;
	View satelliteOption;
	View streetOption;
	
	View mapIndicator;
	View satelliteIndicator;
	View streetIndicator;
	
	/**
	 * Hides all three indicators, then shows the one matching the stored map type; a type outside
	 * these three cases leaves every indicator hidden.
	 */
	private void updateIndicators() {
		mapIndicator.setVisibility(View.INVISIBLE);
		satelliteIndicator.setVisibility(View.INVISIBLE);
		streetIndicator.setVisibility(View.INVISIBLE);
		
		switch (RunOnEarth.getInstance().getPrefs().getMapType()) {
		case MAP:
			mapIndicator.setVisibility(View.VISIBLE);
			break;
		case SATELLITE:
			satelliteIndicator.setVisibility(View.VISIBLE);
			break;
		case STREET:
			streetIndicator.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_default_map_view_selection, container, false);
		
		mapOption = view.findViewById(R.id.more_option_map);
		satelliteOption = view.findViewById(R.id.more_option_satellite);
		streetOption = view.findViewById(R.id.more_option_street);
		
		mapIndicator = view.findViewById(R.id.more_indicator_map);
		satelliteIndicator = view.findViewById(R.id.more_indicator_satellite);
		streetIndicator = view.findViewById(R.id.more_indicator_street);
		
		mapOption.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RunOnEarth.getInstance().getPrefs().setMapType(MapType.MAP);
				updateIndicators();
			}
		});
		
		satelliteOption.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RunOnEarth.getInstance().getPrefs().setMapType(MapType.SATELLITE);
				updateIndicators();
			}
		});
		
		streetOption.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RunOnEarth.getInstance().getPrefs().setMapType(MapType.STREET);
				updateIndicators();
			}
		});
		
		// Initial sync with the saved preference; without it the indicators keep their layout
		// visibility until the first click.
		updateIndicators();
		return view;
	}
}
