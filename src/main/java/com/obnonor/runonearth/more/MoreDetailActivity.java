/*
 * Hosts a single option of the More list when the More screen has no inline option container. It
 * reads the function code from the launching intent, builds the matching fragment and places it in
 * option_container. A missing or unknown code (default 0), or a url code without a url, leaves the
 * container empty.
 */
package com.obnonor.runonearth.more;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.pafers.runonearth3.R;
import com.obnonor.runonearth.login.BaseLoginFragment;

public class MoreDetailActivity extends BaseLoginFragment {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_detail);
		
		Fragment f = null;
		
		switch (getIntent().getIntExtra(MoreFragment.MORE_FUNCTION_CODE, 0)) {
		case MoreFragment.FUNCTION_CODE_MAP:
			f = new MapSelectionFragment(); 
			break;
		case MoreFragment.FUNCTION_CODE_PROFILECHECK:
			f = new ProfileCheckFragment();
			break;
		case MoreFragment.FUNCTION_CODE_URL:
			String url = getIntent().getStringExtra(MoreFragment.MORE_FUNCTION_PARAMETER);
			if (url != null) {
				// The fragment has no view until the transaction runs, so loadUrl keeps the url
				// pending.
				f = new LoginFragment();
				((LoginFragment)f).loadUrl(url);
			}
			break;
		}
		
		if (f != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.option_container, f);
			ft.commit();
		}
	}
}
