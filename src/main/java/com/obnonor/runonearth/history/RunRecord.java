/*
 * One run kept as a JSON object with a "route" part and a "result" part, which is also the text
 * toString produces. Distances are stored in meters and read back in kilometers, speed is stored
 * as km/h times 1000, and getters fall back to -1, an empty string, null, false or an empty list
 * when a field or part is missing. A record is built empty, parsed from JSON text, wrapped around
 * a given JSONObject, or started for a new route; setFinishedDistance then derives average speed
 * and completion from the fields already set.
 */
package com.obnonor.runonearth.history;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RunRecord {
    /**
     * Shared by setCreateTime and getCreateTime, so a stored create time parses back with the same
     * pattern.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private JSONObject json;
    /**
     * maxSpeed and endTime live only in memory, so toString() does not include them.
     */
    private double maxSpeed; // max speed
    private Date endTime;

    public RunRecord() {
        json = new JSONObject();
    }

    public RunRecord(String runData) {
        try {
            json = new JSONObject(runData);
        } catch (JSONException e) {
            e.printStackTrace();
            // An empty record, so its getters answer as for missing fields.
            json = new JSONObject();
        }
    }

    /**
     * Creates both parts before any helper runs, since each put method looks up its part and only
     * logs when it is missing.
     */
    public RunRecord(String addr, LinkedList<LatLng> route, double routeDistance, int deviceType) {
        try {
            json = new JSONObject();
            JSONObject r = new JSONObject();
            json.put("route", r);
            JSONObject f = new JSONObject();
            json.put("result", f);
            r.put("routeId", "");
            // Only route.createTime gets a real timestamp below; the result part keeps this empty
            // value.
            f.put("createTime", "");
            putLocation(addr);
            putWaypoints(route);
            putRouteDistance(routeDistance);
            setCreateTimeNow();
            setDeviceType(deviceType);
            maxSpeed = 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public RunRecord(JSONObject jsonObject) {
        // Keeps the given object itself, so later setters change the caller's object too.
        json = jsonObject;
    }

    /**
     * Converts a position into a JSON object.
     */
    private JSONObject latLngToJson(LatLng point) throws JSONException {
        JSONObject coordinate = new JSONObject();
        coordinate.put("lat", point.latitude);
        coordinate.put("lng", point.longitude);
        return coordinate;
    }

    /**
     * Insert route into JSON.
     */
    private void putWaypoints(List<LatLng> route) {
        try {
            // Fewer than two points writes no "elevation" key, and getWaypoints then returns an
            // empty list.
            if (route.size() >= 2) {
                JSONObject r = json.getJSONObject("route");
                JSONArray e = new JSONArray();
                e.put(latLngToJson(route.get(0)));
                // Stores the start, then the points from index 2 on, then index 1 last: route [A,
                // B, C, D] is saved as [A, C, D, B].
                for (int i = 2; i < route.size(); i++) {
                    e.put(latLngToJson(route.get(i)));
                }
                e.put(latLngToJson(route.get(1)));
                r.put("elevation", e);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void putLocation(String addr) {
        try {
            JSONObject r = json.getJSONObject("route");
            r.put("location", addr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void putRouteDistance(double km) {
        try {
            JSONObject r = json.getJSONObject("route");
            // Kilometers to meters: 5.2 becomes 5200.0.
            r.put("routeDistance", km * 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void putAverageSpeed() {
        // km/h times 1000, rounded: 10.5 km/h is stored as 10500; without a time used,
        // getAverageSpeed gives -1 and this stores -1000.
        int speed = (int) Math.round(this.getAverageSpeed() * 1000);
        try {
            JSONObject r = json.getJSONObject("route");
            r.put("averageSpeed", speed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void putCompleted() {
        double ratio = this.getCompletionRatio();
        String completed = "false";
        // Written as the string "true" or "false"; isCompleted reads it back through getBoolean,
        // which accepts either a boolean or that string form.
        if (ratio >= 1) {
            completed = "true";
        }
        try {
            JSONObject r = json.getJSONObject("result");
            r.put("completed", completed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setCreateTimeNow() {
        Date now = new Date();
        this.setCreateTime(now);
    }

    /**
     * Returns the entire route distance
     * @return Distance recorded.
     */
    public double getRouteDistance() {
        double result = -1;
        try {
            JSONObject r = json.getJSONObject("route");
            // Meters back to kilometers; -1 when the route part or key is missing.
            result = r.getDouble("routeDistance") / 1000;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets the distance that has been run.
     * @param distance Distance run.
     */
    public void setFinishedDistance(double distance) {
        try {
            JSONObject r = json.getJSONObject("result");
            // Average speed and completion are recomputed from this value, so setTimeUsed must
            // come first for a correct speed, and the route distance must already be set for a
            // correct completion.
            r.put("finishedDistance", distance*1000);
            this.putAverageSpeed();
            this.putCompleted();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the elapsed time.
     * @param time Time taken.
     */
    public void setTimeUsed(int time) {
        try {
            // Written to both parts; getTimeUsed reads only the result copy.
            JSONObject r = json.getJSONObject("route");
            r.put("timeUsed", time);
            r = json.getJSONObject("result");
            r.put("timeUsed", time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the syncing workout ID
     * @param id Workout ID.
     */
    public void setWorkoutId(String id) {
        try {
            JSONObject r = json.getJSONObject("result");
            r.put("workoutId", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the time of creation
     * @param time Creation time.
     */
    public void setCreateTime(Date time) {
        try {
            JSONObject r = json.getJSONObject("route");
            // Writes only to the route part, which is where getCreateTime reads.
            r.put("createTime", dateFormat.format(time));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public double getFinishedDistance() {
        double result = -1;
        try {
            JSONObject r = json.getJSONObject("result");
            result = r.getDouble("finishedDistance") / 1000;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setBurnedCalories(double calories) {
        try {
            JSONObject r = json.getJSONObject("route");
            // Stored in both parts under "burnedCarroies", the key getBurnedCalories reads from
            // the route part.
            r.put("burnedCarroies", calories);
            JSONObject c = json.getJSONObject("result");
            c.put("burnedCarroies", calories);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setDeviceType(int deviceType) {
        try {
            // Top-level key, not inside route or result.
            json.put("deviceType", deviceType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setEndTime(Date t) {
        endTime = t;
    }

    public int getTimeUsed() {
        int result = -1;
        try {
            JSONObject r = json.getJSONObject("result");
            result = r.getInt("timeUsed");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Updates the max speed with a new record.
     * @param speed New speed.
     */
    public void updateMaxSpeed(double speed) {
        if (speed > maxSpeed) {
            maxSpeed = speed;
        }
    }

    /**
     * Returns the average speed in km per hour
     * @return Speed in km/h
     */
    public double getAverageSpeed() {
        double distance = getFinishedDistance();
        int time = getTimeUsed();
        // A missing time (-1), a zero time or a missing distance gives -1 instead of dividing.
        if (time <= 0 || distance < 0) return -1;
        double hours = time / 60.0 / 60.0;
        // 5 km in 1800 s is 0.5 h, so 10 km/h.
        return distance / hours;
    }

    /**
     * Returns if the current route is completed
     * @return True if the run is completed
     */
    public boolean isCompleted() {
        boolean result = false;
        try {
            JSONObject r = json.getJSONObject("result");
            result = r.getBoolean("completed");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the completed ratio of the route
     * @return Completed ratio
     */
    public double getCompletionRatio() {
        double completion = 0;
        double distance = getFinishedDistance();
        // Capped at 1: on a 4 km route, 4.5 km gives 1 and 3 km gives 0.75; below the route
        // distance, a zero or missing finished distance gives 0.
        if (distance >= getRouteDistance()) {
            completion = 1;
        } else if (distance > 0) {
            completion = distance / getRouteDistance();
        }
        return completion;
    }

    /**
     * Returns the address attached to this run
     * @return Address attached
     */
    public String getLocation() {
        String result = "";
        try {
            JSONObject r = json.getJSONObject("route");
            result = r.getString("location");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the time of creation
     * @return Creation time
     */
    public Date getCreateTime() {
        // null when route.createTime is missing or doesn't match dateFormat.
        Date result = null;
        try {
            JSONObject r = json.getJSONObject("route");
            String timeStr = r.getString("createTime");
            result = dateFormat.parse(timeStr);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the end time
     * @return Time finished
     */
    public Date getEndTime() {
        return endTime;
    }

    public void setEndTimeNow() {
        Date now = new Date();
        setEndTime(now);
    }

    /**
     * Returns the total calories burned
     * @return Calories burned
     */
    public double getBurnedCalories() {
        double result = -1;
        try {
            JSONObject r = json.getJSONObject("route");
            // Read as a string and then parsed, so the value may be stored either as a JSON number
            // or as numeric text.
            result = Double.valueOf(r.getString("burnedCarroies"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the positions traced
     * @return A list of positions traced
     */
    public ArrayList<LatLng> getWaypoints() {
        ArrayList<LatLng> result = new ArrayList<>();
        try {
            JSONObject r = json.getJSONObject("route");
            // Read as a string and parsed again, so "elevation" may be a JSON array, as
            // putWaypoints writes, or JSON text holding one; a bad entry stops the loop and keeps
            // the points read so far.
            String ele = r.getString("elevation");
            JSONArray eleArray = new JSONArray(ele);
            for (int i = 0; i < eleArray.length(); i++) {
                JSONObject e = eleArray.getJSONObject(i);
                double lat = e.getDouble("lat");
                double lng = e.getDouble("lng");
                result.add(new LatLng(lat, lng));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the max speed recorded
     * @return Max speed
     */
    public double getMaxSpeed() {
        return maxSpeed;
    }

    public int getDeviceType() {
        // -1 when no device type is stored; ShareFragment treats a negative value as having no
        // sport verb.
        int result = -1;
        try {
            result = json.getInt("deviceType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public String toString() {
        // Outputs the whole JSON, which the String constructor can parse back into a record.
        if (json != null) {
            return json.toString();
        }
        return super.toString();
    }
}
