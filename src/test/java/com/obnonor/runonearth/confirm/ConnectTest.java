/*
 * Drives the launcher's start flow through route confirmation, the profile check and the machine
 * connect dialog. It checks how a failed connection is retried and how back and the profile-check
 * setting change which dialogs follow. Each test launches a fresh MapActivity at RunTest.NEAR. The
 * machine's power flag is switched by hand around connect clicks, and RunTest.seconds lets time
 * pass so a scheduled retry can run.
 */
package com.obnonor.runonearth.confirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.Services;
import com.obnonor.runonearth.map.MapActivity;
import com.obnonor.runonearth.run.RunActivity;
import com.obnonor.runonearth.run.RunTest;
import com.pafers.runonearth3.R;
import com.pafers.workout.MachineType;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class ConnectTest {
    @BeforeClass
    public static void services() {
        Services.use();
    }

    /**
     * Clicks start and then Go on route_confirm, and checks that dialog is gone. It returns the
     * profile_confirm dialog, which is null when the profile check is off, as the second test
     * relies on.
     */
    private static Dialog confirmRoute(MapActivity activity) {
        activity.findViewById(R.id.btn_start).performClick();
        RunTest.dialog(activity, "route_confirm").findViewById(R.id.btn_go).performClick();
        assertNull(RunTest.dialog(activity, "route_confirm"));
        return RunTest.dialog(activity, "profile_confirm");
    }

    @Test
    public void failedConnectionIsRetriedASecondLaterAndThenTheRunOpens() {
        MapActivity activity = RunTest.launch(RunTest.NEAR);
        MachineType machine = RunOnEarth.getInstance().getMachine();
        confirmRoute(activity).findViewById(R.id.btn_go).performClick();
        Dialog connect = RunTest.dialog(activity, "connect");

        // Power returns only after the failed attempt, so the status shows the failure and the run
        // can open only through the retry a second later.
        machine.setPoweredOn(false);
        connect.findViewById(R.id.btn_connect).performClick();
        assertEquals(activity.getString(R.string.bluetooth_connect_dialog_message_failed),
                ((TextView) connect.findViewById(R.id.bluetooth_connect_dialog_status)).getText().toString());
        machine.setPoweredOn(true);
        RunTest.seconds(1);

        Intent run = shadowOf(activity).getNextStartedActivity();
        assertEquals(RunActivity.class.getName(), run.getComponent().getClassName());
        assertTrue(machine.isConnected());
        assertNull(RunTest.dialog(activity, "connect"));
    }

    @Test
    public void backClosesEachStepAndWithoutProfileCheckConnectFollowsRouteConfirm() {
        MapActivity activity = RunTest.launch(RunTest.NEAR);
        confirmRoute(activity).findViewById(R.id.btn_back).performClick();
        assertNull(RunTest.dialog(activity, "profile_confirm"));
        assertNull(RunTest.dialog(activity, "connect"));

        // With the profile check off, confirming the route leads straight to the connect dialog.
        RunOnEarth.getInstance().getPrefs().setProfileCheck(false);
        assertNull(confirmRoute(activity));
        Dialog connect = RunTest.dialog(activity, "connect");
        MachineType machine = RunOnEarth.getInstance().getMachine();
        machine.setPoweredOn(false);
        connect.findViewById(R.id.btn_connect).performClick();
        connect.findViewById(R.id.btn_back).performClick();
        assertNull(RunTest.dialog(activity, "connect"));
        // Power comes back only after the dialog is closed; two seconds pass with no run started,
        // so closing the dialog also drops the pending retry.
        machine.setPoweredOn(true);
        RunTest.seconds(2);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
