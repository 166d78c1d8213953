/*
 * Share screen with Twitter, Facebook and email options for the workout held by the app profile.
 * Each option builds the same base message from that workout and appends its own closing text from
 * resources. Twitter and email go out as intents and show a toast when no app handles them.
 * Facebook text is passed to the hosting activity, which must implement ShareCallback.
 */
package com.obnonor.runonearth.share;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pafers.metrics.UnitConverter;
import com.pafers.runonearth3.R;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.history.RunRecord;

import java.util.Locale;

public class ShareFragment extends Fragment {
    private LinearLayout twitterOption, facebookOption, emailOption;

    /**
     * Builds a share message
     */
    private String buildShareMessage() {
        // No workout gives an empty base message, so each channel sends only its own text.
        RunRecord workout = RunOnEarth.getInstance().getProfile().getWorkout();
        if (workout == null) return "";
        String[] sportVerbs = getActivity().getResources().getStringArray(R.array.sport_verb);
        int deviceType = workout.getDeviceType();
        // deviceType indexes the sport_verb array; a negative type, as getDeviceType returns when
        // none is stored, uses an empty verb.
        String deviceString = (deviceType >= 0)? sportVerbs[deviceType] : "";
        String unit = getActivity().getResources().getString(R.string.unit_km);
        double distance = workout.getFinishedDistance();
        // 0 means kilometers, anything else miles
        if (RunOnEarth.getInstance().getPrefs().getUnitSystem() != 0) {
            unit = getActivity().getResources().getString(R.string.unit_mi);
            distance = UnitConverter.kmToMiles(distance);
        }
        String basicMessage = getActivity().getResources().getString(R.string.share_message);
        // Arguments go in the order distance, unit, verb, location, so the share_message resource
        // must use its placeholders in that order; the default locale sets the decimal separator.
        return String.format(Locale.getDefault(), basicMessage, distance, unit, deviceString, workout.getLocation());
    }

    /**
     * Shares on Twitter.
     */
    private void shareToTwitter() {
        String basicMessage = buildShareMessage();
        String twitterMessage = getActivity().getResources().getString(R.string.share_twitter_message);
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Targets one named activity, so a device lacking it throws ActivityNotFoundException
            // rather than offering a chooser.
            intent.setClassName("com.twitter.android", "com.twitter.android.PostActivity");
            intent.putExtra(Intent.EXTRA_TEXT, basicMessage + " " + twitterMessage);
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Not TWITTER installed, show error.
            Toast.makeText(getActivity(), R.string.share_twitter_error, Toast.LENGTH_LONG).show();
        }
    }

    private void shareToFacebook() {
        String basicMessage = buildShareMessage();
        String facebookMessage = getActivity().getResources().getString(R.string.share_facebook_message);
        FragmentActivity mainActivity = getActivity();
        try {
            // A host that does not implement ShareCallback fails this cast, and the exception is
            // rethrown with the activity's description in its message.
            ShareCallback listener = (ShareCallback) getActivity();
            listener.onShareText(basicMessage + " " + facebookMessage);
        } catch (ClassCastException e) {
            throw new ClassCastException(mainActivity.toString() + " must implement MapActivity");
        }
    }

    /**
     * Sends an email
     */
    private void shareByEmail() {
        String basicMessage = buildShareMessage();
        String emailTitle = getActivity().getResources().getString(R.string.share_email_title);
        String emailMessage = getActivity().getResources().getString(R.string.share_email_message);
        try {
            // SENDTO with a bare mailto URI limits handlers to email apps and leaves the recipient
            // empty.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, emailTitle);
            intent.putExtra(Intent.EXTRA_TEXT, basicMessage + " " + emailMessage);
            getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No email app installed, show error.
            Toast.makeText(getActivity(), R.string.share_email_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share, container, false);
        // The layout must contain all three option views, since each is used without a null check.
        twitterOption = (LinearLayout) view.findViewById(R.id.share_option_twitter);
        facebookOption = (LinearLayout) view.findViewById(R.id.share_option_facebook);
        emailOption = (LinearLayout) view.findViewById(R.id.share_option_email);
        // assign click listeners
        twitterOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToTwitter();
            }
        });

        facebookOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToFacebook();
            }
        });

        emailOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareByEmail();
            }
        });
        return view;
    }
}
