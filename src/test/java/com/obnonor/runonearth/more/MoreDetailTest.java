/*
 * Runs the More page in portrait and follows each chosen option into the activity it starts.
 * detail builds MoreDetailActivity from the started intent and returns the fragment placed in
 * option_container. The tests check which fragment each option yields, the address a web page
 * loads, and that a bad code or a missing URL leaves the container empty.
 */
package com.obnonor.runonearth.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.obnonor.runonearth.Services;
import com.obnonor.runonearth.map.MapActivity;
import com.pafers.runonearth3.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Without an option container (portrait) each chosen option opens in MoreDetailActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "port")
public class MoreDetailTest {
    @BeforeClass
    public static void services() {
        Services.use();
    }

    private static Fragment detail(Intent intent) {
        MoreDetailActivity detail = Robolectric.buildActivity(MoreDetailActivity.class, intent).setup().get();
        return detail.getSupportFragmentManager().findFragmentById(R.id.option_container);
    }

    @Test
    public void optionsOpenInTheDetailActivity() {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        activity.findViewById(R.id.title_bar_menu_button).performClick();
        // The list is the fragment's root, which takes the fragment's id.
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_more).getView();

        // A null view passes only the position and id; positions 1, 2 and 11 are default map view,
        // profile check and privacy policy, in the row order MoreTest checks.
        list.performItemClick(null, 1, 1);
        assertTrue(detail(shadowOf(activity).getNextStartedActivity()) instanceof MapSelectionFragment);
        list.performItemClick(null, 2, 2);
        assertTrue(detail(shadowOf(activity).getNextStartedActivity()) instanceof ProfileCheckFragment);
        list.performItemClick(null, 11, 11);
        Fragment page = detail(shadowOf(activity).getNextStartedActivity());
        WebView web = page.getView().findViewById(R.id.login_webview);
        assertEquals("http://www.product.example/en/privacy_policy/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void unknownCodeOrMissingUrlShowsTheEmptyLayout() {
        // 7 serves as an unknown code, and FUNCTION_CODE_URL without a URL extra has nothing to
        // load; both must leave option_container with no children.
        Intent unknown = new Intent().putExtra(MoreFragment.MORE_FUNCTION_CODE, 7);
        Intent noUrl = new Intent().putExtra(MoreFragment.MORE_FUNCTION_CODE, MoreFragment.FUNCTION_CODE_URL);
        for (Intent intent : new Intent[] {unknown, noUrl}) {
            MoreDetailActivity detail = Robolectric.buildActivity(MoreDetailActivity.class, intent).setup().get();
            assertEquals(0, ((ViewGroup) detail.findViewById(R.id.option_container)).getChildCount());
        }
    }
}
