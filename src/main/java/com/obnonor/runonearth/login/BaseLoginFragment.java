/*
 * Base activity that keeps the title bar in step with the session and runs the login dialog. While
 * resumed, it is registered with the API client as a session listener, and each login or logout
 * refreshes the title bar. The login sends the account and password to the service's oauth/token
 * endpoint on a worker thread. The handler brings the result back to the activity's thread, where
 * the token goes to the client and loginDialog is used to close the dialog. hideOverlays clears
 * loginDialog whenever the dialog closes, and subclasses extend it.
 */
package com.obnonor.runonearth.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pafers.runonearth3.R;
import com.obnonor.util.HttpClient;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.api.PafersApiClient;
import com.obnonor.runonearth.api.SessionListener;
import com.obnonor.runonearth.titlebar.TitleBarFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the app's activities: it owns the login dialog and keeps the title bar in step with
 * login and logout while resumed.
 */
public class BaseLoginFragment extends FragmentActivity implements SessionListener {
    /**
     * Created while the activity is constructed, so it posts to that thread, where toasts, the
     * client login and the dialog are handled.
     */
    private final Handler handler = new Handler();
    /**
     * The open login dialog, or null once it has closed.
     */
    private AlertDialog loginDialog;

    protected TitleBarFragment getTitleBar() {
        return (TitleBarFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title_bar);
    }

    private void updateTitleBar() {
        TitleBarFragment titleBar = getTitleBar();
        // The layout may have no title bar fragment, so every title bar call checks for null.
        if (titleBar != null) {
            titleBar.updateViews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so this activity gets session callbacks only
        // while resumed.
        RunOnEarth.getInstance().getApiClient().addListener(this);
        // Catches any login or logout that happened while paused, since no callback reached the
        // activity then.
        updateTitleBar();
    }

    @Override
    protected void onPause() {
        RunOnEarth.getInstance().getApiClient().removeListener(this);
        super.onPause();
    }

    @Override
    public void onLogin() {
        updateTitleBar();
    }

    @Override
    public void onLogout() {
        updateTitleBar();
    }

    public void showTitleBar() {
        TitleBarFragment titleBar = getTitleBar();
        if (titleBar != null) {
            titleBar.showSearch();
        }
    }

    public void hideTitleBar() {
        TitleBarFragment titleBar = getTitleBar();
        if (titleBar != null) {
            titleBar.hideSearch();
        }
    }

    /**
     * Shows the login dialog. With forWorkout set it says that the login is for saving a workout.
     * Login stays open until the service accepts the account; hideOverlays runs whenever the
     * dialog closes.
     */
    public void showOptionDialog(boolean forWorkout) {
        View view = getLayoutInflater().inflate(R.layout.dialog_login, null);
        final EditText accountField = (EditText) view.findViewById(R.id.login_account);
        final EditText passwordField = (EditText) view.findViewById(R.id.login_password);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.login_dialog_title);
        if (forWorkout) {
            builder.setMessage(R.string.login_dialog_save_message);
        }
        builder.setView(view);
        // No listener here: a builder listener would always close the dialog. The button's own
        // listener is set after show and leaves the dialog open until a login succeeds.
        builder.setPositiveButton(R.string.login_dialog_login, null);
        builder.setNegativeButton(R.string.dialog_cancel, null);
        loginDialog = builder.create();
        loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                hideOverlays();
            }
        });
        loginDialog.show();
        // getButton only returns the button after show, hence this order.
        loginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(accountField.getText().toString(), passwordField.getText().toString());
            }
        });
    }

    /**
     * Asks the fitness service for an access token on its own thread, then logs in with it on
     * this activity's thread.
     */
    private void login(String account, String password) {
        // Empty fields are rejected before any network call.
        if (account.length() == 0 || password.length() == 0) {
            Toast.makeText(this, R.string.login_error_empty, Toast.LENGTH_LONG).show();
            return;
        }
        final PafersApiClient client = RunOnEarth.getInstance().getApiClient();
        final Map<String, String> params = new HashMap<String, String>();
        params.put("username", account);
        params.put("password", password);
        // HttpClient blocks, so the request runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // readToken turns an HTTP failure, a non-JSON answer or a refused login into null,
                // so every failure shows the same toast.
                final String token = readToken(HttpClient.postString(client.buildApiUrl("oauth/token"), params));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (token == null) {
                            Toast.makeText(BaseLoginFragment.this, R.string.login_error_failed, Toast.LENGTH_LONG).show();
                        } else {
                            client.login(token);
                            // The user may have cancelled while the request was running;
                            // hideOverlays then set the field to null and nothing is dismissed.
                            if (loginDialog != null) {
                                loginDialog.dismiss();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    private static String readToken(String result) {
        if (result == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(result);
            // For {"api_sts":"success","access_token":"abc"} this returns "abc", and for
            // {"api_sts":"fail"} it returns null. A success with no access_token makes getString
            // throw, which is caught below.
            return "success".equals(object.optString("api_sts")) ? object.getString("access_token") : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Logs out at once, without asking for confirmation.
     */
    public void showLogoutDialog() {
        RunOnEarth.getInstance().getApiClient().logout();
    }

    /**
     * Runs whenever the login dialog closes.
     */
    protected void hideOverlays() {
        // Cleared so that a login result arriving later does not dismiss a dialog that is already
        // closed.
        loginDialog = null;
    }
}
