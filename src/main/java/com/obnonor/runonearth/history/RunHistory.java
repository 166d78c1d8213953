package com.obnonor.runonearth.history;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the parsed run records and notifies listeners whenever they are reloaded.
 */
public class RunHistory {

    private ArrayList<HistoryListener> listeners = new ArrayList<HistoryListener>();
    private ArrayList<RunRecord> records = new ArrayList<RunRecord>();

    private double sumFinishedDistance() {
        double sum = 0;
        for (RunRecord record : records) {
            sum += record.getFinishedDistance();
        }
        return sum;
    }

    private double sumRouteDistance() {
        double sum = 0;
        for (RunRecord record : records) {
            sum += record.getRouteDistance();
        }
        return sum;
    }

    /**
     * Returns the current list. loadRecords fills a new list and puts it in this one's place, so a
     * list once returned never changes under its reader.
     */
    public ArrayList<RunRecord> getRecords() {
        return records;
    }

    public void addListener(HistoryListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void loadRecords(String responseString) {
        // A new list is filled, so a failed or malformed response leaves it empty.
        ArrayList<RunRecord> loaded = new ArrayList<RunRecord>();
        try {
            JSONObject response = new JSONObject(responseString);
            if (response.getString("api_sts").equals("success")) {
                // Every key except four is taken as a record, keyed "0", "1" and so on. For
                // example, a response with 7 keys yields records 0 to 2.
                int recordCount = response.length() - 4;
                for (int i = 0; i < recordCount; i++) {
                    JSONObject r = response.getJSONObject("" + i);
                    RunRecord record = new RunRecord(r);
                    loaded.add(record);
                }
            } else {
                Log.e("RunOnEarth", "History Read Failed " + responseString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        records = loaded;
        // Listeners are told even on failure, so views refresh to the now-empty list.
        for (HistoryListener l:listeners) {
            l.onHistoryChanged();
        }
    }

    public ArrayList<RunRecord> getCompletedRecords() {
        ArrayList<RunRecord> completed = new ArrayList<RunRecord>();
        for (RunRecord r:records) {
            if (r.isCompleted()) {
                completed.add(r);
            }
        }
        return completed;
    }

    public void removeListener(HistoryListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public ArrayList<RunRecord> getIncompletedRecords() {
        ArrayList<RunRecord> incompleted = new ArrayList<RunRecord>();
        for (RunRecord r:records) {
            if (!r.isCompleted()) {
                incompleted.add(r);
            }
        }
        return incompleted;
    }

    /**
     * Returns the number of records read from the last response
     * @return Number of runs.
     */
    public int getRecordCount() {
        return records.size();
    }

    /**
     * Returns the completed route ratio
     * @return Ratio of the route completed
     */
    public double getCompletionRatio() {
        double finished = sumFinishedDistance();
        // Returns 0 when nothing has been run, before dividing by the summed route distance.
        if (finished <= 0) return 0;
        return sumFinishedDistance() / sumRouteDistance();
    }
}
