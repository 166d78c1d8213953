/*
 * Drives the title bar: a login or logout button, a greeting with the profile's user name, menu,
 * secondary and tertiary buttons shown by three flags, and an address search. Search text is
 * geocoded on a background thread and the results are posted back through a Handler into the
 * adapter. Picking a result resets the shared route tracker to that spot. Button presses go to the
 * host activity, cast on each click to TitleBarListener or BaseLoginFragment. Name changes are
 * received only between onResume and onPause, and each button show or hide method ends in
 * updateViews, which redraws everything from the flags and the application singleton.
 */
package com.obnonor.runonearth.titlebar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.pafers.runonearth3.R;
import com.obnonor.util.MapsApi;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.element.RunOnEarthSwitch;
import com.obnonor.runonearth.element.RunOnEarthSwitchListener;
import com.obnonor.runonearth.login.BaseLoginFragment;
import com.obnonor.runonearth.profile.ProfileListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class is to setup title bar of UI.
 * Title bar includes buttons, text and search box.
 */

public class TitleBarFragment extends Fragment implements ProfileListener {
	
	private Button loginButton;
	private Button menuButton;
	private ListView searchList;
	private Button localeButton;
	private EditText searchField;
	private TextView userInfoText;
	private RunOnEarthSwitch searchSwitch;
	private ProgressBar searchProgress;
	private SearchResultAdapter searchAdapter;
	/**
	 * The Handler is bound to the looper of the thread that builds the fragment. Geocoding results
	 * and name-change callbacks go through it before touching views.
	 */
	private Handler handler = new Handler();
	private LinearLayout searchContent;
	/**
	 * This view is made visible together with the search results. A click on it closes them, so it
	 * catches taps outside the results.
	 */
	private LinearLayout touchDetector;
	/**
	 * These three flags decide which buttons updateViews shows. They change only through the
	 * public show and hide methods below.
	 */
	private boolean showTertiary = false;
	private boolean showMenu = false;
	private boolean showSecondary = false;
	private Button secondaryButton;
	private Button tertiaryButton;
	
	private String greeting;
	
	private void showSearchContent() {
		searchContent.setVisibility(View.VISIBLE);
		touchDetector.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Clearing focus matters because the focus listener opens the results only when focus is
	 * gained. Without it, a later tap on the field would not reopen them.
	 */
	private void hideKeyboard() {
	    searchField.clearFocus();

	    InputMethodManager inputManager = (InputMethodManager)
	                                      getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 

	    inputManager.hideSoftInputFromWindow(searchField.getApplicationWindowToken(), 
	                                        InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	private void hideSearchContent() {
		hideKeyboard();
		searchContent.setVisibility(View.INVISIBLE);
		touchDetector.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onNameChanged() {
		// The update is posted rather than called directly, so views are touched on the handler's
		// thread whichever thread reports the change.
		handler.post(new Runnable() {
			@Override
			public void run() {
				updateViews();
			}
		});
	}

	/**
	 * The title bar shows no photo or statistics, so these callbacks do nothing.
	 */
	@Override
	public void onPhotoChanged() {
		
	}

	@Override
	public void onStatisticsChanged() {
		
	}
	
	public void showTertiaryOnly() {
		showTertiary = true;
		showMenu = false;
		showSecondary = false;
		updateViews();
	}
	
	/**
	 * This clears only the tertiary flag and leaves menu and secondary as they were.
	 * hideMenuAndSecondary likewise leaves the tertiary flag alone.
	 */
	public void hideTertiary() {
		showTertiary = false;
		updateViews();
	}
	
	public void showMenuAndSecondary() {
		showTertiary = false;
		showMenu = true;
		showSecondary = true;
		updateViews();
	}
	
	public void hideMenuAndSecondary() {
		showMenu = false;
		showSecondary = false;
		updateViews();
	}
	
	public void showMenuOnly() {
		showTertiary = false;
		showMenu = true;
		showSecondary = false;
		updateViews();
	}
	
	public void showSecondaryOnly() {
		showTertiary = false;
		showMenu = false;
		showSecondary = true;
		updateViews();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_title_bar,
				container, false);
		
		loginButton = (Button) view.findViewById(R.id.title_bar_login_button);
		userInfoText = (TextView) view.findViewById(R.id.title_bar_user_info);
		searchField = (EditText) view.findViewById(R.id.top_bar_search);
		searchContent = (LinearLayout) view.findViewById(R.id.title_bar_search_content);
		searchList = (ListView) view.findViewById(R.id.title_bar_search_content_list);
		searchProgress = (ProgressBar) view.findViewById(R.id.title_bar_search_content_progress);
		touchDetector = (LinearLayout) view.findViewById(R.id.title_bar_touch_detector);
		localeButton = (Button) view.findViewById(R.id.title_bar_search_locale);
		searchSwitch = (RunOnEarthSwitch) view.findViewById(R.id.title_bar_search_switch);
		menuButton = (Button) view.findViewById(R.id.title_bar_menu_button);
		secondaryButton = (Button) view.findViewById(R.id.title_bar_secondary_button);
		tertiaryButton = (Button) view.findViewById(R.id.title_bar_tertiary_button);
		
	
		Resources res = getActivity().getResources();
		// The greeting is read once here; updateViews appends the current user name on each call.
		greeting = res.getString(R.string.title_bar_hello);
		
	
		// All search wiring, including creating searchAdapter, happens only when the layout has
		// the search field.
		if(searchField != null) {
			searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(final TextView textView, int actionId, KeyEvent event) {
					boolean handled = false;
					// Only the IME search action is consumed. Other actions return false so the
					// editor's default handling still runs.
					if(actionId == EditorInfo.IME_ACTION_SEARCH) {
						hideKeyboard();
						searchProgress.setVisibility(View.VISIBLE);
						
						// Each search starts a new thread, and its result list, possibly null,
						// comes back through the handler. That way the adapter and progress bar
						// are touched only on the handler's thread. Overlapping searches each post
						// their own results, so whichever finishes last is shown.
						new Thread(new Runnable() {
							public void run() {
								final List<Address> list = MapsApi.geocodeAddress(
										textView.getText().toString(),
										getActivity());
								
								handler.post(new Runnable() {
									@Override
									public void run() {
										searchAdapter.setResults(list);
										searchProgress.setVisibility(View.INVISIBLE);
										
										updateViews();
									}
								});
							}
						}).start();
						
						handled = true;
					}
					return handled;
				}
			});
			
			searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Gaining focus opens the results, but losing focus does not close them; only
					// the touch detector or hideSearch does.
					if(hasFocus) {
						showSearchContent();
					}
				}
			});
			
