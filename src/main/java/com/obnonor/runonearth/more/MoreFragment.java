/*
 * Builds the More screen: a list of three sections (settings, feedback, about) read from
 * string-array resources, each a header row followed by its items. getGroupIndex and getItemIndex
 * map a flat list position to a section and an index within it, for both the adapter and the click
 * handler. Options with their own screen open as child fragments in the inline option_container
 * when the layout has one, otherwise in MoreDetailActivity with a function code in the intent.
 * Other items open outside pages or notify the hosting activity.
 */
package com.obnonor.runonearth.more;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pafers.runonearth3.R;
import com.obnonor.runonearth.confirm.ConnectCallbacks;

public class MoreFragment extends Fragment {
	
	/**
	 * Intent extra keys read by MoreDetailActivity; the codes below select which fragment it
	 * shows.
	 */
	public static final String MORE_FUNCTION_CODE = "MoreFunctionCode";
	public static final String MORE_FUNCTION_PARAMETER = "MoreFunctionParameter";
	
	public static final int FUNCTION_CODE_MAP = 12593;
	public static final int FUNCTION_CODE_PROFILECHECK = 12594;
	public static final int FUNCTION_CODE_URL = 12595;

	// sections
	String[] sectionTitles;
	String[] settingTitles;
	String[] feedbackTitles;
	String[] aboutTitles;
	
	private ListView optionList;
	private MoreListAdapter listAdapter;
	
	private LinearLayout optionContainer;
	private LoginFragment loginFragment;
	
