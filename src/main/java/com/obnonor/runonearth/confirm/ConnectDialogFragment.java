/*
 * Shows a borderless, fixed-size dialog that reports the progress of a connection attempt and
 * forwards button presses to the host activity, which must implement ConnectCallbacks. The owner
 * drives it through setState, which switches the status text, progress bar and connected icon.
 * Those views are created in createContentView, so setState only works after onCreateDialog has
 * built the content; before that it would dereference null views. Entering FAILED, or inflating a
 * layout that has no connect button, posts retryRunnable for one second later, and it reports
 * onConnectionChanged(false) to the host. The connect button sends the same report at once, and
 * dismiss cancels any retry still pending before closing.
 */
package com.obnonor.runonearth.confirm;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnonor.runonearth.RunOnEarth;

public class ConnectDialogFragment extends DialogFragment {
    public enum ConnectState {
        INIT, CONNECTING, CONNECTED, FAILED
	};

    /**
     * Starts at INIT and changes only through setState, which also refreshes the views.
     */
    private ConnectState state = ConnectState.INIT;

    private Button connectButton;
    private Button backButton;

    private TextView statusText;
    private ProgressBar progressBar;
    private ImageView connectedIcon;
    private ImageView connectPic;
    private Button webpageButton;

    /**
     * Bound to the looper of the thread that constructs the fragment, so posted retries run on
     * that thread.
     */
    private final Handler handler = new Handler();
    /**
     * A host that is not a ConnectCallbacks gets a ClassCastException naming it; a detached
     * fragment has a null activity, so the call fails with a NullPointerException that is only
     * printed.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            FragmentActivity activity = getActivity();
            try {
                ((ConnectCallbacks) getActivity()).onConnectionChanged(false);
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement ConnectActivity");
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Every state sets all three status views explicitly, so moving between any two states leaves
     * no stale visibility. INIT uses INVISIBLE for the text so that it still keeps its space in
     * the layout.
     */
    private void updateState() {
        switch(state) {
            case INIT:
                statusText.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.GONE);
                connectedIcon.setVisibility(View.GONE);
                break;
            case CONNECTING:
                statusText.setText(com.pafers.runonearth3.R.string.bluetooth_connect_dialog_message_connecting);
                statusText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                connectedIcon.setVisibility(View.GONE);
                break;
            case CONNECTED:
                statusText.setText(com.pafers.runonearth3.R.string.bluetooth_connect_dialog_message_connected);
                statusText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                connectedIcon.setVisibility(View.VISIBLE);
                break;
            case FAILED:
                statusText.setText(com.pafers.runonearth3.R.string.bluetooth_connect_dialog_message_failed);
                statusText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                connectedIcon.setVisibility(View.GONE);
                // Each entry into FAILED posts another retry and posts are not merged, so two
                // setState(FAILED) calls within a second report the failure twice.
                handler.postDelayed(retryRunnable, 1000);
                break;
        }
    }

    @Override
	public void dismiss() {
        // Removes every pending post of retryRunnable, so no failure report reaches the host after
        // the dialog has closed.
        handler.removeCallbacks(retryRunnable);
        super.dismiss();
	} 

    public void setState(ConnectState state) {
        this.state = state;
        updateState();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The content is inflated with no parent and the window is sized from dimension resources.
        // The transparent background drops the window's default frame colour.
        Dialog dlg = new Dialog(getActivity(), com.pafers.runonearth3.R.style.DialogWithoutBorder);
        View content = createContentView(LayoutInflater.from(getActivity()), null, savedInstanceState);

        int width = getResources().getDimensionPixelSize(com.pafers.runonearth3.R.dimen.dialog_profile_confirm_width);
        int height = getResources().getDimensionPixelSize(com.pafers.runonearth3.R.dimen.dialog_profile_confirm_height);

        dlg.setTitle(null);
        dlg.setContentView(content);
        dlg.getWindow().setLayout(width, height);
        dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dlg;
    }

	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(com.pafers.runonearth3.R.layout.fragment_connect, container, false);
		connectButton = (Button) view.findViewById(com.pafers.runonearth3.R.id.btn_connect);
        webpageButton = (Button) view.findViewById(com.pafers.runonearth3.R.id.btn_webpage1);
        backButton = (Button) view.findViewById(com.pafers.runonearth3.R.id.btn_back);
        statusText = (TextView) view.findViewById(com.pafers.runonearth3.R.id.bluetooth_connect_dialog_status);
        progressBar = (ProgressBar) view.findViewById(com.pafers.runonearth3.R.id.bluetooth_connect_dialog_progress);
        connectedIcon = (ImageView) view.findViewById(com.pafers.runonearth3.R.id.bluetooth_connect_dialog_connected);
        connectPic = (ImageView) view.findViewById(com.pafers.runonearth3.R.id.connect_pic);

        // Some brands use a different connection picture
        if (RunOnEarth.getInstance().getPrefs().getBrand().toUpperCase().contains("EVERLAST")) {
            // The brand test ignores case because the brand is upper-cased first; every other
            // brand keeps the layout's default picture.
            connectPic.setImageResource(com.pafers.runonearth3.R.drawable.connection_3_0_pic);
        }

        webpageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                try {
                    ((ConnectCallbacks) getActivity()).onConnectRequested();
                } catch (ClassCastException e) {
                    throw new ClassCastException(activity.toString() + " must implement ConnectActivity");
                }
            }
        });

        // A layout without a connect button retries by itself after one second instead of waiting
        // for a tap.
        if (connectButton == null) {
            handler.postDelayed(retryRunnable, 1000);
        } else {
            connectButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Runs the retry synchronously on the click, without the one-second delay.
                    retryRunnable.run();
                }
            });
        }

        // The back button is optional in the layout; without it the host never receives
        // onBackRequested from this dialog.
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FragmentActivity activity = getActivity();
                    try {
                        ((ConnectCallbacks) getActivity()).onBackRequested();
                    } catch (ClassCastException e) {
                        throw new ClassCastException(activity.toString() + " must implement ConnectActivity");
                    }
                }
            });
        }

        // replaces the listener set above
        webpageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the page in whichever app handles ACTION_VIEW for http links;
                // startActivity throws ActivityNotFoundException if no app does.
                Uri uri = Uri.parse("http://www.vendor.example/en/solutions");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

		return view;
	}
}
