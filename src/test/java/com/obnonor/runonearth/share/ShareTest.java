/*
 * Checks the menu panel's share options, each of which opens its own intent with a message built
 * from the profile's last workout plus an app-specific suffix. Before each test a fresh map page
 * is set up with the menu open, and share clicks an option and returns the intent Robolectric
 * recorded, or null if none was started. The second test also makes unresolvable intents fail, to
 * check the toasts shown for missing apps.
 */
package com.obnonor.runonearth.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.Services;
import com.obnonor.runonearth.history.RunRecord;
import com.obnonor.runonearth.map.MapActivity;
import com.pafers.runonearth3.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.LinkedList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class ShareTest {
    private MapActivity activity;

    @BeforeClass
    public static void services() {
        Services.use();
    }

    @Before
    public void openMenu() {
        activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        activity.findViewById(R.id.title_bar_menu_button).performClick();
    }

    /**
     * Each call takes the next recorded intent, so one call per click keeps the intents in step.
     */
    private Intent share(int option) {
        activity.findViewById(option).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void lastWorkoutIsSharedToTwitterFacebookAndEmail() {
        RunRecord workout = new RunRecord("Taipei City",
                new LinkedList<>(Arrays.asList(new LatLng(25.03, 121.56), new LatLng(25.04, 121.57))), 5.0, 0);
        workout.setFinishedDistance(3.2);
        RunOnEarth.getInstance().getProfile().setWorkout(workout);
        // The record's place name and finished distance fill the message, with 3.2 printed to two
        // decimals.
        String message = "Just finished 3.20 km of running in Taipei City.";

        Intent twitter = share(R.id.share_option_twitter);
        // Twitter gets an explicit component, Facebook only a package, and email a SENDTO intent
        // to an empty mailto address.
        assertEquals(new ComponentName("com.twitter.android", "com.twitter.android.PostActivity"), twitter.getComponent());
        assertEquals(message + " #workout", twitter.getStringExtra(Intent.EXTRA_TEXT));
        Intent facebook = share(R.id.share_option_facebook);
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals(message + " Every step counts.", facebook.getStringExtra(Intent.EXTRA_TEXT));
        Intent email = share(R.id.share_option_email);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:", email.getDataString());
        assertEquals("My workout", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(message + " Sent from my tablet.", email.getStringExtra(Intent.EXTRA_TEXT));

        // Under unit system 1 the distance is converted: 3.2 km × 0.621371 = 1.988, printed as
        // 1.99 mi.
        RunOnEarth.getInstance().getPrefs().setUnitSystem((byte) 1);
        assertEquals("Just finished 1.99 mi of running in Taipei City. #workout",
                share(R.id.share_option_twitter).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void noWorkoutSharesTheSuffixOnlyAndMissingAppsAreTold() {
        // With no workout set, the message is empty and only the suffix remains.
        assertEquals(" #workout", share(R.id.share_option_twitter).getStringExtra(Intent.EXTRA_TEXT));

        // With checkActivities on, Robolectric makes startActivity fail for intents no installed
        // activity resolves, so no intent is recorded.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertNull(share(R.id.share_option_twitter));
        // Each missing app is reported with that option's own toast.
        assertEquals(activity.getString(R.string.share_twitter_error), ShadowToast.getTextOfLatestToast());
        assertNull(share(R.id.share_option_email));
        assertEquals(activity.getString(R.string.share_email_error), ShadowToast.getTextOfLatestToast());
        // Facebook goes through the launcher, which only logs a missing app.
        assertNull(share(R.id.share_option_facebook));
    }
}
