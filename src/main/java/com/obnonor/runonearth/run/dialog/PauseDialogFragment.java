/*
 * Shows a two-button alert while a run is paused and passes the choice to the host activity, which
 * must implement PauseCallback. The negative button ends the run and the positive button resumes
 * it.
 */
package com.obnonor.runonearth.run.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.pafers.runonearth3.R;

/**
 * This class is to setup the dialog that pauses the workout.
 * The user can choose option to resume or end the workout.
 *
 */

public class PauseDialogFragment extends DialogFragment{
	
	/**
	 * Both buttons share this listener and the which argument tells them apart. Any other value
	 * falls through the switch and does nothing.
	 */
	private DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			FragmentActivity parent = getActivity();
			PauseCallback callbackActivity;
				
			try {
				// The host is cast on each click rather than when the fragment attaches, so a host
				// that lacks PauseCallback fails only when a button is pressed. The error is
				// rethrown with the host's name in the message.
				callbackActivity = (PauseCallback) getActivity();
		        
				switch(which) {
					case Dialog.BUTTON_NEGATIVE:
						callbackActivity.onEndRun();
						break;			            
		        
					case Dialog.BUTTON_POSITIVE:
						callbackActivity.onResumeRun();
						break;
				}
			} catch(ClassCastException e) {
				throw new ClassCastException(parent.toString() + " must implement PauseActivity");
			}			
		}
	};
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(null);
		builder.setMessage(R.string.pause_dialog_message);
		
		builder.setNegativeButton(R.string.pause_dialog_option_end, buttonListener);
		builder.setPositiveButton(R.string.pause_dialog_option_resume, buttonListener);
				
		return builder.show();
	}
	
}
