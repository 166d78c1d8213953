/*
 * Drives the screen shown during a run. It listens to the exercise machine through a
 * WorkoutListener, feeds each sample into the RouteTracker, and redraws the time, distance, speed,
 * incline, calorie and pulse readouts from the tracker's statistic. UI work from device callbacks
 * is posted to a Handler. That Handler also runs two repeating 5 second tasks: one cycles the map
 * type in RunFragment and one cycles the status readout. Start, pause and result dialogs are found
 * by tag and closed together in stopFragments. The listener is attached in onResume and removed in
 * onPause.
 */
package com.obnonor.runonearth.run;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pafers.workout.MachineType;
import com.pafers.workout.WorkoutListener;
import com.pafers.workout.WorkoutSample;
import com.pafers.runonearth3.R;
import com.pafers.metrics.UnitConverter;
import com.obnonor.runonearth.AppPreferences;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.api.PafersApiClient;
import com.obnonor.runonearth.countdown.CountDownFragment;
import com.obnonor.runonearth.login.BaseLoginFragment;
import com.obnonor.runonearth.route.RouteTracker;
import com.obnonor.runonearth.run.dialog.ConfirmCallback;
import com.obnonor.runonearth.run.dialog.PauseCallback;
import com.obnonor.runonearth.run.dialog.PauseDialogFragment;
import com.obnonor.runonearth.run.dialog.ResultDialogFragment;
import com.obnonor.runonearth.run.dialog.TreadmillPauseDialogFragment;
import com.obnonor.runonearth.run.dialog.TreadmillStartDialogFragment;
import com.obnonor.runonearth.titlebar.TitleBarFragment;
import com.obnonor.runonearth.titlebar.TitleBarListener;

