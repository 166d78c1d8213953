/*
 * List adapter that shows past runs from the history store, one row per record, and lets a row
 * start that run again. reloadRecords picks the store's full, completed or incompleted list
 * according to filterMode and notifies the list view; setFilter changes the mode and reloads.
 * getView fills a row with completion percent, location, date, calories, time and distance, and
 * the row's run button feeds the record's stored positions to the route tracker.
 */
package com.obnonor.runonearth.history;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.pafers.metrics.UnitConverter;
import com.pafers.runonearth3.R;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.route.RouteTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HistoryAdapter extends BaseAdapter {
    /**
     * Replaced as a whole by reloadRecords rather than edited, so index lookups in getView and
     * getItem use whichever list was loaded last.
     */
    private ArrayList<RunRecord> records = new ArrayList<RunRecord>();
    /**
     * Holds one of the HistoryFragment FILTER_ constants; any other value makes reloadRecords keep
     * the previous list while still notifying the view.
     */
    private int filterMode = HistoryFragment.FILTER_ALL;

    public HistoryAdapter() {
        reloadRecords();
    }

    public void reloadRecords() {
        switch (filterMode) {
            case HistoryFragment.FILTER_ALL:
                records = RunOnEarth.getInstance().getHistoryStore().getRecords();
                break;
            case HistoryFragment.FILTER_COMPLETED:
                records = RunOnEarth.getInstance().getHistoryStore().getCompletedRecords();
                break;
            case HistoryFragment.FILTER_INCOMPLETED:
                records = RunOnEarth.getInstance().getHistoryStore().getIncompletedRecords();
                break;
        }
        notifyDataSetChanged();
    }

    public void setFilter(int filter) {
        filterMode = filter;
        reloadRecords();
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row position serves as the id, so an id stays valid only until the next reload.
        return position;
    }

    @Override
    public View getView(final int index, View view, ViewGroup vGroup) {
        View row = view;
        // A recycled row keeps its earlier views and is refilled below; only a missing row is
        // inflated.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(RunOnEarth.getInstance());
            row = inflater.inflate(R.layout.history_list_item,
                    vGroup, false);
        }
        TextView percentField = (TextView) row
                .findViewById(R.id.item_percent);
        TextView locationField = (TextView) row
                .findViewById(R.id.item_location);
        TextView dateField = (TextView) row
                .findViewById(R.id.item_date);
        TextView calorieField = (TextView) row
                .findViewById(R.id.item_calories);
        TextView distanceField = (TextView) row
                .findViewById(R.id.item_pdistance);
        TextView timeField = (TextView) row
                .findViewById(R.id.item_time);
        Button runBtn = (Button) row
                .findViewById(R.id.item_run);
        // Past the end of the list the row is returned as it was, without new text or a new
        // listener.
        if (index < records.size()) {
            final RunRecord r = records.get(index);
            // Ratio times 100, rounded: 0.756 becomes "76".
            percentField.setText(String.valueOf((int) Math.round(r.getCompletionRatio()*100)));
            locationField.setText(r.getLocation());
            Date date = r.getCreateTime();
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            dateField.setText(dateFormatter.format(date));
            calorieField.setText(String.valueOf((int) Math.round(r.getBurnedCalories())));
            int time = r.getTimeUsed();
            // hh:mm:ss
            int h = (int) Math.floor(time / 60.0 / 60.0);
            time = time - h * 60 * 60;
            int m = (int) Math.floor(time / 60.0);
            time = time - m * 60;
            int s = time;
            if (h > 0) {
                timeField.setText(String.format("%02d:%02d:%02d", h, m, s));
            } else {
                timeField.setText(String.format("%02d:%02d", m, s));
            }
            // 0 means kilometers, anything else miles
            if (RunOnEarth.getInstance().getPrefs().getUnitSystem() == 0) {
                // getFinishedDistance is in kilometers and is printed with two decimals, for
                // example 5.237 as "5.24 km".
                distanceField.setText(String.format("%.2f km", r
                        .getFinishedDistance()));
            } else {
                distanceField.setText(String.format("%.2f mi",
                        UnitConverter.kmToMiles(r
                                .getFinishedDistance())));
            }
            runBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<LatLng> waypoints = r.getWaypoints();
                    // go to that record
                    RouteTracker tracker = RunOnEarth.getInstance()
                            .getRouteTracker();
                    // Undoes the stored order. Stored [A, C, D, B] gives start A, then waypoints
                    // B, C, D, the order putWaypoints was given.
                    if (waypoints.size() > 0) {
                        tracker.resetRoute(waypoints.get(0));
                    }
                    // With one stored point only the reset runs; an empty list leaves the tracker
                    // untouched.
                    if (waypoints.size() > 1) {
                        tracker.addWaypoint(waypoints.get(waypoints.size()-1));
                        for (int i = 1; i < waypoints.size() - 1; i++) {
                            tracker.addWaypoint(waypoints.get(i));
                        }
                    }
                }
            });
        }
        return row;
    }
}
