/*
 * Lets the user review and edit the shared user profile, as an embedded view or as a borderless
 * dialog whose content comes from the same onCreateView. Each edit (name dialog, birthday picker,
 * gender and unit switches, height and weight number pickers) writes straight into the profile,
 * and most edits then call refreshViews to reread every field. While resumed, the fragment is
 * registered as a profile listener, and only name changes trigger a refresh through a posted
 * Runnable. onPause pushes the profile through the API client before unregistering. The back and
 * go buttons only forward to the host activity, which is cast to ConnectEventListener.
 */
package com.obnonor.runonearth.confirm;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pafers.runonearth3.R;
import com.pafers.metrics.UnitConverter;
import com.obnonor.runonearth.AppPreferences;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.element.RunOnEarthSwitch;
import com.obnonor.runonearth.element.RunOnEarthSwitchListener;
import com.obnonor.runonearth.profile.ProfileListener;
import com.obnonor.runonearth.profile.UserProfile;

import java.util.ArrayList;

/**
 * Confirmation screen for the shared user profile. Every edit is written straight into the profile
 * from RunOnEarth.getProfile(). The back and go buttons only notify the host, which must implement
 * ConnectEventListener.
 */
public class ProfileConfirmFragment extends DialogFragment implements ProfileListener {

    /**
     * Views are resolved in onCreateView. nameView stays null when the inflated layout has no name
     * id, and every use of it checks for that.
     */
    private TextView nameView;
    private TextView birthdayView;
    private RunOnEarthSwitch genderSwitch;
    private TextView heightView;
    private TextView weightView;
    private RunOnEarthSwitch unitSwitch;

    private Button backButton;
    private Button goButton;

    /**
     * Created when the fragment is constructed, so it posts to the looper of that thread.
     */
    private Handler handler = new Handler();

    /**
     * Both are set at the end of onCreateView and read by refreshViews and every edit listener, so
     * none of them may run before onCreateView has.
     */
    private UserProfile profile;
    private AppPreferences unitPreferences;

