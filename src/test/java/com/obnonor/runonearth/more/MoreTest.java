/*
 * Checks the More page in the launcher's menu panel at a wide landscape size, where a chosen
 * option shows its detail in a child fragment beside the list. openMenu builds a MapActivity,
 * opens the menu and takes the option list. choose clicks a row, runs the main looper so the child
 * fragment transaction takes effect, and returns that fragment's view. Options that leave the
 * page, such as rating and the web sites, are checked through the intents the activity starts, and
 * the connect option through the dialog fragment it adds.
 */
package com.obnonor.runonearth.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnonor.runonearth.AppPreferences.MapType;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.Services;
import com.obnonor.runonearth.map.MapActivity;
import com.pafers.runonearth3.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The More page in the launcher's menu panel, whose details open beside its list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class MoreTest {
    private MapActivity activity;
    private ListView list;

    @BeforeClass
    public static void services() {
        Services.use();
    }

    @Before
    public void openMenu() {
        activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        activity.findViewById(R.id.title_bar_menu_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_panel).getVisibility());
        list = activity.findViewById(R.id.option_list);
    }

    /** Chooses a row and returns the view of the detail shown beside the list, if any. */
    private View choose(int position) {
        list.performItemClick(null, position, position);
        // Without idling, the pending child fragment transaction would not have run, and
        // option_container would still show the previous detail or none.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_more)
                .getChildFragmentManager().findFragmentById(R.id.option_container).getView();
    }

    private TextView row(int position, int id) {
        // Builds a fresh row from the adapter with no view to reuse, so rows can be read whether
        // or not they are on screen.
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    @Test
    public void listsTheSectionsWithTheirItemsAndTheVersion() {
        String rows = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A semicolon follows each label, section headers included, so the expected string
            // fixes the order and the count of rows.
            rows += row(i, R.id.more_list_item_text).getText() + ";";
        }
        assertEquals("Setting;Default map view;Profile check;Connect machine;Feedback;Rate this app;About;"
                + "Web site;Company;Version;Terms of use;Privacy policy;FAQ;", rows);
        // The Version row, position 9, shows the app's version in its value field.
        assertEquals(View.VISIBLE, row(9, R.id.more_list_item_value).getVisibility());
        assertEquals("3.0", row(9, R.id.more_list_item_value).getText().toString());
    }

    @Test
    public void defaultMapViewIsStoredAndIndicated() {
        View page = choose(1);
        page.findViewById(R.id.more_option_satellite).performClick();
        assertEquals(MapType.SATELLITE, RunOnEarth.getInstance().getPrefs().getMapType());
        assertEquals(View.VISIBLE, page.findViewById(R.id.more_indicator_satellite).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.more_indicator_map).getVisibility());
    }

    @Test
    public void profileCheckIsStoredAndIndicated() {
        View page = choose(2);
        page.findViewById(R.id.more_option_login).performClick();
        assertFalse(RunOnEarth.getInstance().getPrefs().isProfileCheck());
        assertEquals(View.VISIBLE, page.findViewById(R.id.more_indicator_login).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.more_indicator_always).getVisibility());
    }

    @Test
    public void connectMachineOpensTheConnectDialog() {
        list.performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();
        // The connect option adds a dialog fragment tagged connect to the activity, not a detail
        // page in the panel.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("connect"));
    }

    @Test
    public void rateOpensTheMarketAndDoesNothingWithoutOne() {
        // With activity checking on, starting an intent that no installed activity handles fails,
        // so with no market app the first click starts nothing.
        shadowOf(activity.getApplication()).checkActivities(true);
        list.performItemClick(null, 5, 5);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Registers an activity with a VIEW filter for the market scheme, so the second click has
        // a target.
        ComponentName market = new ComponentName("com.market", "com.market.Details");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(market);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(market, filter);
        list.performItemClick(null, 5, 5);
        // The market URI carries the app's package name as its id.
        assertEquals("market://details?id=com.pafers.runonearth3",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void sitesOpenInTheBrowser() {
        list.performItemClick(null, 7, 7);
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // Web site and Company start ACTION_VIEW intents with their addresses instead of opening
        // inside the panel.
        assertEquals("http://www.product.example/", site.getDataString());
        list.performItemClick(null, 8, 8);
        assertEquals("http://www.company.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void legalPagesOpenInsideThePageAgainAfterAnotherOption() {
        WebView web = choose(10).findViewById(R.id.login_webview);
        assertEquals("http://www.product.example/en/terms_of_use/", shadowOf(web).getLastLoadedUrl());
        // Choosing default map view in between swaps the detail, so the FAQ row must bring the web
        // page back and load its own address.
        choose(1);
        web = choose(12).findViewById(R.id.login_webview);
        assertEquals("http://www.product.example/en/faq/", shadowOf(web).getLastLoadedUrl());
    }
}
