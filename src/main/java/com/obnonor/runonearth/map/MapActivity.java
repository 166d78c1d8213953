/*
 * Map launcher that chains the start-of-run dialogs, each a DialogFragment found again by its tag.
 * A start request shows route confirm. Confirming it sets runWaiting and opens profile confirm, or
 * goes straight to connect when profile check is off. onConnectSucceeded closes the profile dialog
 * and, with a run waiting, opens connect. A successful machine connect with a run waiting closes
 * the connect dialog and starts RunActivity. Backing out of the profile or connect step clears
 * runWaiting. With profile check off, the profile dialog instead follows each login. The activity
 * also toggles the menu panel and shares text.
 */
package com.obnonor.runonearth.map;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;

import com.pafers.runonearth3.R;
import com.pafers.workout.MachineType;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.confirm.ConnectCallbacks;
import com.obnonor.runonearth.confirm.ConnectDialogFragment;
import com.obnonor.runonearth.confirm.ConnectEventListener;
import com.obnonor.runonearth.confirm.ProfileConfirmFragment;
import com.obnonor.runonearth.confirm.RouteConfirmFragment;
import com.obnonor.runonearth.confirm.RouteConfirmListener;
import com.obnonor.runonearth.login.BaseLoginFragment;
import com.obnonor.runonearth.run.RunActivity;
import com.obnonor.runonearth.share.ShareCallback;
import com.obnonor.runonearth.titlebar.TitleBarFragment;
import com.obnonor.runonearth.titlebar.TitleBarListener;

/**
 * The launcher: the map page under the title bar, and the menu panel the menu button toggles.
 * Starting a run goes route confirm, profile confirm (when profile check is on), connect, then
 * RunActivity.
 */
public class MapActivity extends BaseLoginFragment implements StartListener, RouteConfirmListener,
        ConnectEventListener, ConnectCallbacks, ShareCallback, TitleBarListener {
    private static final String TAG = MapActivity.class.getSimpleName();
    /**
     * The tags let later callbacks find and dismiss the dialogs they showed.
     */
    private static final String ROUTE_CONFIRM_TAG = "route_confirm";
    private static final String PROFILE_CONFIRM_TAG = "profile_confirm";
    private static final String CONNECT_TAG = "connect";

    private View menuPanel;
    /**
     * Set once a route is confirmed, cleared when the run starts or a step is backed out of.
     */
    private boolean runWaiting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        menuPanel = findViewById(R.id.menu_panel);
        TitleBarFragment titleBar = getTitleBar();
        if (titleBar != null) {
            titleBar.showMenuOnly();
        }
    }

    private void dismissDialog(String tag) {
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        // The dialog may never have been shown or may already be gone, so a missing one is
        // ignored.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void showProfileDialog() {
        new ProfileConfirmFragment().show(getSupportFragmentManager(), PROFILE_CONFIRM_TAG);
    }

    private void showConnectDialog() {
        new ConnectDialogFragment().show(getSupportFragmentManager(), CONNECT_TAG);
    }

    /**
     * Connects the machine and shows how it went; with a run waiting, a connection opens it.
     */
    private void connectMachine() {
        ConnectDialogFragment dialog = (ConnectDialogFragment) getSupportFragmentManager().findFragmentByTag(CONNECT_TAG);
        // The machine is only connected while the connect dialog is showing, because it displays
        // the state.
        if (dialog == null) {
            return;
        }
        dialog.setState(ConnectDialogFragment.ConnectState.CONNECTING);
        MachineType machine = RunOnEarth.getInstance().getMachine();
        if (!machine.connect()) {
            // The dialog stays in FAILED, and its retry comes back through
            // onConnectionChanged(false).
            dialog.setState(ConnectDialogFragment.ConnectState.FAILED);
            return;
        }
        dialog.setState(ConnectDialogFragment.ConnectState.CONNECTED);
        if (runWaiting) {
            // Cleared before the run starts, so a later connect without a new route confirm only
            // reports its state.
            runWaiting = false;
            dialog.dismiss();
            startActivity(new Intent(this, RunActivity.class));
        }
    }

    @Override
    public void onLogin() {
        // super refreshes the title bar.
        super.onLogin();
        // Without a check before each run, the profile is confirmed after each login.
        if (!RunOnEarth.getInstance().getPrefs().isProfileCheck()) {
            showProfileDialog();
        }
    }

    @Override
    public void onStartRequested() {
        new RouteConfirmFragment().show(getSupportFragmentManager(), ROUTE_CONFIRM_TAG);
    }

    @Override
    public void onRouteConfirmed() {
        dismissDialog(ROUTE_CONFIRM_TAG);
        // Set before the next dialog, so later steps know the connection is for a run.
        runWaiting = true;
        // With profile check on, the profile step is part of every run; when it is off, onLogin
        // covers it instead.
        if (RunOnEarth.getInstance().getPrefs().isProfileCheck()) {
            showProfileDialog();
        } else {
            showConnectDialog();
        }
    }

    @Override
    public void onRouteCancelled() {
        dismissDialog(ROUTE_CONFIRM_TAG);
    }

    @Override
    public void onConnectSucceeded() {
        dismissDialog(PROFILE_CONFIRM_TAG);
        // Without a waiting run, for example after the login-time profile check, the profile
        // dialog just closes.
        if (runWaiting) {
            showConnectDialog();
        }
    }

    @Override
    public void onConnectCancelled() {
        dismissDialog(PROFILE_CONFIRM_TAG);
        // Backing out here ends the waiting run, so a later connect does not start one.
        runWaiting = false;
    }

    /**
     * True opens the connect dialog; false, from the dialog's connect button or its retry,
     * connects the machine.
     */
    @Override
    public void onConnectionChanged(boolean success) {
        if (success) {
            showConnectDialog();
        } else {
            connectMachine();
        }
    }

    @Override
    public void onConnectRequested() {
        connectMachine();
    }

    @Override
    public void onBackRequested() {
        dismissDialog(CONNECT_TAG);
        // Closing the connect step also abandons the waiting run.
        runWaiting = false;
    }

    @Override
    public void onShareText(String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The package limits the share to the Facebook app. When it is not installed,
        // startActivity throws, the error is logged and nothing is shared.
        intent.setPackage("com.facebook.katana");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No Facebook app to share with", e);
        }
    }

    @Override
    public void onMenuButtonClicked() {
        // GONE rather than INVISIBLE, so the hidden panel takes no layout space.
        menuPanel.setVisibility(menuPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onSecondaryButtonClicked() {
    }

    @Override
    public void onTertiaryButtonClicked() {
    }
}
