/*
 * Checks the statistics on the map page's menu panel against totals the test computes from the
 * fake fitness service's workouts for one imperial account. The test first tops up the account
 * with runs saved on the tablet, then signs out and back in so the panel loads fresh totals, and
 * compares each figure with its own calculation. Finally it checks that the route count drops to
 * zero once the history screen reloads while signed out.
 */
package com.obnonor.runonearth.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.obnonor.runonearth.Services;
import com.obnonor.runonearth.history.HistoryActivity;
import com.obnonor.runonearth.history.HistoryTest;
import com.obnonor.runonearth.login.SignInTest;
import com.obnonor.runonearth.map.MapActivity;
import com.pafers.runonearth3.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class StatisticsTest {
    @BeforeClass
    public static void services() {
        Services.use();
    }

    private static String text(MapActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static long seconds() {
        // Sum of the "duration" field of every workout the service holds for Bob, in seconds.
        return Services.FITNESS.workouts(SignInTest.BOB).stream().mapToLong(w -> Long.parseLong(w.get("duration"))).sum();
    }

    @Test
    public void statisticsShowTheServiceTotalsAfterSignInAndOpenTheHistory() {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // The new runs bring the total time to a quarter of a minute short of a full hour.
        int routes = HistoryTest.saveRuns(activity, (int) Math.floorMod(1725 - seconds(), 3600L) + 60);
        SignInTest.signOut(activity);
        SignInTest.signIn(activity, SignInTest.BOB, "hunter2");
        activity.findViewById(R.id.title_bar_menu_button).performClick();

        // Minutes are rounded before being split into hours and minutes, so 3585 s gives
        // round(59.75) = 60 and shows as 01:00.
        long minutes = Math.round(seconds() / 60.0);
        double km = 0;
        double kcal = 0;
        for (Map<String, String> w : Services.FITNESS.workouts(SignInTest.BOB)) {
            km += Double.parseDouble(w.get("distance"));
            kcal += Double.parseDouble(w.get("calorie"));
        }
        String calories = "" + Math.round(kcal);
        Services.await(() -> text(activity, R.id.statistic_calorie).equals(calories)
                && text(activity, R.id.statistic_route).equals("" + routes));
        assertEquals(String.format("%02d:%02d", minutes / 60, minutes % 60), text(activity, R.id.statistic_time));
        // Bob's account is imperial.
        assertEquals(String.format("%.2f", km * 0.621371), text(activity, R.id.statistic_distance));
        assertEquals("mi", text(activity, R.id.statistic_distance_unit));
        // Every pair of saved runs covers 4 km of 6.
        assertEquals("0.67", text(activity, R.id.statistic_percentage));
        // The best speed of the runs kept on this tablet, 12 km/h.
        assertEquals("7.5", text(activity, R.id.statistic_max_speed));

        activity.findViewById(R.id.statistic_show_routes).performClick();
        // getNextStartedActivity only reads the recorded intent; Robolectric does not start the
        // history screen, so one is built explicitly below.
        assertEquals(HistoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Signed out, the history screen's reload fails and leaves no runs to count.
        SignInTest.signOut(activity);
        Robolectric.buildActivity(HistoryActivity.class).setup();
        Services.await(() -> text(activity, R.id.statistic_route).equals("0"));
    }
}
