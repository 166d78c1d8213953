/*
 * Builds the borderless, fixed-size dialog shown before a treadmill workout starts, the same size
 * as the pause dialog. Its content has a back button that finishes the host activity. It also
 * swaps the third step image for another drawable when the stored brand preference matches one
 * brand.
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
import android.widget.Button;
import android.widget.ImageView;

import com.pafers.runonearth3.R;
import com.obnonor.runonearth.AppPreferences;
import com.obnonor.runonearth.RunOnEarth;

/**
 * This class is to setup start dialog fragment for the treadmill.
 *
 */

public class TreadmillStartDialogFragment extends DialogFragment {
	private Button backButton;
	private ImageView stepImage;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.DialogWithoutBorder);
		
		View contentView = createContentView(LayoutInflater.from(getActivity()), 
				null, savedInstanceState);
		
		int width = getResources().getDimensionPixelSize(R.dimen.dialog_treadmill_width);
		int height = getResources().getDimensionPixelSize(R.dimen.dialog_treadmill_height);

		dialog.setTitle(null);
        dialog.setContentView(contentView);
        dialog.getWindow().setLayout(width, height);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        
		return dialog;
	}

	/**
	 * The backButton and stepImage fields are set only here, so they stay null until the content
	 * view is built. The savedInstanceState argument is unused.
	 */
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_treadmill_start, container, false);
		
		backButton = (Button) view.findViewById(R.id.btn_back);
		if(backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// This finishes the whole host activity rather than just dismissing the
					// dialog.
					getActivity().finish();
				}
			});
		}
		
		stepImage = (ImageView) view.findViewById(R.id.start_step3);
		
		AppPreferences prefs = RunOnEarth.getInstance().getPrefs();
		// Upper-casing makes the match case-insensitive, and contains accepts any brand string
		// with that word in it. stepImage is used without a null check, so the layout must have
		// the start_step3 view.
		if (prefs.getBrand().toUpperCase().contains("EVERLAST")) {
			stepImage.setImageResource(R.drawable.start_step3_item_everlast);
		}
		
		return view;
	}

}
