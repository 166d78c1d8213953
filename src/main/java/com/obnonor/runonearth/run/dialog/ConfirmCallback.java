package com.obnonor.runonearth.run.dialog;

/**
 * This class is an interface for handling confirm dialog actions
 *
 */
public interface ConfirmCallback {
    /**
     * Called when the go button in ResultDialogFragment is clicked.
     */
    public void onConfirmed();
}
