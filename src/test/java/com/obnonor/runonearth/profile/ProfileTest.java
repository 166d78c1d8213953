/*
 * Drives the map page's menu panel under Robolectric and checks where profile edits end up. Each
 * test launches a MapActivity, opens the panel with openPanel and edits fields through their
 * dialogs, idling the main looper after each OK so posted handlers run before anything is read.
 * Results are read back from the "history" shared preferences, the panel's own text views, the
 * app's preferences object and the profile the fake fitness service keeps for a signed-in account.
 */
package com.obnonor.runonearth.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.Services;
import com.obnonor.runonearth.login.SignInTest;
import com.obnonor.runonearth.map.MapActivity;
import com.pafers.runonearth3.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * Every test here runs on a 960×600 dp landscape screen unless its own Config adds qualifiers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class ProfileTest {
    @BeforeClass
    public static void services() {
        Services.use();
    }

    /** Opens the menu panel of a freshly launched map page. */
    private static ActivityController<MapActivity> openPanel() {
        // setup() takes the activity through create, start and resume, so the title bar button
        // exists and can be clicked.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        controller.get().findViewById(R.id.title_bar_menu_button).performClick();
        return controller;
    }

    /** Taps a height or weight field, picks the value and presses OK. */
    private static void pick(MapActivity activity, int field, int value) {
        activity.findViewById(field).performClick();
        // The NumberPicker is taken as the first child of the dialog's custom view, and the
        // neutral button acts as OK.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setValue(value);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Without this idle, the chosen value is not yet written when the caller reads the field
        // or the preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MapActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void editsOnTheMenuPanelAreStoredInThePreferences() {
        MapActivity activity = openPanel().get();

        activity.findViewById(R.id.p433Name).performClick();
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(nameDialog).getView()).setText("Carol");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.p433Birthday).performClick();
        DatePickerDialog dateDialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 1 is February and the stored date reads
        // 1984-02-09.
        dateDialog.updateDate(1984, 1, 9);
        dateDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) activity.findViewById(R.id.p433Gender)).getChildAt(1).performClick();
        pick(activity, R.id.p433Height, 181);
        pick(activity, R.id.p433Weight, 72);

        SharedPreferences stored = activity.getSharedPreferences("history", 0);
        assertEquals("Carol", stored.getString("username", null));
        assertEquals("1984-02-09", stored.getString("birthday", null));
        assertEquals(2, stored.getInt("gender", 0));
        assertEquals(181, stored.getInt("height", 0));
        assertEquals(72, stored.getInt("weight", 0));
        Services.await(() -> text(activity, R.id.title_bar_user_info).equals("Hello, Carol"));
        assertEquals("1984-02-09", text(activity, R.id.p433Birthday));

        ((ViewGroup) activity.findViewById(R.id.p433Unit)).getChildAt(1).performClick();
        // The second unit option switches to unit system 1, and the panel redraws the stored
        // metric values: 181 cm / 2.54 = 71.3 shows as 71, and 72 kg at about 2.2046 lb each gives
        // 158.7, shown as 159.
        assertEquals(1, RunOnEarth.getInstance().getPrefs().getUnitSystem());
        assertEquals("71", text(activity, R.id.p433Height));
        assertEquals("159", text(activity, R.id.p433Weight));
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp-land-xhdpi")
    public void switchTextKeepsItsSizeOnADenseScreen() {
        MapActivity activity = openPanel().get();
        TextView metric = (TextView) ((ViewGroup) activity.findViewById(R.id.p433Unit)).getChildAt(0);
        // getDimension returns pixels already scaled for xhdpi, the unit getTextSize reports, so
        // equal values mean the switch text uses text_small at this density.
        assertEquals(activity.getResources().getDimension(R.dimen.text_small), metric.getTextSize(), 0.01);
    }

    @Test
    public void signedInImperialEditsReachTheServiceWhenTheViewPauses() {
        ActivityController<MapActivity> controller = openPanel();
        MapActivity activity = controller.get();
        SignInTest.signIn(activity, SignInTest.BOB, "hunter2");
        // Waits until the signed-in profile reaches the panel, shown in inches as its stored
        // centimetres divided by 2.54 and rounded.
        Services.await(() -> text(activity, R.id.p433Height).equals(
                "" + Math.round(RunOnEarth.getInstance().getProfile().getHeight() / 2.54)));

        // Picks 72 when the field shows 70 and 70 otherwise, so the new height always differs from
        // what the account held.
        int inches = Integer.parseInt(text(activity, R.id.p433Height)) == 70 ? 72 : 70;
        pick(activity, R.id.p433Height, inches);
        pick(activity, R.id.p433Weight, 200);
        assertEquals("" + inches, text(activity, R.id.p433Height));
        controller.pause();

        // The service holds centimetres: 72 in × 2.54 = 182.88 is sent as "183", and 70 in gives
        // 177.8 and "178".
        String cm = "" + Math.round(inches * 2.54);
        Services.await(() -> cm.equals(Services.FITNESS.profile(SignInTest.BOB).get("height")));
        Map<String, String> remote = Services.FITNESS.profile(SignInTest.BOB);
        // 200 lb reaches the service as 91 kg (about 90.7 rounded), and measurement 1 records the
        // imperial unit system.
        assertEquals("91", remote.get("weight"));
        assertEquals("1", remote.get("measurement"));
    }
}