public class RunActivity extends BaseLoginFragment implements PauseCallback, ConfirmCallback,
		TitleBarListener {

	/**
	 * These tags let the code look up the treadmill start and pause dialogs, so that only one of
	 * each is shown and stopFragments can find them to dismiss.
	 */
	private final String startTag = "treadmill_start";
	private final String pauseTag = "treadmill_pause";
	/**
	 * Set when the user finishes without being logged in; hideOverlays then saves the workout and
	 * closes the screen.
	 */
	private boolean finishAfterSave = false;

	/**
	 * The order of these constants sets the order switchStatusTask cycles through: INCLINE, TIME,
	 * CALORIE, DISTANCE, SPEED, then back to INCLINE.
	 */
	private enum ViewMode {
		INCLINE, TIME, CALORIE, DISTANCE, SPEED
	}

	private RunFragment runFragment;
	private CountDownFragment countDownFragment;
	private TitleBarFragment titleBarFragment;
	private RouteTracker tracker;
	private PafersApiClient apiClient;
	private PauseDialogFragment pauseDialog;
	private ResultDialogFragment resultDialog;

	private ImageView modeIcon;
	private ImageButton lockButton;

	private TextView pulseText;

	private TextView statusValue, statusUnit, statusValue2, statusUnit2;
	private ViewMode viewMode = ViewMode.INCLINE;

	private TextView inclineText, timeText, calorieText, distanceText,
			speedText;

	private TextView speedUnitText, distanceUnitText;

	private MachineType device;

	private AppPreferences preferences;

	/**
	 * Bound to the looper of the thread that creates the activity. All posted and delayed UI work
	 * goes through it, and onPause removes the repeating tasks from it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each run calls refresh(true), which reposts this task, so the map type keeps cycling every 5
	 * seconds while the lock is off and the device is running.
	 */
	private final Runnable refreshModeTask = new Runnable() {
		@Override
		public void run() {
			Log.d("Trace", "RunActivity switchMode begin");
			runFragment.switchMapType();
			refresh(true);
			runFragment.refresh();
		}
	};

	/**
	 * Advances viewMode one step and wraps from the last constant to the first. For example, SPEED
	 * has ordinal 4, which equals values().length - 1, so index becomes 0 and the mode becomes
	 * INCLINE. refreshStatus(true) then reposts this task 5 seconds out.
	 */
	private final Runnable switchStatusTask = new Runnable() {
		@Override
		public void run() {
			Log.d("Trace", "RunActivity switchStatus begin");

			int index = viewMode.ordinal();
			if (index == ViewMode.values().length - 1)
				index = 0;
			else
				index++;

			viewMode = ViewMode.values()[index];

			refreshStatus(true);
			runFragment.refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_run);

		Log.d("Trace", "RunActivity.onCreate() begin");

		// Setup fragments and UI references
		titleBarFragment = (TitleBarFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_title_bar);
		modeIcon = (ImageView) findViewById(R.id.icon_mode);
		lockButton = (ImageButton) findViewById(R.id.icon_lock);
		pauseView = findViewById(R.id.status_pause);
		pulseText = (TextView) findViewById(R.id.pulseNumber);
		statusValue = (TextView) findViewById(R.id.status_value);
		statusUnit = (TextView) findViewById(R.id.status_unit);
		statusValue2 = (TextView) findViewById(R.id.status_value2);
		statusUnit2 = (TextView) findViewById(R.id.status_unit2);
		inclineText = (TextView) findViewById(R.id.run_information_incline);
		timeText = (TextView) findViewById(R.id.run_information_time);
		calorieText = (TextView) findViewById(R.id.run_information_calorie);

		speedText = (TextView) findViewById(R.id.run_information_speed);
		speedUnitText = (TextView) findViewById(R.id.run_information_speed_unit);

		distanceText = (TextView) findViewById(R.id.run_information_distance);
		distanceUnitText = (TextView) findViewById(R.id.run_information_distance_unit);

		// A running device is paused first, and pauseTreadmill then picks a dialog by
		// device.isRunning(). When the device is not running, pauseTreadmill(true) also closes the
		// dialogs again after 2 seconds.
		pauseView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (device.isRunning()) {
					device.pause();
					pauseTreadmill(false);
				} else {
					pauseTreadmill(true);
				}
			}
		});

		// The mode icon toggles the same lock state as the lock button. refresh(true) then starts
		// or cancels map-type cycling to match.
		modeIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lockButton.setSelected(!lockButton.isSelected());
				refresh(true);
			}
		});

		lockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lockButton.setSelected(!lockButton.isSelected());
				refresh(true);
			}
		});

		runFragment = (RunFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_run);
		countDownFragment = (CountDownFragment) getSupportFragmentManager().findFragmentById(
				R.id.fragment_count_down);

		// These objects are read once here; every listener, click handler and refresh below uses
		// them without null checks.
		tracker = RunOnEarth.getInstance().getRouteTracker();
		device = RunOnEarth.getInstance().getMachine();
		apiClient = RunOnEarth.getInstance().getApiClient();
		preferences = RunOnEarth.getInstance().getPrefs();
	}

	/**
	 * Updates the map-mode icon, the pulse and the information readouts from the tracker's current
	 * statistic. With runFragmentRefresh true and the lock off, it reschedules refreshModeTask 5
	 * seconds out, but only while the machine is running. With the lock on, it cancels that task.
	 * Samples pass false, so each sample does not push the next map switch back.
	 */
	private void refresh(boolean runFragmentRefresh) {
		Log.d("Trace", "RunActivity.refresh() begin");

		if (runFragment.isSatelliteMode()) {
			modeIcon.setImageResource(R.drawable.start_step4_item_satellite);
		} else if (runFragment.isStreetMode()) {
			modeIcon.setImageResource(R.drawable.start_step4_street);
		} else {
			modeIcon.setImageResource(R.drawable.start_step4_item_map);
		}

		pulseText.setText(String.format("%d", tracker.getStatistic().pulse));

		if (!lockButton.isSelected()) {
			if (runFragmentRefresh) {
				Log.d("Trace",
						"RunActivity.refresh() in schedule if. calling switchMode.");
				handler.removeCallbacks(refreshModeTask);
				if (RunOnEarth.getInstance().getMachine().isRunning())
					handler.postDelayed(refreshModeTask, 5000);
			}
		} else {
			handler.removeCallbacks(refreshModeTask);
		}

		// Each information view is null-checked because the layout may lack it. The distance and
		// speed branches also expect their unit views to be present.
		if (inclineText != null) {
			inclineText.setText(String.format("%2d.00", tracker.getStatistic().incline));
		}

		if (timeText != null) {
			short time = tracker.getStatistic().time;
			int hour, min, sec;
			// Splits seconds into hours, minutes and seconds. For example, time 3725 gives hour 1,
			// calcTime 125, min 2 and sec 5, shown as 01:02:05.
			hour = (int) Math.floor(time / 60.0 / 60.0);
			int calcTime = time - (hour * 60 * 60);
			min = (int) Math.floor(calcTime / 60.0);
			sec = calcTime - min * 60;
			timeText.setText(String.format("%02d:%02d:%02d", hour, min, sec));
		}

		if (calorieText != null) {
			calorieText.setText(String.format("%d", tracker.getStatistic().calories));
		}

		if (distanceText != null) {
			// Shows the distance remaining, not the distance covered. A target of 5.0 with 1.25
			// covered shows 3.75.
			double distance = tracker.getTargetDistance() - tracker.getStatistic().distance;
            // unit system 0 is metric
            if (preferences.getUnitSystem() == 0) {
                distanceText.setText(String.format("%.2f", distance));
                distanceUnitText.setText("km");
            } else {
                distanceText.setText(String.format("%.2f",
                        UnitConverter.kmToMiles(distance)));
                distanceUnitText.setText("mi");
            }
		}

        if (speedText != null) {
            if (preferences.getUnitSystem() == 0) {
                // Rounds to one decimal before formatting. For example, 7.46 gives round(74.6) =
                // 75, then 7.5.
                double speed = Math.round(tracker.getStatistic().speed * 10) / 10.0;
                speedText.setText(String.format("%.1f", speed));
                speedUnitText.setText("km / hr");
            } else {
                double speed = Math.round(UnitConverter
                        .kmToMiles(tracker.getStatistic().speed) * 10) / 10.0;
                speedText.setText(String.format("%.1f", speed));
                speedUnitText.setText("mi / hr");
            }
        }
    }

	/**
	 * Fills the two status slots according to viewMode, with a different figure in each slot.
	 * Units here follow the profile's isMetric, while refresh uses the preferences unit system.
	 * With scheduleRefresh true, it replaces any pending switchStatusTask with one 5 seconds out.
	 */
	private void refreshStatus(boolean scheduleRefresh) {
		Log.d("Trace", "RunActivity.refreshStatus() begin");
		switch (viewMode) {
		case TIME:
			// The mask reads the short time as unsigned, 0 to 65535, before dividing. For example,
			// 3725 gives 3725/3600 = 1 hour and 125/60 = 2 minutes, shown as 01:02; the seconds
			// are dropped.
			statusValue.setText(String.format("%02d:%02d",
					(tracker.getStatistic().time & 0xffff) / 3600,
					(tracker.getStatistic().time & 0xffff) % 3600 / 60));

			statusUnit.setText("HR:MIN");

			if (statusValue2 != null) {
				if (RunOnEarth.getInstance().getProfile().isMetric()) {
					statusValue2.setText(String.format("%.2f",
							tracker.getStatistic().speed));
					statusUnit2.setText("KM/HR");
				} else {
					statusValue2.setText(String.format("%.2f",
							UnitConverter.kmToMiles(tracker.getStatistic().speed)));
					statusUnit2.setText("MI/HR");
				}
			}

			break;

		case INCLINE:
			statusValue.setText(String.format("%d", tracker.getStatistic().incline));
			statusUnit.setText("LEVEL");

			if (statusValue2 != null) {
				if (RunOnEarth.getInstance().getProfile().isMetric()) {
					statusValue2.setText(String.format("%.2f",
							tracker.getStatistic().distance));
					statusUnit2.setText("KM");
				} else {
					statusValue2.setText(String.format("%.2f",
							UnitConverter.kmToMiles(tracker.getStatistic().distance)));
					statusUnit2.setText("MI");
				}
			}

			break;

		case CALORIE:
			statusValue.setText(String.format("%d", tracker.getStatistic().calories));
			statusUnit.setText("KCAL");

			if (statusValue2 != null) {
				statusValue2.setText(String.format("%d",
						tracker.getStatistic().incline));
				statusUnit2.setText("LEVEL");
			}

			break;

		case DISTANCE:

			double distance = tracker.getTargetDistance() - tracker.getStatistic().distance;
			if (RunOnEarth.getInstance().getProfile().isMetric()) {
				statusValue.setText(String.format("%.2f", distance));
				statusUnit.setText("KM");
			} else {
				statusValue.setText(String.format("%.2f",
						UnitConverter.kmToMiles(distance)));
				statusUnit.setText("MI");
			}

			if (statusValue2 != null) {
				statusValue2.setText(String.format("%02d:%02d",
						(tracker.getStatistic().time & 0xffff) / 3600,
						(tracker.getStatistic().time & 0xffff) % 3600 / 60));
				statusUnit2.setText("HR:MIN");
			}

			break;

		case SPEED:
			if (RunOnEarth.getInstance().getProfile().isMetric()) {
				statusValue.setText(String.format("%.2f", tracker.getStatistic().speed));
				statusUnit.setText("KPH");
			} else {
				statusValue.setText(String.format("%.2f",
						UnitConverter.kmToMiles(tracker.getStatistic().speed)));
				statusUnit.setText("MPH");
			}

			if (statusValue2 != null) {
				statusValue2.setText(String.format("%d",
						tracker.getStatistic().calories));
				statusUnit2.setText("KCAL");
			}

			break;
		}

		if (scheduleRefresh) {
			handler.removeCallbacks(switchStatusTask);
			handler.postDelayed(switchStatusTask, 5000);
		}
	}

	private View pauseView;

	/**
	 * With the device running, shows a new PauseDialogFragment under tag "pause" and keeps it in
	 * pauseDialog for stopFragments. Otherwise it shows the treadmill pause dialog unless that tag
	 * is already present. With timeout true, it also closes all dialogs after 2 seconds, without a
	 * countdown.
	 */
	private void pauseTreadmill(boolean timeout) {

		if (device.isRunning()) {
			pauseDialog = new PauseDialogFragment();
			pauseDialog.show(getSupportFragmentManager(), "pause");
		} else {
			Fragment pauseFragment = getSupportFragmentManager().findFragmentByTag(pauseTag);

			if (pauseFragment == null) {
				TreadmillPauseDialogFragment dialogFragment = new TreadmillPauseDialogFragment();
				dialogFragment.show(getSupportFragmentManager(), pauseTag);
			}

			if (timeout) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						stopFragments(false);
					}
				}, 2000);
			}
		}
	}

	/**
	 * Dismisses the pause dialog, the treadmill start dialog and the treadmill pause dialog,
	 * whichever are open. With countDown true, it then starts the countdown. The result dialog is
	 * left open.
	 */
	private void stopFragments(boolean countDown) {

		if (pauseDialog != null) {
			pauseDialog.dismiss();
			pauseDialog = null;
		}

		Fragment startFragment = getSupportFragmentManager().findFragmentByTag(startTag);

		if (startFragment != null) {
			((TreadmillStartDialogFragment) startFragment).dismiss();
		}

		Fragment pauseFragment = getSupportFragmentManager().findFragmentByTag(pauseTag);

		if (pauseFragment != null) {
			((TreadmillPauseDialogFragment) pauseFragment).dismiss();
		}

		if (countDown) {
			countDownFragment.startCountdown();
		}
	}

	/**
	 * Runs once the base class hides its overlays. Only the not-logged-in path of onConfirmed sets
	 * finishAfterSave, so only that path saves and closes here. The flag is cleared before finish,
	 * so the save happens once.
	 */
	@Override
	protected void hideOverlays() {
		super.hideOverlays();

		// Save route if finish button has been pressed and user was not logged
		// in.
		if (finishAfterSave) {
			apiClient.saveWorkout(tracker.getWorkout());
			finishAfterSave = false;
			finish();
		}
	}

	@Override
	public void onResumeRun() {
		// Closes the dialogs, starting the countdown when the machine needs one, and only then
		// resumes the device.
		stopFragments(device.needsCountdown());
		device.resume();
	}

	@Override
	public void onEndRun() {
		// Stops and closes the machine before showing the result; unlike onRouteComplete, it does
		// not reset it.
		device.stop();
		device.close();
		showResult();
	}

	/**
	 * Posts a change that leaves the title bar with a single button labelled from
	 * result_dialog_go; that button leads to onConfirmed. It then clears open dialogs, finishes
	 * the tracker's workout and shows the result dialog. A non-null resultDialog tells the device
	 * onStop callback that the result is already shown.
	 */
	private void showResult() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				String titleBarButtonText = getString(R.string.result_dialog_go);
				titleBarFragment.setSecondaryButtonText(titleBarButtonText);
				titleBarFragment.showSecondaryOnly();
			}
		});

		stopFragments(false);

		tracker.finishWorkout();
		resultDialog = new ResultDialogFragment();
		resultDialog.show(getSupportFragmentManager(), "result");
	}

	/**
	 * Shows the treadmill start dialog unless one with the same tag is present, so repeated
	 * onResume calls do not stack dialogs.
	 */
	private void startTreadmill() {
		Fragment startFragment = getSupportFragmentManager().findFragmentByTag(startTag);

		if (startFragment == null) {
			TreadmillStartDialogFragment dialogFragment = new TreadmillStartDialogFragment();
			dialogFragment.show(getSupportFragmentManager(), startTag);
		}
	}

	@Override
	public void onConfirmed() {
		if (apiClient.isLoggedIn()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Save this result?");
			builder.setPositiveButton("Save",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							apiClient.saveWorkout(tracker.getWorkout());
							finish();
						}
					});
			builder.setNegativeButton("Discard",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});

			builder.show();
		} else {
			finishAfterSave = true;
			showOptionDialog(true);
		}
	}

	// Called from RunFragment
	public void onRouteComplete() {
		Log.d("Trace",
				"RunActivity.onRouteComplete() begin");
		// Also resets the machine, which onEndRun does not.
		device.stop();
		device.reset();
		device.close();
		showResult();
	}

	/**
	 * Receives the machine's callbacks. View updates are posted to the handler. onRunningChanged,
	 * onPause, onResume and onReset call showResult, stopFragments or pauseTreadmill directly,
	 * before posting a refresh.
	 */
	private final WorkoutListener deviceListener = new WorkoutListener() {

		@Override
		public void onStart() {
		}

		@Override
		public void onSample(WorkoutSample sample) {
			// A sample updates the statistic only while the machine is active, but the readouts
			// redraw either way. refresh(false) leaves the 5 second map-mode timer as it is.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (RunOnEarth.getInstance().getMachine().isActive()) {
						tracker.setStatistic(sample);
					}
					refresh(false);
				}
			});
		}

		@Override
		public void onStatus(String status) {
		}

		@Override
		public void onRunningChanged(boolean running) {
			Log.d("Trace",
					"RunActivity.FitnessHwApiDeviceListener.onDeviceStopped() begin");
			// Only a change to not running ends the workout and shows the result dialog.
			if (!running)
				showResult();
			// refresh(true) restarts the map-mode timer when running begins and drops it when
			// running stops.
			handler.post(new Runnable() {
				@Override
				public void run() {
					refresh(true);
				}
			});
		}

		@Override
		public void onStop() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// This check stops a stop callback that arrives after the result is shown from
					// adding a disconnect toast and a second result dialog.
					if (resultDialog == null) {
						Toast.makeText(RunActivity.this,
								R.string.run_activity_toast_disconnect,
								Toast.LENGTH_LONG).show();
						showResult();
					}
				}
			});
		}

		@Override
		public void onError(String brand) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Stores the brand passed with the error in preferences; nothing else on this
					// screen reacts.
					RunOnEarth.getInstance().getPrefs().setBrand(brand);
				}
			});
		}

		@Override
		public void onPause() {
			Log.d("Trace",
					"RunActivity.FitnessHwApiDeviceListener.onDeviceStarted() begin");
			// This callback starts the tracker's workout, then closes the dialogs, with a
			// countdown when the machine needs one.
			tracker.startWorkout();
			stopFragments(device.needsCountdown());
			handler.post(new Runnable() {
				@Override
				public void run() {
					refresh(true);
				}
			});
		}

		@Override
		public void onWarning(String warning) {
		}

		@Override
		public void onResume() {
			Log.d("Trace",
					"RunActivity.FitnessHwApiDeviceListener.onDeviceResumed() begin");
			stopFragments(device.needsCountdown());
			handler.post(new Runnable() {
				@Override
				public void run() {
					refresh(true);
				}
			});
		}

		@Override
		public void onReset() {
			// pauseTreadmill(false) shows the pause dialog without the 2 second auto-close.
			pauseTreadmill(false);
			handler.post(new Runnable() {
				@Override
				public void run() {
					refresh(true);
				}
			});
		}
	};

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		// Back is consumed by returning true, and it opens pause handling with the 2 second close
		// instead of leaving the screen. Other keys get the default handling.
		boolean ret = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			pauseTreadmill(true);
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;
	}

	@Override
	protected void onPause() {
		Log.d("Trace", "RunActivity.onPause() begin");

		// Cancels both repeating tasks and detaches the listener, so no samples or posted tasks
		// reach the views while the screen is paused.
		handler.removeCallbacks(refreshModeTask);

		if (statusValue != null) {
			handler.removeCallbacks(switchStatusTask);
		}

		device.setListener(null);

		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d("Trace", "RunActivity.onResume() begin");
		super.onResume();

		// The status cycle starts only when the layout has a status view. If the machine is
		// neither running nor active, a paused machine gets the pause dialog and any other gets
		// the start dialog.
		device.setListener(deviceListener);

		if (statusValue != null) {
			refreshStatus(true);
		}

		refresh(true);

		if (!device.isRunning() && !device.isActive()) {
			if (device.isPaused())
				pauseTreadmill(false);
			else
				startTreadmill();
		}
	}

	@Override
	public void onMenuButtonClicked() {
	}

	@Override
	public void onSecondaryButtonClicked() {
		// This is the single title bar button that showResult labels, and it leads into the same
		// save-or-discard flow as onConfirmed.
		Log.d("Trace",
				"RunActivity.onSecondaryButtonClicked() begin");
		onConfirmed();
	}

	@Override
	public void onTertiaryButtonClicked() {
	}

}
