/*
 * Offers two options backed by the boolean profile-check preference from RunOnEarth: the always
 * option stores true and the login option stores false. Each click saves the value and then
 * redraws both indicators from the stored preference. The indicators are also drawn once when the
 * view is built.
 */
package com.obnonor.runonearth.more;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pafers.runonearth3.R;
import com.obnonor.runonearth.RunOnEarth;

public class ProfileCheckFragment extends Fragment {
	View alwaysOption;
	View loginOption;
	
	View alwaysIndicator;
	View loginIndicator;
	
	/**
	 * Exactly one indicator is visible after this runs, chosen from the saved flag rather than the
	 * last click.
	 */
	private void refreshIndicators() {
		alwaysIndicator.setVisibility(View.INVISIBLE);
		loginIndicator.setVisibility(View.INVISIBLE);
		
		if (RunOnEarth.getInstance().getPrefs().isProfileCheck()) {
			alwaysIndicator.setVisibility(View.VISIBLE);
		} else {
			loginIndicator.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_check_selection, container, false);
		
		alwaysOption = view.findViewById(R.id.more_option_always);
		loginOption = view.findViewById(R.id.more_option_login);
		
		alwaysIndicator = view.findViewById(R.id.more_indicator_always);
		loginIndicator = view.findViewById(R.id.more_indicator_login);
		
		alwaysOption.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RunOnEarth.getInstance().getPrefs().setProfileCheck(true);
				refreshIndicators();
			}
		});
		
		loginOption.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RunOnEarth.getInstance().getPrefs().setProfileCheck(false);
				refreshIndicators();
			}
		});
		
		// Without this call both indicators keep their layout visibility until the first click.
		refreshIndicators();
		return view;
	}
}
