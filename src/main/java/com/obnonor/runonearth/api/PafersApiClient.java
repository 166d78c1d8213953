/*
 * Connects the app to a remote fitness service over HTTP, authenticating every request with an
 * access token passed in the query string. login stores the token, starts background fetches of
 * profile, statistics and history, then notifies SessionListeners. Each result is written into the
 * RunOnEarth singleton's profile or history store. Every network call runs on its own new thread,
 * so the calls may finish in any order. saveWorkout chains three requests: it creates a summary,
 * uploads the full record under the returned id, and then reloads the history.
 */
package com.obnonor.runonearth.api;

import android.content.Context;
import android.util.Log;

import com.pafers.workout.MachineType;
import com.obnonor.util.HttpClient;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.history.RunRecord;
import com.obnonor.runonearth.profile.UserProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PafersApiClient {
    /**
     * Set by login and cleared by logout; pushProfile checks it before sending anything.
     */
    private boolean loggedIn = false;
    private String token;
    private ArrayList<SessionListener> listeners = new ArrayList<SessionListener>();

    public PafersApiClient(Context context) {
    }


    public String buildApiUrl(String part) {
        // The host can be overridden with the runonearth.api system property; otherwise the
        // built-in default host is used.
        return System.getProperty("runonearth.api", "https://api.fitness-service.example") + "/v3.1/" + part;
    }

    private String buildWorkoutUrl(String part) {
        return System.getProperty("runonearth.api", "https://api.fitness-service.example") + "/runonearth/roe_workout/" + part;
    }

    private void fetchProfile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The token is read when the thread runs, not when fetchProfile is called.
                String url = buildApiUrl("userprofile/profile/json") + "?access_token=" + token;
                String result = HttpClient.fetchString(url);
                if (result != null) {
                    Log.v("RunOnEarth", "getProfile " + result);
                    RunOnEarth.getInstance().getProfile().updateProfile(result);
                } else {
                    Log.v("RunOnEarth", "getProfile Failed");
                }
            }
        }).start();
    }

    private void fetchStatistic() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = buildApiUrl("workouthistory/stat_person_byapp/json") + "?access_token=" + token;
                String result = HttpClient.fetchString(url);
                if (result != null) {
                    Log.v("RunOnEarth", "getStatistic " + result);
                    RunOnEarth.getInstance().getProfile().updateStatistics(result);
                } else {
                    Log.v("RunOnEarth", "getStatistic Failed");
                }
            }
        }).start();
    }

    /**
     * Runs only after saveWorkout gets a server id, and sends the whole record as one form field
     * named data.
     */
    private void uploadWorkout(final RunRecord r, final String workoutId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = buildWorkoutUrl("create/json") + "?access_token=" + token;
                // The id is set on the record before it is serialized into the data field, so the
                // upload carries it.
                r.setWorkoutId(workoutId);
                Map<String, String> data = new HashMap<String, String>();
                data.put("data", r.toString());
                String result = HttpClient.putString(url, data);
                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A missing api_sts key throws JSONException, which is caught below, so
                        // the failure log line is skipped.
                        if (jsonObject.getString("api_sts").equals("success")) {
                            Log.v("RunOnEarth", "putWorkout " + result);
                            // Reloads the history after a successful upload, so the store picks up
                            // the new workout.
                            fetchHistory();
                        } else {
                            Log.e("RunOnEarth", "putWorkout Result Failed " + result);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("RunOnEarth", "putWorkout Failed");
                }
            }
        }).start();
    }

    public void login(String accessToken) {
        loggedIn = true;
        token = accessToken;

        fetchProfile();
        fetchStatistic();
        fetchHistory();

        // Listeners run as soon as the fetch threads start, so onLogin may fire before any profile
        // or history data has arrived.
        for (SessionListener l : listeners)
            l.onLogin();
    }

    public void logout() {
        // This must come before the token is cleared, because pushProfile checks isLoggedIn and
        // builds its URL with the token on the calling thread.
        pushProfile();

        loggedIn = false;
        token = null;
        RunOnEarth.getInstance().getProfile().loadPreferences();
        for (SessionListener listener : listeners)
            listener.onLogout();
    }

    public void addListener(SessionListener e) {
        if (e != null)
            listeners.add(e);
    }

    public Boolean isLoggedIn() {
        return loggedIn;
    }

    public void removeListener(SessionListener e) {
        if (e != null)
            listeners.remove(e);
    }

    /**
     * True when the history store holds records.
     */
    public boolean hasHistory() {
        return !RunOnEarth.getInstance().getHistoryStore().getRecords().isEmpty();
    }

    /**
     * The client holds nothing for a page, so there is nothing to release.
     */
    public void release() {
    }

    public void pushProfile() {
        // Before login there is no token, so nothing is sent.
        if (!isLoggedIn()) {
            Log.e("RunOnEarth", "Unable to set profile, not login");
            return;
        }

        // The profile fields are read on the calling thread, and only the POST runs on the worker
        // thread.
        final UserProfile profile = RunOnEarth.getInstance().getProfile();
        final String url = buildApiUrl("userprofile/update/json") + "?access_token=" + token;
        final Map<String, String> params = new HashMap<String, String>();
        params.put("name", profile.getUsername());
        params.put("birthday", profile.getBirthday());
        params.put("gender", profile.isMale() ? "M" : "F");
        params.put("height", profile.getHeight() + "");
        params.put("weight", profile.getWeight() + "");
        // A metric profile sends "0" and any other sends "1".
        params.put("measurement", profile.isMetric() ? "0" : "1");

        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = HttpClient.postString(url, params);
                if (result != null) {
                    Log.v("RunOnEarth", "setProfile " + result);
                } else {
                    Log.v("RunOnEarth", "setProfile Failed");
                }
            }
        }).start();
    }

    public void fetchHistory() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String url = buildWorkoutUrl("list/1/complete/0/json") + "?access_token=" + token;
                String result = HttpClient.fetchString(url);
                if (result != null) {
                    Log.v("RunOnEarth", "getHistory " + result);
                    RunOnEarth.getInstance().getHistoryStore().loadRecords(result);
                } else {
                    Log.v("RunOnEarth", "getHistory Failed");
                }
            }
        }).start();
    }

    public void saveWorkout(final RunRecord r) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MachineType machine = RunOnEarth.getInstance().getMachine();
                String url = buildApiUrl("workout/create/json") + "?access_token=" + token;
                // The timestamps use the device's default time zone, which is why the timezone
                // parameter is sent alongside them.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                String create_time = sdf.format(r.getCreateTime());
                String end_time = sdf.format(r.getEndTime());
                String distance = r.getFinishedDistance() + "";
                // Calories are rounded to the nearest whole number, so 152.5 becomes "153".
                String calorie = Math.round(r.getBurnedCalories()) + "";
                // The raw offset in hours ignores daylight saving: 19800000 ms gives 5.5, and
                // -3600000 gives "-1.0". Locales with a decimal comma would format "5,5", and
                // replaceAll turns it into "5.5".
                String timezone = String.format("%.1f", (TimeZone.getDefault().getRawOffset() * 1.0 /3600000)).replaceAll(",", ".");
                // Later checks take precedence when several machine types match
                String machineType = "";
                // If none of the three checks matches, machine_type is sent as an empty string.
                if (machine.isBike())
                    machineType = "0";
                if (machine.isElliptical())
                    machineType = "1";
                if (machine.isTreadmill())
                    machineType = "2";


                String maxSpeed = r.getMaxSpeed() + "";
                String avgSpeed = r.getAverageSpeed() + "";

                Map<String, String> params = new HashMap<String, String>();
                params.put("start_time", create_time);
                params.put("end_time", end_time);
                params.put("distance", distance);
                params.put("calorie", calorie);
                params.put("timezone", timezone);
                params.put("machine_type", machineType);
                params.put("max_speed", maxSpeed);
                params.put("avg_speed", avgSpeed);
                String result = HttpClient.putString(url, params);
                if (result != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getString("api_sts").equals("success")) {
                            // A missing id throws JSONException, so uploadWorkout is not started.
                            int workoutId = jsonObject.getInt("id");
                            Log.v("RunOnEarth", "addHistory, workoutId: " + workoutId);
                            uploadWorkout(r, "" + workoutId);
                        } else {
                            Log.e("RunOnEarth", "addHistory Result Failed " + result);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e("RunOnEarth", "addHistory Failed");
                }
            }
        }).start();
    }
}