			searchAdapter = new SearchResultAdapter();
			searchList.setAdapter(searchAdapter);
			searchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position,
						long id) {
					// The position indexes the filtered list, so it refers to the address the user
					// actually sees.
					Address address = (Address) searchAdapter.getItem(position);
					if(address != null) {
						LatLng location = new LatLng(
								address.getLatitude(),
								address.getLongitude());
						
						RunOnEarth.getInstance().getRouteTracker().resetRoute(location);
					}
				}
			});
			
			touchDetector.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideSearchContent();
				}
			});
			
			localeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This returns the route to its start location instead of a searched one.
					RunOnEarth.getInstance().getRouteTracker().resetToStartLocation();
				}
			});
			
			searchSwitch.setOnSwitchSetListener(new RunOnEarthSwitchListener() {
				@Override
				public void onOptionChanged(RunOnEarthSwitch view,
						boolean option) {
					// The switch option true means all countries, so localeOnly is its inverse.
					// updateViews then sets the switch to that same value.
					searchAdapter.setLocaleOnly(!option);
					updateViews();
				}
			});
		}
		
		if(menuButton != null) {
			menuButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FragmentActivity parent = getActivity();
					TitleBarListener client;
					
					try {
						// As with the other two buttons, the host is cast on each click and a host
						// lacking TitleBarListener fails only when pressed.
						client = (TitleBarListener) getActivity();
						
						client.onMenuButtonClicked();
						
					} catch(ClassCastException e) {
						throw new ClassCastException(parent.toString()
								+ " must implement TitleBarActivity");
					}
				}
			});
		}
		
		if(secondaryButton != null) {
			secondaryButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FragmentActivity parent = getActivity();
					TitleBarListener client;
					
					try {
						client = (TitleBarListener) getActivity();
						
						client.onSecondaryButtonClicked();
						
					} catch(ClassCastException e) {
						throw new ClassCastException(parent.toString()
								+ " must implement TitleBarActivity");
					}
				}
			});
		}
		
		if(tertiaryButton != null) {
			tertiaryButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					FragmentActivity parent = getActivity();
					TitleBarListener client;
					
					try {
						client = (TitleBarListener) getActivity();
						
						client.onTertiaryButtonClicked();
						
					} catch(ClassCastException e) {
						throw new ClassCastException(parent.toString()
								+ " must implement TitleBarActivity");
					}
				}
			});
		}
		
		// Initial state: all three flags start false, so every button starts invisible until a
		// show method is called.
		updateViews();
		
		return view;
	}
	
	/**
	 * The login button's listener is replaced on every call to match the current login state. When
	 * logged in, it asks for confirmation first; Cancel has no listener and only dismisses, and OK
	 * calls showLogoutDialog on the host. When logged out, it calls showOptionDialog(false)
	 * directly.
	 */
	public void updateViews() {
		if(loginButton != null) {
			if(RunOnEarth.getInstance().getApiClient().isLoggedIn()) {
				loginButton.setText(R.string.title_bar_logout);
				loginButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(null);
						builder.setMessage(R.string.title_bar_logout_warning_message);
						
						builder.setNegativeButton(R.string.dialog_cancel, null);
						
						builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								FragmentActivity parent = getActivity();
								BaseLoginFragment activity;
								try {
									activity = (BaseLoginFragment) getActivity();
									activity.showLogoutDialog();
								} catch(ClassCastException e) {
									throw new ClassCastException(parent.toString()
											+ " must implement LoginActivity");
								}
							}
						});
						
						builder.show();
					}
				});
			} else {
				loginButton.setText(R.string.title_bar_login_or_register);
				loginButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						FragmentActivity parent = getActivity();
						BaseLoginFragment activity;
						try {
							activity = (BaseLoginFragment) getActivity();
							activity.showOptionDialog(false);
						} catch(ClassCastException e) {
							throw new ClassCastException(parent.toString()
									+ " must implement LoginActivity");
						}
					}
				});
			}
		}
		
		if(userInfoText != null) {
			String greet = greeting;
			
			// The greeting and user name are joined with a comma. For example, "Hi" and "runner1"
			// give "Hi, runner1".
			greet += ", " + RunOnEarth.getInstance().getProfile().getUsername();
			
			userInfoText.setText(greet);
		}
		
		if(searchSwitch != null) {
			// This reads the adapter's flag, so searchAdapter must already exist whenever the
			// switch exists.
			searchSwitch.setOption(!searchAdapter.localeOnly);
		}
		
		if(menuButton != null) {
			if(showMenu) {
				// INVISIBLE rather than GONE keeps each button's space, so the other title bar
				// views don't shift when buttons toggle.
				menuButton.setVisibility(View.VISIBLE);
			} else {
				menuButton.setVisibility(View.INVISIBLE);
			}
		}
		
		if(secondaryButton != null) {
			if(showSecondary) {
				secondaryButton.setVisibility(View.VISIBLE);
			} else {
				secondaryButton.setVisibility(View.INVISIBLE);
			}
		}
		
		if(tertiaryButton != null) {
			if(showTertiary) {
				tertiaryButton.setVisibility(View.VISIBLE);
			} else {
				tertiaryButton.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * This method is to show search view
	 */
	public void showSearch() {
		if(searchField != null) {
			searchField.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * This method is to set text of secondary button in title bar
	 * @param title title of button
	 */
	public void setSecondaryButtonText(String title) {
		if(secondaryButton != null)
			secondaryButton.setText(title);
	}
	
	/**
	 * This method is to hide search view
	 */
	public void hideSearch() {
		if(searchField != null) {
			// Unlike showSearch, this clears the text and uses GONE, which frees the field's
			// space. It also closes the results and the keyboard. showSearch only makes the field
			// visible and does not reopen results.
			searchField.setText("");
			searchField.setVisibility(View.GONE);
			
			hideSearchContent();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with removal in onPause(), so name changes arrive only between these two calls.
		RunOnEarth.getInstance().getProfile().addListener(this);
	}

	@Override
	public void onPause() {
		// Unregistering before super.onPause mirrors the registration in onResume.
		RunOnEarth.getInstance().getProfile().removeListener(this);
		super.onPause();
	}

	/**
	 * Lists the geocoded addresses. While localeOnly is set, only those in the device locale's
	 * country are listed.
	 */
	private class SearchResultAdapter extends BaseAdapter {
		/**
		 * results holds every address from the last search. shown is the filtered subset the list
		 * displays, rebuilt from results by filter on every change.
		 */
		private final List<Address> results = new ArrayList<Address>();
		private final List<Address> shown = new ArrayList<Address>();
		/**
		 * This starts true, so the list begins limited to the local country. It is package-visible
		 * because updateViews reads it to set the switch.
		 */
		boolean localeOnly = true;

		public void setResults(List<Address> list) {
			results.clear();
			// A null list is treated as empty and clears the previous results.
			if (list != null) {
				results.addAll(list);
			}
			filter();
		}

		public void setLocaleOnly(boolean only) {
			localeOnly = only;
			filter();
		}

		private void filter() {
			shown.clear();
			// The country is read from the default locale each time the filter runs. An address
			// with a null country code never matches while localeOnly is set. For example, locale
			// en_US gives "US", which matches an address coded "us".
			String country = Locale.getDefault().getCountry();
			for (Address address : results) {
				if (!localeOnly || country.equalsIgnoreCase(address.getCountryCode())) {
					shown.add(address);
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return shown.size();
		}

		@Override
		public Object getItem(int position) {
			return shown.get(position);
		}

		@Override
		public long getItemId(int position) {
			// IDs are positions in the filtered list, so they change whenever the filter or the
			// results change.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused when given, and a new one is inflated otherwise.
			TextView view = (TextView) convertView;
			if (view == null) {
				view = (TextView) LayoutInflater.from(getActivity()).inflate(
						android.R.layout.simple_list_item_1, parent, false);
			}
			Address address = shown.get(position);
			// getMaxAddressLineIndex is -1 when there are no address lines, so the first line is
			// shown when one exists and the feature name otherwise.
			view.setText(address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName());
			return view;
		}
	}
}
