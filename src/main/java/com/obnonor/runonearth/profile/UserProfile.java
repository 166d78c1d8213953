/*
 * Holds the user's body data, name, photo, best speed, last workout and server-reported totals,
 * storing most of them in the SharedPreferences file "history". The constructor loads stored
 * values or defaults; updateProfile and updateStatistics overwrite fields from JSON replies. While
 * loading is true, setters change memory only, and only loadPreferences clears it. Name, photo and
 * statistics changes are announced to ProfileListeners, and the unit system lives in the app-wide
 * prefs.
 */
package com.obnonor.runonearth.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.pafers.runonearth3.R;
import com.pafers.metrics.UnitConverter;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.history.RunRecord;
import com.obnonor.util.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
	private Context context;
	private String username;
	private int age;
	private String birthday;
	private int height;
	private int weight;
	private int gender;
	/**
	 * Best speed in metric units; raised only through saveMaxSpeed, or reread from preferences.
	 */
	private double maxSpeed;

	private int duration;
	private double distance;
	private double calorie;
	
	private Bitmap photo;
	private SharedPreferences preferences;
	private boolean loading;
	private RunRecord workout;

	/**
	 * Callbacks iterate this list directly, so a listener that adds or removes listeners inside a
	 * callback triggers ConcurrentModificationException.
	 */
	private final ArrayList<ProfileListener> listeners = new ArrayList<ProfileListener>();

    public UserProfile(Context context) {
		this.context = context;
        // listeners is still empty here, so the notifications inside loadPreferences reach no one
        // during construction.
        loadPreferences();
	}


	/**
	 * Writes only when the new value beats the stored best, so a slower workout leaves it
	 * unchanged.
	 */
	private void saveMaxSpeed(double _maxSpeed){
		if (_maxSpeed > maxSpeed){
			maxSpeed = _maxSpeed;
			SharedPreferences.Editor edit = preferences.edit();
			edit.putFloat("maxSpeed",(float)maxSpeed);
			edit.commit();
		}
	}

	private void updateAge() {
		int iYear = Integer.parseInt(birthday.substring(0, 4));
		Calendar cal = Calendar.getInstance();
		int iCurrYear = cal.get(Calendar.YEAR);
		// Counts calendar years only, so before this year's birthday the result is one more than
		// the exact age.
		age = iCurrYear - iYear;
	}

	private void reloadPhoto() {
		int photoSize = Math.round(context.getResources().getDimension(R.dimen.dashboard_info_photo_size));
		photo = BitmapUtils.loadScaledBitmap(getPhotoFile().getAbsolutePath(), photoSize, photoSize, true);

		for (ProfileListener listener : listeners) {
			listener.onPhotoChanged();
		}
	}

	private File getPhotoFile() {
		return new File(Environment.getExternalStorageDirectory(), "RunOnEarthUser.jpg");
	}

	public String getUsername() {
		return username;
	}
	
	public void setHeight(int _height){
		height = _height;
		if ( ! loading ) {
			SharedPreferences.Editor edit = preferences.edit();
			edit.putInt("height", height);
			edit.commit();
		}
	}

	public void addListener(ProfileListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void setWorkout(RunRecord _workout){
		workout = _workout;
		saveMaxSpeed(workout.getMaxSpeed());
		SharedPreferences.Editor edit = preferences.edit();
		// loadPreferences rebuilds the workout by passing this string to the RunRecord
		// constructor.
		edit.putString("workout", workout.toString());
		edit.commit();
	}

	public void setUsername(String _username) {
		username = _username;
		
		if ( ! loading ) {
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString("username", username);
			edit.commit();
		}

		// Listeners are notified even while loading, unlike the preference write above.
		for (ProfileListener listener : listeners) {
			listener.onNameChanged();
		}
	}
	
	public void setGender(boolean male) {
		gender = male ? 1 : 2;
		
		if ( ! loading ) {
			SharedPreferences.Editor edit = preferences.edit();
			edit.putInt("gender", gender);
			edit.commit();
		}
	}
	
	public String getBirthday() {
		return birthday;
	}
	
	public void setWeight(int _weight){
		weight = _weight;
		if ( ! loading ) {
			SharedPreferences.Editor edit = preferences.edit();
			edit.putInt("weight", weight);
			edit.commit();
		}
	}

	public void removeListener(ProfileListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
	}
	

	public void setBirthday(String _birthday){
		birthday = _birthday;		
		if ( ! loading ) {
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString("birthday", birthday);
			edit.commit();
		}
		
		updateAge();
	}

	// metric or imperial unit system
	public void setUnitSystem(boolean isMetric) {
		// Code 0 is metric, matching isMetric; this is written even while loading.
		byte system = (byte) (isMetric ? 0 : 1);
		RunOnEarth.getInstance().getPrefs().setUnitSystem(system);
	}
	
	public void updateProfile(String json) {
		// The setters below skip their preference writes from here on, and this method never
		// clears the flag.
		loading = true;
		try {
			JSONObject object = new JSONObject(json);
			// A missing key throws JSONException and ends the update, while fields set before it
			// keep their new values.
			String api_sts = object.getString("api_sts");
			
			if (api_sts.equals("success")) {
				String birthday = object.getString("birthday");
				
				if (birthday.equals("0000-00-00")) {
					setBirthday("1990-01-01");
				} else {
					setBirthday(birthday);
				}
				
				String gender = object.getString("gender");
				
				if (gender.equals("M")) {
					setGender(true);
				} else {
					setGender(false);
				}
				
				String height = object.getString("height");
				
				if (height.equals("0.00")) {
					setHeight(175);
				} else {
					// Decimals are rounded, so "172.6" becomes 173.
					setHeight((int) Math.round(Double.parseDouble(height)));
				}
				
				String weight = object.getString("weight");
				
				if (weight.equals("0.00")) {
					setWeight(60);
				} else {
					setWeight((int) Math.round(Double.parseDouble(weight)));
				}
				
				String measurement = object.getString("measurement");
				
				// Only "0" means metric; any other value selects imperial.
				if (measurement.equals("0")) {
					setUnitSystem(true);
				} else {
					setUnitSystem(false);
				}
				
				// The name is set last, so its onNameChanged event fires after all other fields
				// hold the new values.
				String name = object.getString("name");
				
				if (name.equals("")) {
					setUsername("Guest");
				} else {
					setUsername(name);
				}
			} else {
				Log.e("RunOnEarth", "Profile Update Failed");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isMale() {
		return gender == 1;
	}
	
	public void updateStatistics(String json) {
		try {
			JSONObject object = new JSONObject(json);
			String api_sts = object.getString("api_sts");
			
			if (api_sts.equals("success")) {
				duration = Integer.parseInt(object.getString("duration"));
				distance = Double.parseDouble(object.getString("distance"));
				calorie = Double.parseDouble(object.getString("calorie"));
				
				// Only a successful reply notifies listeners; a failed one keeps the previous
				// totals.
				for (ProfileListener listener : listeners) {
					listener.onStatisticsChanged();
				}
			} else {
				Log.e("RunOnEarth", "Statistic Read Failed " + json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isMetric() {
		// Reads the app-wide setting, so the answer can change without any profile event.
		return RunOnEarth.getInstance().getPrefs().getUnitSystem() == 0;
	}
	
	public int getHeight() {
		return height;
	}
	
	public int getWeight() {
		return weight;
	}
	
	public int getAge() {
		return age;
	}
	
	public int getDisplayHeight() {
		return isMetric() ? height : (int) Math.round(UnitConverter.cmToInches(height));
	}
	
	public int getDisplayWeight() {
		return isMetric() ? weight : (int) Math.round(UnitConverter.kgToPounds(weight));
	}

	public double getDisplayMaxSpeed(){
		return isMetric() ? maxSpeed : UnitConverter.kmToMiles(maxSpeed);
	}

	public int getDuration() {
		return duration;
	}
	
	public double getDistance() {
		return distance;
	}
	
	public double getCalorie() {
		return calorie;
	}
	
	public void loadPreferences() {
		// Clears the flag left set by updateProfile, so later setter calls persist again.
		loading = false;
		preferences = context.getSharedPreferences("history", 0);
		
		username = preferences.getString("username", "Guest");
		birthday = preferences.getString("birthday", "1990-01-01");
		gender = preferences.getInt("gender", 1);
		height = preferences.getInt("height", 175);
		weight = preferences.getInt("weight", 60);
		// An empty string means no saved workout, so workout keeps its prior value, which is null
		// on first load.
		String json = preferences.getString("workout", "");
		if (json.length() > 0) {
			workout = new RunRecord(json);
		}
		maxSpeed = preferences.getFloat("maxSpeed",  0);
		
		reloadPhoto();
		// Must follow the birthday read above, since updateAge parses its first four characters as
		// the year.
		updateAge();
		for (ProfileListener listener : listeners) {
			listener.onNameChanged();
		}
	}

	public RunRecord getWorkout(){
		return workout;
	}
	
	public Bitmap getPhoto() {
		return photo;
	}

	public void refreshPhoto(){
		reloadPhoto();
	}
	
}