	// for more list adapter
	private class MoreListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Each section adds one header row to its item count. Example: 3 setting, 1 feedback
			// and 6 about titles give 4 + 2 + 7 = 13 rows.
			return settingTitles.length + 1 +
					feedbackTitles.length + 1 +
					aboutTitles.length + 1;
		}

		@Override
		public Object getItem(int position) {
			Object item = null;
			int group = getGroupIndex(position); // 0: setting, 1: feedback, 2: about
			int itemIndex = getItemIndex(position);
			
			// if header
			if (itemIndex == 0) {
				// Header rows take their text from sectionTitles by group index, so that array
				// needs an entry for each of the three sections.
				item = sectionTitles[group];
			} else {
				// item
				switch (group) {
				case 0:
					item = settingTitles[itemIndex - 1];
					break;
				case 1:
					item = feedbackTitles[itemIndex - 1];
					break;
				case 2:
					item = aboutTitles[itemIndex - 1];
					break;
				default:
					break;
				}
			}
			
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated on every call and convertView is not reused, so header and
			// item layouts never get swapped.
			View view = null;
			
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			
			int itemIndex = getItemIndex(position);
			
			// if header
			if (itemIndex == 0) {
				view = inflater.inflate(R.layout.more_list_section, parent, false);
			} else {
				view = inflater.inflate(R.layout.more_list_item, parent, false);

			}
			
			((TextView)view.findViewById(R.id.more_list_item_text)).setText((String)getItem(position));
			// Only the fourth about row (itemIndex 3) shows a value, the app's version name; if
			// the package lookup fails the value view keeps its layout state.
			TextView value = (TextView) view.findViewById(R.id.more_list_item_value);
			if (getGroupIndex(position) == 2 && itemIndex == 3) {
				try {
					String buildName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
					value.setVisibility(View.VISIBLE);
					value.setText(buildName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}

			return view;
		}
	}
	
	/**
	 * Returns -1 for a position past the last section. Example with 3 setting titles and 1
	 * feedback title: position 5 is not below 4, so 4 is subtracted, and the remaining 1 is below
	 * 2, giving group 1.
	 */
	private int getGroupIndex(int position) {
		int group = -1;
		
		// each group is one section header followed by its items
		int offset = position;
		if (offset < settingTitles.length + 1)
			group = 0;
		else {
			offset -= settingTitles.length + 1;
			if (offset < feedbackTitles.length + 1)
				group = 1;
			else {
				offset -= feedbackTitles.length + 1;
				if (offset < aboutTitles.length + 1)
					group = 2;
			}
		}
		
		return group;
	}
	
	// 0 for the section header, 1.. for the items of its group
	private int getItemIndex(int position) {
		// Uses the same subtraction as getGroupIndex, so the remaining offset is the index within
		// the group; in the example above position 5 gives 1, the single feedback item, and
		// positions past the end give -1.
		int index = -1;
		
		int offset = position;
		if (offset < settingTitles.length + 1)
			index = offset;
		else {
			offset -= settingTitles.length + 1;
			if (offset < feedbackTitles.length + 1)
				index = offset;
			else {
				offset -= feedbackTitles.length + 1;
				if (offset < aboutTitles.length + 1)
					index = offset;
			}
		}
		
		return index;
	}
	
	/**
	 * The inline LoginFragment is reused while shown, and made anew once another option replaced
	 * it. A new one has no web view yet, so loadUrl keeps the url pending until its view exists.
	 */
	private void showLoginPage(String url) {
		if (optionContainer != null) {
			if (loginFragment == null || !loginFragment.isAdded()) {
				loginFragment = new LoginFragment();
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.replace(R.id.option_container, loginFragment);
				ft.commit();
			}
			
			loginFragment.loadUrl(url);
		} else {
			// Without an inline container the url travels as an extra to MoreDetailActivity, which
			// builds its own LoginFragment.
			Intent i = new Intent(getActivity(), MoreDetailActivity.class);
			i.putExtra(MORE_FUNCTION_CODE, FUNCTION_CODE_URL);
			i.putExtra(MORE_FUNCTION_PARAMETER, url);
			getActivity().startActivity(i);
		}
	}
	
	private void openUrl(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_more, container, false);
		
		// Null when the inflated layout has no option_container; every option then opens in
		// MoreDetailActivity instead of inline.
		optionContainer = (LinearLayout) view.findViewById(R.id.option_container);
		
		optionList = (ListView) view.findViewById(R.id.option_list);
		
		// The arrays must be loaded before the adapter is set, because its count and rows read
		// them.
		Resources res = getActivity().getResources();
		sectionTitles = res.getStringArray(R.array.setting_section);
		settingTitles = res.getStringArray(R.array.setting_setting);
		feedbackTitles = res.getStringArray(R.array.setting_feedback);
		aboutTitles = res.getStringArray(R.array.setting_about);
		
		listAdapter = new MoreListAdapter();
		optionList.setAdapter(listAdapter);
		
		optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int group = getGroupIndex(position); // 0: setting, 1: feedback, 2: about
				int item = getItemIndex(position);
				
				// select options
				if (item != 0) {
					item--;
					
					// Settings: the first item picks the map type, the second the profile check
					// mode, the third reports a connection change to the host activity.
					if (group == 0) {
						if (item == 0) {
							if (optionContainer != null) {
								MapSelectionFragment fragment = new MapSelectionFragment();
								FragmentTransaction ft = getChildFragmentManager().beginTransaction();
								ft.replace(R.id.option_container, fragment);
								ft.commit();
							} else {
								Intent i = new Intent(getActivity(), MoreDetailActivity.class);
								i.putExtra(MORE_FUNCTION_CODE, FUNCTION_CODE_MAP);
								getActivity().startActivity(i);
							}
						} else if (item == 1) {
							if (optionContainer != null) {
								ProfileCheckFragment fragment = new ProfileCheckFragment();
								FragmentTransaction ft = getChildFragmentManager().beginTransaction();
								ft.replace(R.id.option_container, fragment);
								ft.commit();
							} else {
								Intent i = new Intent(getActivity(), MoreDetailActivity.class);
								i.putExtra(MORE_FUNCTION_CODE, FUNCTION_CODE_PROFILECHECK);
								getActivity().startActivity(i);
							}
						} else if (item == 2) {
							FragmentActivity activity = getActivity();

				    		// The host activity must implement ConnectCallbacks; a failed cast is
				    		// rethrown with a clearer message, while a null activity is only
				    		// logged.
				    		try {
				    			((ConnectCallbacks) getActivity()).onConnectionChanged(true);
				    		} catch (ClassCastException e) {
				    			throw new ClassCastException(activity.toString() + " must implement ConnectActivity");
				    		} catch (NullPointerException e) {
				    			e.printStackTrace();
				    		}
						}
					}

					if (group == 1 && item == 0) {
						// goto google play
						Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
						Intent i = new Intent(Intent.ACTION_VIEW, uri);
						try {
							getActivity().startActivity(i);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
					
					// About: the first two items open in an outside app, the fourth to sixth in
					// the in-app web view; the third is the version row and has no action.
					if (group == 2) {
						if (item == 0) {
							// go to web site
							openUrl("http://www.product.example/");
						} else if (item == 1) {
							// go to company site
							openUrl("http://www.company.example/");
						} else if (item == 3) {
							// show terms of use
							showLoginPage("http://www.product.example/en/terms_of_use/");
						} else if (item == 4) {
							// show privacy policy
							showLoginPage("http://www.product.example/en/privacy_policy/");
						} else if (item == 5) {
							// go to faq
							showLoginPage("http://www.product.example/en/faq/");
						}
					}
				}
			}
		});
		
		return view;
	}
}
