package com.obnonor.runonearth.run.dialog;

/**
 * This class is an interface for handling pause dialog actions
 *
 */
public interface PauseCallback {
    /**
     * Called by PauseDialogFragment when the user picks the end option.
     */
    public void onEndRun();
    /**
     * Called by PauseDialogFragment when the user picks the resume option.
     */
    public void onResumeRun();
}
