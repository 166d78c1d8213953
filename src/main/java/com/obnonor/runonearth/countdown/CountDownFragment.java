package com.obnonor.runonearth.countdown;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pafers.runonearth3.R;
import com.obnonor.runonearth.RunOnEarth;

public class CountDownFragment extends Fragment {
	int secondsLeft;
	private TextView numberView;
	private Handler handler = new Handler();

	/**
	 * Shows the current number, then re-posts itself one second later until secondsLeft reaches 0.
	 * Starting from 3, it shows "3", "2" and "1" at 0s, 1s and 2s, then hides the view and reports
	 * the end at 3s.
	 */
	private Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			if (secondsLeft > 0) {
				numberView.setText("" + secondsLeft);
				numberView.setVisibility(View.VISIBLE);
				secondsLeft--;
				handler.postDelayed(tickRunnable, 1000);
			} else {
				numberView.setText("");
				numberView.setVisibility(View.INVISIBLE);
				RunOnEarth.getInstance().getMachine().onCountdownFinished();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_count_down, container, false);
		numberView = (TextView)view.findViewById(R.id.count_down_number);
		numberView.setVisibility(View.INVISIBLE);
		return view;  // We must return the loaded Layout
	}

	public void startCountdown() {
		// Reset to 3 before posting, so each start counts the full three seconds again. A tick still
		// pending from an earlier start is dropped, so only one countdown runs.
		secondsLeft = 3;
		handler.removeCallbacks(tickRunnable);
		handler.post(tickRunnable);
	}
}
