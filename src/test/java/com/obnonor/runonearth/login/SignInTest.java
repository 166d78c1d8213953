/*
 * Signs in and out through the launcher's title bar and checks what the account change does to the
 * shared UserProfile, the greeting, the login button and the menu panel. submitLogin fills and
 * confirms the login dialog. signIn also waits until that dialog has closed and the greeting names
 * the account as the fitness service knows it. signOut confirms the logout warning and waits until
 * the API client reports being logged out. Other tests reuse signIn with BOB to get a session
 * before saving or reading records.
 */
package com.obnonor.runonearth.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.Services;
import com.obnonor.runonearth.map.MapActivity;
import com.obnonor.runonearth.profile.UserProfile;
import com.pafers.runonearth3.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class SignInTest {
    public static final String BOB = "bob@example.com";

    @BeforeClass
    public static void services() {
        Services.use();
    }

    /** Opens the login dialog from the title bar and submits the account and password. */
    static AlertDialog submitLogin(MapActivity activity, String account, String password) {
        // The same title bar button opens the login dialog while signed out and the logout warning
        // while signed in, as signOut uses it.
        activity.findViewById(R.id.title_bar_login_button).performClick();
        // Takes the most recent AlertDialog Robolectric has seen, which is the login dialog just
        // opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.login_account)).setText(account);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** Signs in from the launcher and waits for the account's profile. */
    public static void signIn(MapActivity activity, String account, String password) {
        // The expected name is read from the service's stored profile for the account, so the
        // greeting check follows whatever the service holds.
        String name = Services.FITNESS.profile(account).get("name");
        AlertDialog dialog = submitLogin(activity, account, password);
        TextView greeting = activity.findViewById(R.id.title_bar_user_info);
        Services.await(() -> !dialog.isShowing() && greeting.getText().toString().equals("Hello, " + name));
    }

    /** Logs out through the title bar and its warning. */
    public static void signOut(MapActivity activity) {
        activity.findViewById(R.id.title_bar_login_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Services.await(() -> !RunOnEarth.getInstance().getApiClient().isLoggedIn());
    }

    @Test
    public void signInShowsAccountThenLogoutPushesProfileAndRestoresLocalOne() {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // Opens the menu panel so its profile view is laid out and can be watched for updates.
        activity.findViewById(R.id.title_bar_menu_button).performClick();
        UserProfile profile = RunOnEarth.getInstance().getProfile();
        Map<String, String> remote = Services.FITNESS.profile(BOB);
        signIn(activity, BOB, "hunter2");
        TextView panelName = activity.findViewById(R.id.p433Name);
        Services.await(() -> panelName.getText().toString().equals(remote.get("name"))
                && RunOnEarth.getInstance().getHistoryStore().getRecordCount() == Services.FITNESS.records(BOB).size());

        Button button = activity.findViewById(R.id.title_bar_login_button);
        assertEquals("Logout", button.getText().toString());
        assertEquals(remote.get("birthday"), profile.getBirthday());
        // The service keeps height as decimal text, so it is compared after rounding to the
        // profile's whole number.
        assertEquals(Math.round(Double.parseDouble(remote.get("height"))), profile.getHeight());

        // The weight is changed just before logout, so the wait below passes only if logout sends
        // the local profile to the service.
        int weight = profile.getWeight() + 1;
        profile.setWeight(weight);
        signOut(activity);
        Services.await(() -> String.valueOf(weight).equals(Services.FITNESS.profile(BOB).get("weight")));

        assertEquals("Hello, Guest", ((TextView) activity.findViewById(R.id.title_bar_user_info)).getText().toString());
        assertEquals("Login / Register", button.getText().toString());
        // After logout the profile falls back to the local one, which here has birthday 1990-01-01
        // and weight 60.
        assertEquals("1990-01-01", profile.getBirthday());
        assertEquals(60, profile.getWeight());
        // The menu panel's profile view follows.
        Services.await(() -> panelName.getText().toString().equals("Guest"));
        assertEquals("1990-01-01", ((TextView) activity.findViewById(R.id.p433Birthday)).getText().toString());
    }

    @Test
    public void emptyFieldOrWrongPasswordSignsNobodyIn() {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        // An empty password is rejected with a toast, and the dialog stays open for a second try
        // with the same fields.
        AlertDialog dialog = submitLogin(activity, BOB, "");
        assertEquals("Enter your account and password.", ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.login_password)).setText("wrong");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong password needs a round trip to the service, so the toast is awaited rather than
        // read at once.
        Services.await(() -> "Wrong account or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertFalse(RunOnEarth.getInstance().getApiClient().isLoggedIn());
        assertEquals("Hello, Guest", ((TextView) activity.findViewById(R.id.title_bar_user_info)).getText().toString());
    }
}
