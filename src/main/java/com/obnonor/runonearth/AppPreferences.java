package com.obnonor.runonearth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings kept in the "settings" SharedPreferences. Setters write through at once.
 */
public class AppPreferences {
    public enum MapType {
        MAP, SATELLITE, STREET
    }

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("settings", 0);
    }

    public MapType getMapType() {
        return MapType.valueOf(preferences.getString("mapType", MapType.MAP.name()));
    }

    public void setMapType(MapType type) {
        preferences.edit().putString("mapType", type.name()).commit();
    }

    /**
     * 0 is metric, 1 imperial.
     */
    public byte getUnitSystem() {
        return (byte) preferences.getInt("unitSystem", 0);
    }

    public void setUnitSystem(byte system) {
        preferences.edit().putInt("unitSystem", system).commit();
    }

    /**
     * True when the profile is confirmed before every run, false when only after a login.
     */
    public boolean isProfileCheck() {
        return preferences.getBoolean("profileCheck", true);
    }

    public void setProfileCheck(boolean check) {
        preferences.edit().putBoolean("profileCheck", check).commit();
    }

    /**
     * The brand the machine last reported; never null.
     */
    public String getBrand() {
        return preferences.getString("brand", "");
    }

    public void setBrand(String brand) {
        preferences.edit().putString("brand", brand == null ? "" : brand).commit();
    }
}
