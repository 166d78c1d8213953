/*
 * Callbacks that UserProfile fires when the name, photo or statistics change.
 */
package com.obnonor.runonearth.profile;

public interface ProfileListener {
	public void onNameChanged();
	public void onPhotoChanged();
	public void onStatisticsChanged();
}
