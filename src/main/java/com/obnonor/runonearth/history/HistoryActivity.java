/*
 * Screen that hosts the run history list under a title bar showing only its menu button. onCreate
 * places one HistoryFragment in the history_fragment container, reusing the instance the fragment
 * manager restored after a rotation so it isn't added twice, and registers the activity as the
 * route tracker's listener. The activity closes when the tracker reports an updated route or when
 * the menu button is tapped; the other route and title bar callbacks do nothing.
 */
package com.obnonor.runonearth.history;

import android.graphics.Bitmap;
import android.os.Bundle;
import com.obnonor.runonearth.login.BaseLoginFragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.LatLng;
import com.pafers.runonearth3.R;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.route.RouteListener;
import com.obnonor.runonearth.titlebar.TitleBarFragment;
import com.obnonor.runonearth.titlebar.TitleBarListener;

public class HistoryActivity extends BaseLoginFragment implements RouteListener, TitleBarListener {

    private TitleBarFragment titleBar;
    private LinearLayout historyContainer;
    private HistoryFragment historyFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        titleBar = (TitleBarFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title_bar);
        // Show menu only
        if (titleBar!=null) {
            titleBar.showMenuOnly();
        }
        // Registered before the fragment is placed, so any route update reported afterwards ends
        // this screen through onRouteUpdated.
        RunOnEarth.getInstance().getRouteTracker().setListener(this);
        historyContainer = (LinearLayout) findViewById(R.id.history_fragment);
        // If the layout lacks this container, no fragment is placed and the screen shows only the
        // title bar.
        if (historyContainer != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // After a rotation the manager has already put the old fragment back.
            historyFragment = (HistoryFragment) getSupportFragmentManager().findFragmentById(R.id.history_fragment);
            if (historyFragment == null){
                historyFragment = new HistoryFragment();
                ft.add(R.id.history_fragment, historyFragment);
            }
            // show() runs for both a new and a restored fragment, so the one in place is visible
            // either way.
            ft.show(historyFragment);
            ft.commit();
        }
    }

    @Override
    public void onPositionChanged(LatLng position, boolean gpsLocation) {

    }

    @Override
    public void onRouteCompleted() {

    }

    @Override
    public void onRouteUpdated() {
        finish();
    }

    @Override
    public void onImageLoaded(Bitmap bitmap) {

    }

    @Override
    public void onSecondaryButtonClicked() {

    }

    @Override
    public void onTertiaryButtonClicked() {

    }

    @Override
    public void onMenuButtonClicked() {
        finish();
    }
}
