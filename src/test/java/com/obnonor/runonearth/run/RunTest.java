/*
 * Drives whole runs end to end: a route is tapped on the map page, the start dialogs are
 * confirmed, and the run screen is built from the intent the launcher started. The machine from
 * the app singleton stands in for the treadmill; its keys are pressed directly, and time passes
 * only when seconds or runUntil advance the main looper clock. The public helpers launch,
 * startRun, dialog, seconds and runUntil are reused by MapModeTest and SaveTest.
 */
package com.obnonor.runonearth.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.Services;
import com.obnonor.runonearth.map.MapActivity;
import com.pafers.runonearth3.R;
import com.pafers.workout.MachineType;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import kankan.wheel.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class RunTest {
    /** About 0.72 km north-east of the launcher's start. */
    public static final LatLng NEAR = new LatLng(25.0400, 121.5650);
    /**
     * Read again before each test, because Robolectric gives each test a fresh application.
     */
    private MachineType machine;

    @BeforeClass
    public static void services() {
        Services.use();
    }

    /** The launcher with a route to the end point, the start's place name known. */
    public static MapActivity launch(LatLng end) {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // Waiting for the start's place name first means runs started from here report "Taipei
        // City" in their result.
        Services.await(() -> "Taipei City".equals(RunOnEarth.getInstance().getRouteTracker().getPlaceName()));
        Services.tapAndWaitForRoute(Services.map(activity, R.id.fragment_map), end);
        return activity;
    }

    /** The dialog of the fragment with this tag once the looper has run, or null. */
    public static Dialog dialog(FragmentActivity activity, String tag) {
        // Idling first lets pending fragment transactions commit, so a dialog that was just
        // requested can be found; a fragment not yet added gives null.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : fragment.getDialog();
    }

    /** Start button, route confirm (distance wheel on this item, or as it opens), profile, connect. */
    public static RunActivity startRun(MapActivity activity, int distanceItem) {
        activity.findViewById(R.id.btn_start).performClick();
        Dialog confirm = dialog(activity, "route_confirm");
        WheelView wheel = confirm.findViewById(R.id.target_distance_picker);
        // A negative item leaves the wheel where it opens; otherwise the wheel scrolls by the
        // difference from its current item, so going from item 3 to item 0 scrolls by -3.
        wheel.scroll(distanceItem < 0 ? 0 : distanceItem - wheel.getCurrentItem());
        confirm.findViewById(R.id.btn_go).performClick();
        // Each call to dialog idles the looper, which brings up the next dialog in the chain
        // before it is looked up.
        dialog(activity, "profile_confirm").findViewById(R.id.btn_go).performClick();
        dialog(activity, "connect").findViewById(R.id.btn_connect).performClick();
        // Robolectric only records the started intent, so the run screen is built from it here.
        return Robolectric.buildActivity(RunActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    public static void seconds(int n) {
        // idleFor moves the main looper clock forward and runs each task that falls due on the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    /** Lets the clock run a second at a time until the condition holds. */
    public static void runUntil(BooleanSupplier condition, int maxSeconds) {
        // The condition is checked before each second, so at most maxSeconds pass; the final
        // assertion fails the test if the condition never held.
        for (int i = 0; i < maxSeconds && !condition.getAsBoolean(); i++) {
            seconds(1);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    @Before
    public void machine() {
        machine = RunOnEarth.getInstance().getMachine();
    }

    @Test
    public void runCountsDownFollowsTheRouteAndEndsWithItsResult() {
        RunActivity run = startRun(launch(NEAR), 0); // 0.10 km
        // Until the start key is pressed, the run screen waits behind the treadmill_start dialog.
        assertNotNull(dialog(run, "treadmill_start"));

        machine.pressStart();
        TextView countdown = run.findViewById(R.id.count_down_number);
        assertNull(dialog(run, "treadmill_start"));
        // The start key hides that dialog and begins a three-second countdown, during which the
        // machine is not yet active.
        assertEquals("3", countdown.getText().toString());
        seconds(1);
        assertEquals("2", countdown.getText().toString());
        seconds(1);
        assertEquals("1", countdown.getText().toString());
        assertFalse(machine.isActive());
        seconds(1);
        assertEquals(View.INVISIBLE, countdown.getVisibility());

        // Allows up to 11 seconds for the run clock to reach 10.
        runUntil(() -> RunOnEarth.getInstance().getRouteTracker().getStatistic().time == 10, 11);
        assertEquals("00:00:10", text(run.findViewById(R.id.run_information_time)));
        assertEquals("0.08", text(run.findViewById(R.id.run_information_distance))); // 0.10 - 10 s at 8 km/h
        assertEquals("km", text(run.findViewById(R.id.run_information_distance_unit)));
        assertEquals("8.0", text(run.findViewById(R.id.run_information_speed)));
        assertEquals("2", text(run.findViewById(R.id.run_information_calorie))); // 70 kg on the machine
        assertEquals(String.format("%2d.00", machine.getLevel()), text(run.findViewById(R.id.run_information_incline)));
        Marker position = Services.map(run, R.id.fragment_run).getMarkers().stream()
                .filter(m -> "Current Point".equals(m.getTitle())).findFirst().get();
        // The position marker lies between the start's latitude and the end point's, so it has
        // moved along the route.
        assertTrue(position.getPosition().latitude > 25.0339079 && position.getPosition().latitude < 25.0400);

        // At 8.0 km/h the remaining 0.08 km takes about 36 s, inside the 60 allowed.
        runUntil(() -> dialog(run, "result") != null, 60);
        assertFalse(machine.isRunning());
        Dialog result = dialog(run, "result");
        assertEquals("0.10", text(result.findViewById(R.id.result_dialog_plan_distance)));
        assertEquals("0.10", text(result.findViewById(R.id.result_dialog_actual_distance)));
        assertEquals("00:00", text(result.findViewById(R.id.result_dialog_time)));
        assertEquals("7", text(result.findViewById(R.id.result_dialog_calories_burned)));
        // The rate is the actual distance as a percentage of the plan, so 0.10 of 0.10 gives 100.
        assertEquals("100", text(result.findViewById(R.id.result_dialog_rate)));
        assertEquals("8.0", text(result.findViewById(R.id.result_dialog_speed)));
        // Date and month are compared with today, as the day number and the US month abbreviation.
        assertEquals(new SimpleDateFormat("dd").format(new Date()), text(result.findViewById(R.id.result_dialog_date)));
        assertEquals(new SimpleDateFormat("MMM", Locale.US).format(new Date()), text(result.findViewById(R.id.result_dialog_month)));
        assertEquals("Taipei City", text(result.findViewById(R.id.result_dialog_location)));
        View go = run.findViewById(R.id.title_bar_secondary_button);
        assertEquals(View.VISIBLE, go.getVisibility());
        assertEquals(run.getString(R.string.result_dialog_go), text(go));
    }

    @Test
    public void statusPanelTurnsToTheNextFigureEveryFiveSeconds() {
        RunActivity run = startRun(launch(NEAR), -1);
        TextView unit = run.findViewById(R.id.status_unit);
        // The unit label moves on every five seconds through five figures, so the sixth check
        // finds LEVEL again.
        for (String expected : new String[] {"LEVEL", "HR:MIN", "KCAL", "KM", "KPH", "LEVEL"}) {
            assertEquals(expected, unit.getText().toString());
            seconds(5);
        }
    }

    @Test
    public void levelFollowsEachStretchOfTheRouteAndKeepsTheRunnersChange() {
        // 1.7 km in 18 steps: the first 15 climb about 1.6 % (level 3), the last 3 are flat (1).
        RunActivity run = startRun(launch(new LatLng(25.0416, 121.5477)), -1);
        machine.setSpeed(36);
        machine.pressStart();
        seconds(3);
        // After the three-second countdown, the level matches the first stretch's climb, 3, and it
        // still does 20 s later.
        assertEquals(3, machine.getLevel());
        seconds(20);
        assertEquals(3, machine.getLevel());
        machine.pressLevel((byte) 6);
        runUntil(() -> RunOnEarth.getInstance().getRouteTracker().getStatistic().distance > 1.5, 150);
        // The runner's rise from 3 to 6 is kept as an offset of 3, so on the flat stretch at level
        // 1 the machine shows 1 + 3 = 4.
        assertEquals(1 + 3, machine.getLevel());
        // Past 1.5 of the 1.7 km, the run has not ended yet.
        assertNull(dialog(run, "result"));
    }

    @Test
    public void pauseWaitsForTheMachineAndBackKeyAsksToResumeOrEnd() {
        RunActivity run = startRun(launch(NEAR), -1);
        machine.pressStart();
        seconds(8);
        run.findViewById(R.id.status_pause).performClick();
        // The pause key pauses the machine, shows treadmill_pause and stops the run clock, so five
        // more seconds leave time unchanged.
        assertTrue(machine.isPaused());
        assertNotNull(dialog(run, "treadmill_pause"));
        short time = RunOnEarth.getInstance().getRouteTracker().getStatistic().time;
        seconds(5);
        assertEquals(time, RunOnEarth.getInstance().getRouteTracker().getStatistic().time);

        machine.pressStart();
        assertNull(dialog(run, "treadmill_pause"));
        // Starting again hides the dialog and repeats the three-second countdown, so only 2 of the
        // next 5 s reach the run clock.
        assertEquals("3", text(run.findViewById(R.id.count_down_number)));
        seconds(5);
        assertEquals(time + 2, RunOnEarth.getInstance().getRouteTracker().getStatistic().time);

        // onKeyDown returning true shows the back key is consumed and opens the pause dialog.
        assertTrue(run.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNotNull(dialog(run, "pause"));
        // The positive button resumes the run with a new countdown and the machine running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(dialog(run, "pause"));
        assertEquals("3", text(run.findViewById(R.id.count_down_number)));
        assertTrue(machine.isRunning());

        run.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Called only for its looper idle, so the second pause dialog exists before the latest
        // alert dialog is taken.
        dialog(run, "pause");
        // The negative button ends the run: the result is shown and the machine is stopped and
        // disconnected.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNotNull(dialog(run, "result"));
        assertFalse(machine.isRunning());
        assertFalse(machine.isConnected());
    }

    @Test
    public void startAgainDuringTheCountdownCountsTheFullThreeSeconds() {
        startRun(launch(NEAR), -1);
        machine.pressStart();
        seconds(1);
        // Pausing and starting again one second into the countdown restarts it, so two seconds
        // later, three after the first press, the machine is still not active.
        machine.pressPause();
        machine.pressStart();
        seconds(2);
        assertFalse(machine.isActive());
        // The machine becomes active within three seconds of the second press.
        runUntil(machine::isActive, 3);
    }

    @Test
    public void stopKeyEndsTheRunPartWay() {
        RunActivity run = startRun(launch(NEAR), 0);
        machine.pressStart();
        seconds(3 + 19); // 18 samples at 8 km/h: 0.04 of 0.10 km
        machine.pressStop();
        Dialog result = dialog(run, "result");
        assertEquals("0.04", text(result.findViewById(R.id.result_dialog_actual_distance)));
        // The rate is 0.04 of 0.10 km, 40 percent.
        assertEquals("40", text(result.findViewById(R.id.result_dialog_rate)));
    }

    @Test
    public void lostLinkToastsThenEndsTheRun() {
        RunActivity run = startRun(launch(NEAR), -1);
        machine.pressStart();
        seconds(5);
        machine.loseLink();
        // Losing the link ends the run without the clock moving, showing the result dialog along
        // with the disconnect toast.
        assertNotNull(dialog(run, "result"));
        assertEquals(run.getString(R.string.run_activity_toast_disconnect), ShadowToast.getTextOfLatestToast());
    }
}
