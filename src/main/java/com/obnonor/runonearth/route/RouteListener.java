package com.obnonor.runonearth.route;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

public interface RouteListener
{
	/**
	 * Called when {@link RouteTracker#getRoutePoints()} has update.
	 */
	public void onRouteUpdated();
	
	/**
	 * Called when the running position changes.
	 */
	public void onPositionChanged(LatLng currentPosition,boolean newImage);
	
	/**
	 * Called on the UI thread after a Street View download decodes. Null images are not reported.
	 */
	public void onImageLoaded(Bitmap streetPhoto);

	/**
	 * Called when updatePosition for new position,
	 * rideSoFar >= currentWorkout.getRouteDistance()
     */
	public void onRouteCompleted();
}