    /**
     * Posts the refresh instead of calling it directly, so the views are updated on the handler's
     * thread whatever thread delivers the callback.
     */
    @Override
    public void onNameChanged() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshViews();
            }
        });
    }

    /**
     * Statistics and photo changes are ignored because this screen shows neither.
     */
    @Override
    public void onStatisticsChanged() {
    }

    @Override
    public void onPhotoChanged() {
    }

    /**
     * Rereads every field from the profile. Only nameView is checked for null, so the other views
     * must already be bound by onCreateView.
     */
    public void refreshViews() {

        if (nameView != null)
            nameView.setText(profile.getUsername());

        birthdayView.setText(profile.getBirthday());

        // The switches show the inverse of the stored flags
        genderSwitch.setOption(!profile.isMale());

        // Uses the display values and concatenates them with "" to get text for the number.
        heightView.setText(profile.getDisplayHeight() + "");
        weightView.setText(profile.getDisplayWeight() + "");

        unitSwitch.setOption(!profile.isMetric());
    }

    /**
     * Opens a DatePickerDialog at the stored birthday, or at 1990-01-01 when none can be read, and
     * writes the picked date back in the same yyyy-MM-dd form.
     */
    public void showBirthdayPicker() {

        int year = 1990;
        int month = 0;
        int day = 1;

        // Birthday is stored as yyyy-MM-dd
        String date = profile.getBirthday();
        // A null birthday or one shorter than ten characters keeps the default date. Longer
        // strings are cut by fixed positions, so "2001-07-15" gives year 2001, month index 6 and
        // day 15.
        if (date != null && date.length() >= 10) {
            year = Integer.parseInt(date.substring(0, 4));
            // DatePickerDialog counts months from zero, so "07" becomes 6 here and is raised by
            // one again in onDateSet.
            month = Integer.parseInt(date.substring(5, 7)) - 1;
            day = Integer.parseInt(date.substring(8, 10));
        }

        DatePickerDialog dialog =
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        // Zero-pads month and day, so year 2001, monthOfYear 6 and dayOfMonth 5
                        // become "2001-07-05", which the parser above can read back.
                        String date = Integer.toString(year) + String.format("-%02d", (monthOfYear + 1)) + String.format("-%02d", dayOfMonth);
                        profile.setBirthday(date);
                        // Refreshes directly, because the only refresh posted through the profile
                        // listener is for name changes.
                        refreshViews();
                    }
                }, year, month, day);
        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view;
        // fragment_profile is used when getTag() is null, fragment_profile_confirm otherwise. Name,
        // back and go are null-checked below, so either layout may omit them. The birthday,
        // gender, height, weight and unit ids are required in both.
        if (getTag() == null) {
            view = inflater.inflate(R.layout.fragment_profile, container, false);
        }
        else {
            view = inflater.inflate(R.layout.fragment_profile_confirm, container, false);
        }

        nameView = (TextView) view.findViewById(R.id.p433Name);
        birthdayView = (TextView) view.findViewById(R.id.p433Birthday);
        genderSwitch = (RunOnEarthSwitch) view.findViewById(R.id.p433Gender);
        heightView = (TextView) view.findViewById(R.id.p433Height);
        weightView = (TextView) view.findViewById(R.id.p433Weight);
        unitSwitch = (RunOnEarthSwitch) view.findViewById(R.id.p433Unit);

        // OK only stores the typed text, which may be empty, and does not refresh. The label shows
        // the new name only after a later refreshViews, such as the one posted by onNameChanged.
        if (nameView != null) {
            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle(null);
                    builder.setMessage(R.string.dashboard_name_input_message);

                    final EditText nameInput = new EditText(getActivity());
                    builder.setView(nameInput);

                    builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = nameInput.getText().toString();
                            profile.setUsername(name);
                        }
                    });

                    builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    builder.show();
                }
            });
        }

        birthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBirthdayPicker();
            }
        });

        // The switch is inverted against the stored flag, so a pressed switch stores false. No
        // refresh follows, since the switch already shows the new state.
        genderSwitch.setOnSwitchSetListener(new RunOnEarthSwitchListener() {
            @Override
            public void onOptionChanged(RunOnEarthSwitch element, boolean pressed) {
                profile.setGender(!pressed);
            }
        });

        heightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHeightWeightPicker(true);
            }
        });
        weightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHeightWeightPicker(false);
            }
        });

        // Stores the inverted unit flag, then refreshes so the height and weight labels are
        // reread.
        unitSwitch.setOnSwitchSetListener(new RunOnEarthSwitchListener() {
            @Override
            public void onOptionChanged(RunOnEarthSwitch element, boolean pressed) {
                profile.setUnitSystem(!pressed);
                refreshViews();
            }
        });

        // Both buttons are optional. Each click casts the current host to ConnectEventListener,
        // and a failed cast is rethrown as a ClassCastException whose message names the host.
        backButton = (Button) view.findViewById(R.id.btn_back);
        goButton = (Button) view.findViewById(R.id.btn_go);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentActivity activity = getActivity();
                    try {
                        ((ConnectEventListener) getActivity()).onConnectCancelled();
                    } catch (ClassCastException e) {
                        throw new ClassCastException(activity.toString()
                                + " must implement ProfileConfirmActivity");
                    }
                }
            });
        }
        if (goButton != null)
        {
            goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentActivity activity = getActivity();
                    try {
                        ((ConnectEventListener) getActivity()).onConnectSucceeded();
                    } catch (ClassCastException e) {
                        throw new ClassCastException(activity.toString()
                                + " must implement ProfileConfirmActivity");
                    }
                }
            });
        }

        // Fetched after the listeners are attached. This is enough because the listeners only run
        // on later user input.
        profile = RunOnEarth.getInstance().getProfile();
        unitPreferences = RunOnEarth.getInstance().getPrefs();

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Builds a plain Dialog with the borderless style, so the fragment's own layout provides
        // the entire look.
        Dialog dialog = new Dialog(getActivity(), R.style.DialogWithoutBorder);

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // The content view is built by calling onCreateView directly with no container. It is attached
        // only by setContentView below.
        View v = onCreateView(inflater, null, savedInstanceState);

        // The fixed pixel size comes from dimension resources and is applied after setContentView
        // on the dialog window.
        int width = getResources().getDimensionPixelSize(R.dimen.dialog_profile_confirm_width);
        int height = getResources().getDimensionPixelSize(R.dimen.dialog_profile_confirm_height);

        dialog.setTitle(null);
        dialog.setContentView(v);
        dialog.getWindow().setLayout(width, height);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Keeps the soft keyboard closed when the dialog opens.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return dialog;
    }

    /**
     * Shows a NumberPicker for height or weight. When getUnitSystem() returns 0, it works in cm or
     * kg. Otherwise it converts the metric limits and the stored value to inches or pounds, and on
     * OK converts the choice back to whole metric units.
     */
    public void showHeightWeightPicker(boolean is_height) {

        NumberPicker picker = new NumberPicker(getActivity());

        int target_value;

        int max_value;
        int min_value;
        String unit;

        if (is_height) {
            if (unitPreferences.getUnitSystem() == 0)
            {
                // The metric range runs from 50 to 254 cm. The current height is used as the
                // starting value.
                max_value = 254;
                min_value = 50;
                target_value = profile.getHeight();
                unit = "cm";
            }
            else
            {
                // The imperial limits are the same metric limits converted and rounded, so both
                // unit systems cover the same span.
                max_value = (int) Math.round(UnitConverter.cmToInches(254));
                min_value = (int) Math.round(UnitConverter.cmToInches(50));
                target_value = (int) Math.round(UnitConverter.cmToInches(profile.getHeight()));
                unit = "inch";
            }
        }
        else {
            if (unitPreferences.getUnitSystem() == 0)
            {
                max_value = 300;
                min_value = 10;
                target_value = profile.getWeight();
                unit = "kg";
            }
            else
            {
                max_value = (int) Math.round(UnitConverter.kgToPounds(300));
                min_value = (int) Math.round(UnitConverter.kgToPounds(10));
                target_value = (int) Math.round(UnitConverter.kgToPounds(profile.getWeight()));
                unit = "lb";
            }
        }

        picker.setMaxValue(max_value);
        picker.setMinValue(min_value);
        picker.setValue(target_value);

        // Set value set
        ArrayList<String> valueSet = new ArrayList<String>();

        // Builds one label per value from min to max inclusive, which matches the count
        // setDisplayedValues needs for this range. For example, 50..254 gives 205 labels, from "50
        // cm" at value 50 to "254 cm".
        for (int v = min_value; v <= max_value; v++) {
            valueSet.add(String.format("%d %s", v, unit));
        }

        picker.setDisplayedValues(valueSet.toArray(new String[0]));

        picker.setPadding(0, 0, 10, 0);
        // Keeps the picker's text field from taking focus, so values are chosen only by scrolling.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(picker);
        layout.setGravity(Gravity.CENTER);

        new AlertDialog.Builder(getActivity())
                .setTitle(is_height ? "Height (" + unit + ")" : "Weight (" + unit + ")")
                .setView(layout)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The picker's range is the real value range, so getValue returns
                                // the number itself, not an index into the labels.
                                int selected_value = picker.getValue();

                                if (is_height) {
                                    if (unitPreferences.getUnitSystem() == 0)
                                    {
                                        profile.setHeight(selected_value);
                                    }
                                    else
                                    {
                                        // Inches are converted back to centimetres and rounded to
                                        // a whole number, because the profile stores metric
                                        // integers.
                                        profile.setHeight((int)Math.round(UnitConverter.inchesToCm(selected_value)));
                                    }
                                }
                                else {
                                    if (unitPreferences.getUnitSystem() == 0)
                                    {
                                        profile.setWeight(selected_value);
                                    }
                                    else
                                    {
                                        // Pounds are converted back to kilograms and rounded to a
                                        // whole number, as with height.
                                        profile.setWeight((int)Math.round(UnitConverter.poundsToKg(selected_value)));
                                    }

                                }
                                refreshViews();

                            }
                        }
                ).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause(), so name callbacks only refresh views while
        // registered. This refresh picks up changes made in between.
        RunOnEarth.getInstance().getProfile().addListener(this);
        refreshViews();
    }

    @Override
    public void onPause() {
        // Pushes the profile to the service every time onPause() runs, before the listener is removed.
        RunOnEarth.getInstance().getApiClient().pushProfile();
        // Unregistering after the push keeps the fragment registered until the push call has been
        // made.
        RunOnEarth.getInstance().getProfile().removeListener(this);
        super.onPause();
    }
}
