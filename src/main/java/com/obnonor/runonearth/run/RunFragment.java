/*
 * Shows the run for the RouteTracker's route: a Google map with markers and the calculated path,
 * or, in street mode, a single image. It registers as the tracker's RouteListener in onCreate and
 * onResume and unregisters in onPause. RunActivity drives it through refresh, switchMapType and
 * the mode queries. drawRoute clears and redraws all markers and the path each time.
 */
package com.obnonor.runonearth.run;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pafers.runonearth3.R;
import com.obnonor.runonearth.AppPreferences;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.route.RouteListener;
import com.obnonor.runonearth.route.RouteTracker;

import java.util.LinkedList;

public class RunFragment extends Fragment implements RouteListener {

	private GoogleMap map;
	private ImageView streetImage;

	/**
	 * Starts from the saved preference; switchMapType changes only this field, not the preference.
	 */
	private AppPreferences.MapType mapType;

	/**
	 * The last position passed to onPositionChanged. It is null until the first call, and while it
	 * is null drawRoute centres on the first waypoint.
	 */
	private LatLng currentPosition;

	private RouteTracker tracker;

	private Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_run, container, false);
		streetImage = (ImageView) view.findViewById(R.id.map_street);

		return view;
	}

	/**
	 * Posts a redraw through onPositionChanged, then shows either the street image or the map. In
	 * map modes it also draws right away, so the route is drawn twice: now, and again when the
	 * post runs.
	 */
	public void refresh() {

		Log.d("Trace", "RunFragment.refresh() begin.");

		onPositionChanged(currentPosition, true);
		if (this.mapType == AppPreferences.MapType.STREET) {
			showStreet();
		} else {
			showMap();
			drawRoute();
		}
	}

	// RouteListener Callbacks
	@Override
	public void onPositionChanged(LatLng position, boolean redraw) {

		Log.d("Trace", "RunFragment.onPositionUpdate() begin.");

		// Stored before the redraw check, so later refreshes use the newest position even when
		// redraw is false.
		currentPosition = position;
		if (redraw)
			handler.post(new Runnable() {
				@Override
				public void run() {
					drawRoute();
					Log.d("Trace", "RunFragment.onPositionUpdate() drawpath.");
				}
			});
	}

	@Override
	public void onImageLoaded(Bitmap icon) {
		streetImage.setImageBitmap(icon);
	}

	@Override
	public void onRouteUpdated() {
	}

	@Override
	public void onRouteCompleted() {
		// Passes completion to the hosting RunActivity, which stops the machine and shows the
		// result. A host of any other type gets a ClassCastException carrying its description.
		FragmentActivity parent = getActivity();
		try {
			((RunActivity) parent).onRouteComplete();
		} catch (ClassCastException e) {
			throw new ClassCastException(parent.toString()
					+ " must implement TitleBarActivity");
		}
	}

	// Map functions

	private void ensureMap() {
		if (map == null) {
			map = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map))
					.getMap();
		}
		if (map != null) {
			map.getUiSettings().setZoomControlsEnabled(false);
		}
	}

	private void drawRoute() {
		// Nothing to draw on until ensureMap has found a map.
		if (map == null)
			return;
		map.clear();

		if (isSatelliteMode()) {
			map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		} else {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}

		// When currentPosition is null, the route needs at least one waypoint, since
		// LinkedList.getFirst throws on an empty list.
		LinkedList<LatLng> way = tracker.getWaypoints();
		LinkedList<LatLng> calculated = tracker.getRoutePoints();

		if (currentPosition != null)
			map.moveCamera(CameraUpdateFactory.newLatLng(currentPosition));
		else {
			map.moveCamera(CameraUpdateFactory.newLatLng(way.getFirst()));
			map.animateCamera(CameraUpdateFactory.zoomTo(15.0F));
		}

		// Only the first two waypoints get markers. Index 0 is Start, draggable only when it is
		// the sole waypoint, and index 1 is End.
		for (int i = 0; i < way.size(); i++) {
			LatLng wp = way.get(i);
			if (i == 0) {
				if (way.size() == 1) {
					map.addMarker(new MarkerOptions().position(wp)
							.title("Start")
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.start_point))
							.draggable(true));
				} else {
					map.addMarker(new MarkerOptions().position(wp)
							.title("Start")
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.start_point))
							.draggable(false));
				}
			} else if (i == 1)
				map.addMarker(new MarkerOptions()
						.position(wp)
						.title("End")
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.end_point)));
		}

		if (currentPosition != null) {
			map.addMarker(new MarkerOptions()
					.position(currentPosition)
					.title("Current Point")
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.middle_point)));
		}

		if (calculated.size() > 1) {
			PolylineOptions path = new PolylineOptions();
			path.width(10.0F);
			path.color(0xFF659D32);

			// Adds each consecutive pair, so inner points appear twice. For A, B, C the line gets
			// A, B, B, C, which still traces A to B to C.
			for (int i = 0, j = calculated.size() - 1; i < j; i++) {
				path.add(
						calculated.get(i), calculated.get(i + 1));
			}

			map.addPolyline(path);
		}
	}

	private void showMap() {
		// Toggles visibility rather than removing the map view, so the map stays in place while
		// the street image shows.
		getChildFragmentManager().findFragmentById(R.id.map).getView()
				.setVisibility(View.VISIBLE);
		streetImage.setVisibility(View.INVISIBLE);
	}

	private void showStreet() {
		getChildFragmentManager().findFragmentById(R.id.map).getView()
				.setVisibility(View.INVISIBLE);
		streetImage.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RunOnEarth app = RunOnEarth.getInstance();
		tracker = app.getRouteTracker();
		tracker.setListener(this);

		mapType = app.getPrefs().getMapType();
	}

	public void switchMapType() {
		// Cycles MAP to SATELLITE to STREET and back to MAP, then refreshes with the new mode.
		switch (mapType) {
		case MAP:
			mapType = AppPreferences.MapType.SATELLITE;
			break;
		case SATELLITE:
			mapType = AppPreferences.MapType.STREET;
			break;
		case STREET:
			mapType = AppPreferences.MapType.MAP;
			break;
		}
		refresh();
	}

	public boolean isSatelliteMode() {
		return mapType == AppPreferences.MapType.SATELLITE;
	}

	public boolean isStreetMode() {
		return mapType == AppPreferences.MapType.STREET;
	}

	@Override
	public void onResume() {
		super.onResume();
		tracker.setListener(this);
		ensureMap();
		refresh();
	}

	@Override
	public void onPause() {
		tracker.setListener(null);
		super.onPause();
	}
}
