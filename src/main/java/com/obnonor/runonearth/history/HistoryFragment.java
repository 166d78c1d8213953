/*
 * Fragment that shows run history with three filter buttons above a list backed by HistoryAdapter.
 * A button tap sets filter, and updateFilterButtons highlights the matching button and passes the
 * filter to the adapter, which reloads from the history store. While resumed, the fragment is
 * registered with the store and asks the API client to fetch history; each change the store
 * reports re-runs updateFilterButtons through a Handler.
 */
package com.obnonor.runonearth.history;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.pafers.runonearth3.R;
import com.obnonor.runonearth.RunOnEarth;

public class HistoryFragment extends Fragment implements HistoryListener {
    /**
     * These values are also the cases switched on in HistoryAdapter.reloadRecords, so both must
     * keep the same set.
     */
    static final int FILTER_ALL = 0;
    static final int FILTER_COMPLETED = 1;
    static final int FILTER_INCOMPLETED = 2;

    private ListView historyList;
    private Button allButton, completedButton, incompletedButton;
    private int filter = FILTER_ALL;
    private HistoryAdapter adapter;
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed it.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        allButton = (Button) view.findViewById(R.id.btn_history_all);
        completedButton = (Button) view.findViewById(R.id.btn_history_completed);
        incompletedButton = (Button) view.findViewById(R.id.btn_history_incompleted);
        allButton.setOnClickListener(filterClickListener);
        completedButton.setOnClickListener(filterClickListener);
        incompletedButton.setOnClickListener(filterClickListener);
        historyList = (ListView) view.findViewById(R.id.history_list);
        // Set directly to match the FILTER_ALL default; the adapter already loads all records in
        // its constructor.
        allButton.setSelected(true);
        allButton.setTextColor(Color.WHITE);
        adapter = new HistoryAdapter();
        historyList.setAdapter(adapter);
        return view;
    }

    /**
     * Grays out all three buttons, then marks only the one for the current filter; the final
     * setFilter call also reloads the list, which is why history changes are routed through here.
     */
    private void updateFilterButtons() {
        // update selection and text colors
        allButton.setSelected(false);
        completedButton.setSelected(false);
        incompletedButton.setSelected(false);
        allButton.setTextColor(Color.GRAY);
        completedButton.setTextColor(Color.GRAY);
        incompletedButton.setTextColor(Color.GRAY);

        switch (filter) {
            case FILTER_ALL:
                allButton.setSelected(true);
                allButton.setTextColor(Color.WHITE);
                break;
            case FILTER_COMPLETED:
                completedButton.setSelected(true);
                completedButton.setTextColor(Color.WHITE);
                break;
            case FILTER_INCOMPLETED:
                incompletedButton.setSelected(true);
                incompletedButton.setTextColor(Color.WHITE);
                break;
        }
        adapter.setFilter(filter);
    }

    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_history_all:
                    filter = FILTER_ALL;
                    break;
                case R.id.btn_history_completed:
                    filter = FILTER_COMPLETED;
                    break;
                case R.id.btn_history_incompleted:
                    filter = FILTER_INCOMPLETED;
                    break;
                // An unknown id leaves filter as it was, but the buttons are still restyled and
                // the list reloaded.
                default:
                    break;
            }
            updateFilterButtons();
        }
    };

    @Override
    public void onHistoryChanged() {
        // The store may call this from any thread; posting moves the view and adapter updates onto
        // the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateFilterButtons();
            }
        });
    }

    // Listen for history updates while the fragment is active and request a reload
    @Override
    public void onResume() {
        super.onResume();
        RunOnEarth.getInstance().getHistoryStore().addListener(this);
        // The listener is added before the fetch is requested, so a change the store reports after
        // this point reaches the fragment.
        RunOnEarth.getInstance().getApiClient().fetchHistory();
    }

    @Override
    public void onPause() {
        // Matches the addListener call in onResume(), so the store stops notifying this fragment.
        RunOnEarth.getInstance().getHistoryStore().removeListener(this);
        super.onPause();
    }
}
