/*
 * Builds a borderless, fixed-size dialog shown while a treadmill workout is paused. Its content is
 * the inflated pause layout, and no listeners are attached here.
 */
package com.obnonor.runonearth.run.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pafers.runonearth3.R;

/**
 * This class is to setup pause dialog fragment for the treadmill.
 *
 */

public class TreadmillPauseDialogFragment extends DialogFragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.DialogWithoutBorder);
		
		// The null container with attachToRoot false inflates the layout on its own;
		// setContentView then gives it the dialog as parent.
		View contentView = createContentView(LayoutInflater.from(getActivity()), null, savedInstanceState);
		
		// These are the same treadmill dimension resources the start dialog uses, so both dialogs
		// match in size. The transparent background leaves only the layout's own drawing visible.
		int width = getResources().getDimensionPixelSize(R.dimen.dialog_treadmill_width);
		int height = getResources().getDimensionPixelSize(R.dimen.dialog_treadmill_height);

		dialog.setTitle(null);
        dialog.setContentView(contentView);
        dialog.getWindow().setLayout(width, height);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
		return dialog;
	}

	/**
	 * This is public and independent of the dialog, so the layout can be inflated elsewhere. The
	 * savedInstanceState argument is not used.
	 */
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_treadmill_pause, container, false);
	}

}
