/*
 * Checks that a finished run's Go button saves the run to the fake fitness service, both when the
 * account is already signed in and when it signs in from the button. Both tests run the shortest
 * target at speed 36 to its result, press Go, and read the service's workouts and records for one
 * account. Each saved record is matched to its workout by the workout's id, and in the signed-in
 * case the local history store must be fetched again.
 */
package com.obnonor.runonearth.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.Services;
import com.obnonor.runonearth.login.SignInTest;
import com.obnonor.runonearth.map.MapActivity;
import com.pafers.runonearth3.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class SaveTest {
    /**
     * The account both tests save to; the first signs in with it directly, the second enters it
     * through logIn.
     */
    private static final String ACCOUNT = "runner@example.com";

    @BeforeClass
    public static void services() {
        Services.use();
    }

    private static void logIn() {
        // Takes the most recent alert dialog as the sign-in dialog, so logIn must be called right
        // after that dialog opens.
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.login_account)).setText(ACCOUNT);
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Runs the shortest target (0.10 km) to its end at 36 km/h. */
    private static RunActivity finishedRun(MapActivity activity) {
        RunActivity run = RunTest.startRun(activity, 0);
        RunOnEarth.getInstance().getMachine().setSpeed(36);
        RunOnEarth.getInstance().getMachine().pressStart();
        // 20 s covers the 3 s countdown plus 0.10 km at 36 km/h, which takes about 10 s.
        RunTest.runUntil(() -> RunTest.dialog(run, "result") != null, 20);
        return run;
    }

    @Test
    public void signedInSaveSendsWorkoutThenRecordAndFetchesHistoryAgain() {
        MapActivity activity = RunTest.launch(RunTest.NEAR);
        SignInTest.signIn(activity, ACCOUNT, "secret");
        // Counts taken before the run, so the new workout and record sit at these indexes
        // afterwards.
        int workouts = Services.FITNESS.workouts(ACCOUNT).size();
        int records = Services.FITNESS.records(ACCOUNT).size();
        // Waiting until the history store holds the service's records means the later count of
        // records + 1 comes from this save.
        Services.await(() -> RunOnEarth.getInstance().getHistoryStore().getRecords().size() == records);
        RunActivity run = finishedRun(activity);

        RunTest.dialog(run, "result").findViewById(R.id.btn_go).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Zero seconds runs the tasks already due without moving the clock.
        RunTest.seconds(0);
        assertTrue(run.isFinishing());
        Services.await(() -> Services.FITNESS.records(ACCOUNT).size() == records + 1);
        Map<String, String> workout = Services.FITNESS.workouts(ACCOUNT).get(workouts);
        assertEquals(0.11, Double.parseDouble(workout.get("distance")), 1e-9); // 11 s at 36 km/h
        String record = Services.FITNESS.records(ACCOUNT).get(records);
        // The record names the new workout's id, which ties the two uploads together.
        assertTrue(record, record.contains("\"workoutId\":\"" + workout.get("id") + "\""));
        Services.await(() -> RunOnEarth.getInstance().getHistoryStore().getRecords().size() == records + 1);
    }

    @Test
    public void signedOutGoLogsInThenSendsTheWorkoutAndFinishes() {
        RunActivity run = finishedRun(RunTest.launch(RunTest.NEAR));
        List<Map<String, String>> before = Services.FITNESS.workouts(ACCOUNT);

        // While signed out, the title bar's Go opens the sign-in dialog instead of saving.
        run.findViewById(R.id.title_bar_secondary_button).performClick();
        logIn();
        Services.await(() -> Services.FITNESS.workouts(ACCOUNT).size() == before.size() + 1);
        assertTrue(run.isFinishing());
        // The new record is searched among all of the account's records, by the id of the workout
        // stored at the old count's index.
        Services.await(() -> Services.FITNESS.records(ACCOUNT).stream().anyMatch(r -> r.contains(
                "\"workoutId\":\"" + Services.FITNESS.workouts(ACCOUNT).get(before.size()).get("id") + "\"")));
    }
}
