/*
 * Tracks a planned route and follows a workout's distance along it. Location Services gives a
 * start point, and each waypoint added to the route starts a background directions request. That
 * request fills routePoints, elevations and the per-segment lengths in kilometres. setStatistic
 * feeds each workout sample in, and updatePosition then interpolates the current point and
 * notifies the RouteListener. It also fetches a street photo every tenth update and sets a new
 * machine level every 15 elevation samples, based on the rise. startWorkout needs a built route
 * first, because it reads elevations.
 */
package com.obnonor.runonearth.route;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.pafers.metrics.WorkoutCalculator;
import com.pafers.runonearth3.R;
import com.pafers.workout.MachineType;
import com.pafers.workout.WorkoutSample;
import com.obnonor.util.HttpClient;
import com.obnonor.util.LevelConverter;
import com.obnonor.util.MapsApi;
import com.obnonor.runonearth.RunOnEarth;
import com.obnonor.runonearth.history.RunRecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Locale;

import javax.xml.xpath.XPathExpressionException;

/**
 * 路線(Route)的資料與服務。里程為公里(Kilometers)，而其他測量則為公尺(Meters)。
 *
 */
public class RouteTracker implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener
{
	private static final String LOG_TAG = RouteTracker.class.getSimpleName();

	/**
	 * May be null; every callback site checks it before calling.
	 */
	private RouteListener listener;
	/**
	 * Sum of segmentLengths in kilometres, written by RouteBuildTask through setTotalLength.
	 */
	private double totalLength; // 預估總里程
	private RunRecord currentWorkout;
	/**
	 * Latest sample from the machine; its incline is compared with lastLevel to detect a manual
	 * level change.
	 */
	private WorkoutSample statistic = new WorkoutSample(); // 目前訓練狀況
	private Location lastLocation;

	/**
	 * Null until a route has been built; assigned on the RouteBuildTask worker thread.
	 */
	private LinkedList<Double> elevations;
	/**
	 * Index into elevations where the current 15-sample stretch starts; startWorkout sets it to 0.
	 */
	private int milestoneIndex;
    /**
     * Counts only updates that land on a segment; when it reaches 10 it goes back to 0 and a
     * street photo is requested.
     */
    private int updateCounter = 0;

    /**
     * Holds the level last sent to the machine, so the next call can tell whether the user changed
     * it in between.
     */
    private byte lastLevel; // 上次設定的檔位
    private boolean levelApplied = false; // 已開始自動調整難度
    /**
     * Accumulated manual change, added to treadmill and bike levels; RouteBuildTask sets it back
     * to 0 for a new route.
     */
    private int levelOffset = 0; // 檔位調整值


    /**
     * Replaced by the reverse-geocoding thread started in resetRoute; keeps its old value if that
     * lookup fails.
     */
    private String placeName = "Unknown"; // 地名

	private final Context context;
	private final GoogleApiClient apiClient;

	/**
	 * Index 0 is the start, 1 the end, and later entries are intermediate points; addWaypoint
	 * stops adding at 10.
	 */
	private final LinkedList<LatLng> waypoints = new LinkedList<LatLng>(); // 指定座標
	/**
	 * waypoints + 路網所控制的座標 
	 */
	private LinkedList<LatLng> routePoints = new LinkedList<LatLng>();
	/**
	 * 路網中的點之間的距離(公里) 
	 */
	private final LinkedList<Double> segmentLengths = new LinkedList<Double>();

	public RouteTracker(Context context)
	{
		this.context = context;
		apiClient = new GoogleApiClient.Builder(context).addApi(LocationServices.API)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

		// Starts from the last known location, or from the fixed default when there is none.
		// startLocating then connects only if a location permission is granted.
		resetToStartLocation();
		startLocating();
	}

	/**
	 * 將兩點之間的角度依照方向歸類成從北開始計算順時針的角度
	 *
	 * Heading is in degrees clockwise from north. It is interpolated linearly on the share of the
	 * north and east offsets, not by arctangent. East gives 90, south 180, west 270 and due north
	 * 360. Equal north and east offsets give 45. Degree offsets are used unscaled.
	 *
	 * @return 回傳歸類後的角度
	 */
	private int computeHeading(LatLng p1,LatLng p2)
	{
		double lat1 = p1.latitude;
		double lng1 = p1.longitude;
		double lat2 = p2.latitude;
		double lng2 = p2.longitude;

		final double dX = lat2 - lat1; // 北/南
		final double dY = lng2 - lng1; // 東/西

		double quadrant;
		double along;
		double x1 = dX;
		double y1 = dY;

		// Example: dX = -1, dY = 1 takes the south-east branch with x1 = 1 and along = 1, so (1 /
		// 2 + 1) * 90 = 135.
		if (dY > 0)
		{ // 東
			if (dX < 0)
			{
				x1 = -dX;
				along = x1; // 東南
				quadrant = 1.0;
			}
			else
			{
				along = dY; // 東北
				quadrant = 0.0;
			}
		}
		else
		{ // 西
			if (dX < 0)
			{
				x1 = -dX;
				y1 = -dY; // 西南
				along = y1;
				quadrant = 2.0;
			}
			else
			{
				y1 = -dY; // 西北
				along = dX;
				quadrant = 3.0;
			}
		}

		// Identical points give 0 / 0, which is NaN, and casting NaN to int yields 0.
		return (int) ((along / (y1 + x1) + quadrant) * 90.0);
	}

	private void loadStreetView(double lat,double lng,int heading)
	{
		// The default locale may print a decimal comma, so the replaceAll calls below turn it back
		// into a dot for the query.
		String latString = String.format(Locale.getDefault(), "%.7f", lat);
		String lngString = String.format(Locale.getDefault(), "%.7f", lng);

		// The system property runonearth.maps can replace the default host.
		String url = System.getProperty("runonearth.maps", "http://maps.googleapis.com") + "/maps/api/streetview" +
					 "?size=640x260" + 
					 "&location=" + latString.replaceAll(",", ".") + "," + lngString.replaceAll(",", ".") +
					 "&heading=" + heading + 
					 "&sensor=false" + 
					 "&key=YOUR_API_KEY";
		// The download runs off the UI thread, and the photo reaches the listener through
		// onImageLoaded in onPostExecute.
		new StreetViewTask().execute(url);
	}
	
	/**
	 * rideSoFar must be in kilometres, the same unit as segmentLengths and the workout's route
	 * distance.
	 */
	private void updatePosition(double rideSoFar)
	{
		if ( currentWorkout != null )
		{
			// Fires on every call whose distance is at or past the route distance, not only on the
			// first such call.
			if (rideSoFar >= currentWorkout.getRouteDistance() )
			{
				if (listener != null)
				{
					listener.onRouteCompleted();
				}
			}
			else
			{
				// 這段程式碼是在計算哪個區塊線段是我們目前所在的位置
				double sum = 0;
				// Segments are half-open ranges [sum, nextSum), so at most one segment matches.
				// Example: lengths 0.5 and 0.3 with rideSoFar 0.6 match i = 1, and fraction = 0.1
				// / 0.3, a third of the way from p1 to p2. A distance past the last segment
				// matches nothing, and no position is sent.
				for (int i = 0; i < segmentLengths.size(); i++)
				{
					double nextSum = sum + segmentLengths.get(i);
					if (sum <= rideSoFar && rideSoFar < nextSum)
					{
						LatLng p1 = routePoints.get(i); // 開始點
						LatLng p2 = routePoints.get(i + 1); // 結束點

						int heading = computeHeading(p1, p2);
						final double fraction = (rideSoFar - sum) / segmentLengths.get(i);
						LatLng position = new LatLng(p1.latitude + (p2.latitude - p1.latitude) * fraction, p1.longitude + (p2.longitude - p1.longitude) * fraction);

						updateCounter++;
						if (updateCounter == 10)
						{
							if (listener != null)
							{
								listener.onPositionChanged(position, true);
							}
							// Requests the photo for the same interpolated point that was just
							// sent, facing along the segment.
							loadStreetView(p1.latitude + (p2.latitude - p1.latitude) * fraction, p1.longitude + (p2.longitude - p1.longitude) * fraction, heading);

							updateCounter = 0;
						}
						else
						{
							if (listener != null)
							{
								listener.onPositionChanged(position, false);
							}
						}
					}
					sum = nextSum;
				}
			}

			// Kilometres between two elevation samples. Example: a 3 km route with 31 samples
			// gives 0.1, so the first milestone fires at 1.5 km.
			final double distancePerPoint = totalLength / (elevations.size() - 1);
			// Fires once the ride reaches the end of the current 15-sample stretch. Each firing
			// advances 15 samples, at most once per call.
			if (rideSoFar >= (milestoneIndex + 15) * distancePerPoint)
			{
				milestoneIndex += 15;

				// 當 milestoneIndex >= elevations.size()-1 的時候
				// 依照rideSofar去判斷是否已經完成路線
				if (milestoneIndex < elevations.size() - 1)
				{
					// Only runs while samples remain beyond the new milestone.
					updateDeviceLevel();
				}
			}
		}
	}

	private void setTotalLength(double totalLength)
	{
		this.totalLength = totalLength;
		// A new route resets the target to its full length and the target speed to 1.0, replacing
		// earlier setTargetSpeed or setTargetDistance values.
		targetDistance = totalLength;
		targetSpeed = 1.0;
	}

	private boolean hasLocationPermission()
	{
		// Either a fine or a coarse location grant is enough.
		boolean hasPermission = false;
		hasPermission |= (ActivityCompat.checkSelfPermission(context,
													 Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
		hasPermission |= (ActivityCompat.checkSelfPermission(context,
				 									 Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
		return hasPermission;
	}

    /**
     * 取得所在位置並開始定時檢測。
     */
    private void requestLocation()
    {
        loadLastLocation();
        requestLocationUpdates();
    }

    private void loadLastLocation()
    {
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        Log.d(LOG_TAG, "last location: " + lastLocation);
        if (lastLocation != null)
        {
            // resetToStartLocation prefers the first route point, so the fix only becomes the
            // start when routePoints is empty.
            resetToStartLocation();
        }
    }

    /**
     * 更新所在位置
     */
    private void requestLocationUpdates()
    {
        LocationRequest request = LocationRequest.create();
        // Asks the fused provider for its most precise fixes.
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        Log.i(LOG_TAG, "request location updates");

        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request,
                new LocationListener()
                {
                    @Override
                    public void onLocationChanged(Location location)
                    {
                        Log.i(LOG_TAG,"onLocationChanged");

                        if(location != null){
                            // A fix replaces the start only while there are fewer than two
                            // waypoints, so a planned route is kept.
                            if(!hasRoute()){
                                lastLocation = location;
                                resetToStartLocation();

                            }
                            // One fix is enough either way, so locating stops here.
                            apiClient.disconnect();
                            Log.i(LOG_TAG, "Google Location Services disconnected");
                        }
                    }
                }
        );
    }

	private boolean hasRoute()
	{
		// Needs both a start and an end point.
		return waypoints.size() > 1;
	}
	
	private void requestDirections()
	{
		if (waypoints.size() >= 2)
		{
			// 組出途經點的查詢參數（目前未使用）
			String wpStr = "";
			if (waypoints.size() > 2)
			{
				wpStr = "&waypoints=";
				for (int i = 2; i < waypoints.size(); i++)
				{
					LatLng p = waypoints.get(i);

					String latString = String.format("%.7f", p.latitude);
					String lngString = String.format("%.7f", p.longitude);
					wpStr += latString.replaceAll(",", ".") + "," + lngString.replaceAll(",", ".");
					if (i < waypoints.size() - 1)
					{
						wpStr += "%7C";
					}
				}
			}

			// The task reads waypoints itself on its worker thread.
			new RouteBuildTask().execute();
		}
	}

	private void updateDeviceLevel()
	{
		// elevations holds heights sampled along the route. The level follows the rise over
		// the next 15 samples, clamped to the last sample near the end.
		final double d1 = elevations.get(milestoneIndex);
		double d2;
		int span = 15;

		if ((milestoneIndex + 15) < elevations.size())
		{
			d2 = elevations.get(milestoneIndex + 15);
		}
		else
		{
			// Near the end the stretch shrinks. Example: with 40 samples and milestoneIndex 30,
			// span is 9 and d2 is the sample at index 39.
			span = elevations.size() - 1 - milestoneIndex;
			d2 = elevations.get(elevations.size() - 1);
		}

		// 計算斜率
		final double slope = ((d2 - d1) / (span * totalLength * 1000 / (elevations.size() - 1)));

		// A difference means the user changed the level on the machine. Example: 5 was sent and
		// the incline now reads 7, so the offset grows by 2 and stays for later levels.
		if (levelApplied && lastLevel != statistic.incline)
		{
			levelOffset += statistic.incline - lastLevel;
		}


        MachineType machine = RunOnEarth.getInstance().getMachine();
        // A machine that is none of the three types receives level 0.
        byte level = 0;
        if( machine.isResistanceMachine() ){
            // Resistance levels get neither the manual offset nor the 1 to 24 clamp.
            level = LevelConverter.toResistanceLevel(slope);
        }
        else if( machine.isTreadmill() ){
            level = (byte) (LevelConverter.toSpeedLevel(slope) + levelOffset);
            if (level < 1) level = 1;
            if (level > 24) level = 24;
        }
        else if( machine.isBike() ){
            level = (byte) (LevelConverter.toSpeedLevelAlt(slope) + levelOffset);
            if (level < 1) level = 1;
            if (level > 24) level = 24;
        }
        // Remembered so the next call can detect a manual change against it.
        lastLevel = level;
        machine.setLevel(level);
		levelApplied = true;
	}

	/**
	 * 連線定位服務，已連線時則取得所在位置並開始定時檢測。
	 */
	public void startLocating()
	{
		Log.i(LOG_TAG, "locate");


		// Without a permission nothing happens. While the client is still connecting, onConnected
		// later calls requestLocation.
		if (hasLocationPermission())
		{
			if (!apiClient.isConnected())
			{
				apiClient.connect();
				Log.i(LOG_TAG, "connecting Google Location Services");
			}
			else
			{
				requestLocation();
			}
		}
	}

	/**
	 * 設置目標速度
	 */
	public void setTargetSpeed(double targetSpeed){
		this.targetSpeed = targetSpeed;
	}
	
	@Override
	public void onConnectionSuspended(int i) {
		// Only logged; no reconnect is attempted.
		Log.i(LOG_TAG,"onConnectionSuspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.i(LOG_TAG,"onConnectionFailed");
	}

	// 繪製路線圖
	public void drawOnMap(GoogleMap mapObj)
	{
		// Needs at least one waypoint, since waypoints.get(0) is read. The camera centres midway
		// between start and end.
		mapObj.clear();

		LatLng first = waypoints.get(0);
		LatLng second = waypoints.size() > 1 ? waypoints.get(1) : first;
		double meanLat = (first.latitude + second.latitude) / 2;
		double meanLng = (first.longitude + second.longitude) / 2;
		mapObj.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(meanLat, meanLng))); // 開始定位的地圖中心
		mapObj.animateCamera(CameraUpdateFactory.zoomTo(14.0F));

		if (waypoints.size() == 1)
		{
			mapObj.animateCamera(CameraUpdateFactory.zoomTo(15.0F)); // 放大地圖Zoom
		}

		for (int i = 0; i < waypoints.size(); i++)
		{
			LatLng p = waypoints.get(i);

			if (i == 0)
			{
				// The start marker can be dragged only while it is the only waypoint.
				if (waypoints.size() == 1)
				{
					mapObj.addMarker(new MarkerOptions().position(p)
												.title("Start")
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_start))
												.draggable(true));
				}
				else
				{
					mapObj.addMarker(new MarkerOptions().position(p)
												.title("Start")
												.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_start))
												.draggable(false));
				}
			}
			else if (i == 1)
			{
				mapObj.addMarker(new MarkerOptions().position(p)
											.title("End")
											.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_end)));
			}
			else
			{
				mapObj.addMarker(new MarkerOptions().position(p)
											.title("WayPoint" + i)
											.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_way)));
			}
		}

		// The polyline is drawn only once a route with at least one segment exists.
		if (routePoints.size() > 1)
		{
			PolylineOptions rectOptions = new PolylineOptions(); // 繪製規劃路線
			rectOptions.width(10.0F).color(0xFF659D32);

			int lastIndex = routePoints.size() - 1;
			for (int i = 0; i < lastIndex; i++)
			{
				rectOptions.add(routePoints.get(i), routePoints.get(i + 1));
			}
			mapObj.addPolyline(rectOptions);
		}
	}

	/**
	 * 將waypoint清空、routePoint清空，並且移動waypoint的起始點到指定位置。
	 */
	public void resetRoute(final LatLng startPoint)
	{
		Log.i(LOG_TAG, "reset");

		// elevations, totalLength and the workout are left as they are. Only the route
		// geometry and waypoints are replaced.
		routePoints.clear();
		segmentLengths.clear();

		waypoints.clear();
		waypoints.add(startPoint);

        // Listeners see the cleared route before the place-name lookup finishes.
        if (listener != null)
        {
            listener.onRouteUpdated();
        }

		// The lookup runs on its own thread. A workout started before it finishes records the
		// earlier placeName.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					placeName = MapsApi.reverseGeocodeCounty(startPoint);
				}
				catch (XPathExpressionException e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	public RunRecord getWorkout()
	{
		return currentWorkout;
	}
	
	public void setStatistic(WorkoutSample statistic)
	{
		Log.d(LOG_TAG, "setStatistic statistic: " + statistic);

		// The sample's distance goes into updatePosition, so it must be in kilometres.
		this.statistic = statistic;

		if (currentWorkout != null)
		{
			currentWorkout.setTimeUsed(statistic.time);
			currentWorkout.setFinishedDistance(statistic.distance);
			currentWorkout.updateMaxSpeed(statistic.speed);
			currentWorkout.setBurnedCalories(statistic.calories);

			// Until time has started counting, a sample updates the record but does not move the
			// position or the level.
			if(currentWorkout.getTimeUsed() > 0)
			{
				updatePosition(currentWorkout.getFinishedDistance() );
			}
		}
	}

	public void setListener(RouteListener observer)
	{
		this.listener = observer;
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.i(LOG_TAG, "Google Location Services connected");

		// With a route already planned, the connection is left idle and no location is requested.
		if(!hasRoute()){
			requestLocation();
		}
	}

	/**
	 * 以路網起點或所在位置重設路線。
	 */
	public void resetToStartLocation()
	{
		LatLng startPoint;
		// The route's first point wins over the device location. Because resetRoute then clears
		// routePoints, a second call falls back to lastLocation.
		if (routePoints != null && routePoints.size() > 0)
		{
			startPoint = routePoints.get(0);
		}
		else
		{
			// With no fix yet, a fixed default is stored so that lastLocation is never null
			// afterwards.
			if (lastLocation == null)
			{
				// 預設位置
				lastLocation = new Location("");
				lastLocation.setLatitude(25.0339079);
				lastLocation.setLongitude(121.5623212);
			}
			startPoint = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
		}
		resetRoute(startPoint);
	}
	
	
	private class StreetViewTask extends AsyncTask<String, Integer, Bitmap>
	{
		/**
		 * Runs on the worker thread. A stream that cannot be decoded yields null, which
		 * deliverImage then ignores.
		 */
		protected Bitmap downloadImage(String... urls)
		{
			Bitmap bitmap = null;

			InputStream inputStream = HttpClient.getStream(urls[0]);
			bitmap = BitmapFactory.decodeStream(inputStream);

			// Only the close depends on this check; the stream is passed to decodeStream first
			// either way.
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					Log.e(LOG_TAG, "Fail to close input stream.");
				}
			}
			return bitmap;
		}

		protected void reportProgress(Integer... progress)
		{
			// 不處理下載進度
		}

		protected void deliverImage(Bitmap result)
		{
			if (result != null)
			{
				if (listener != null)
				{
					listener.onImageLoaded(result);
				}
			}
		}

		@Override
		protected Bitmap doInBackground(String... params)
		{
			return downloadImage(params);
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			reportProgress(progress);
		}

		@Override
		protected void onPostExecute(Bitmap result)
		{
			deliverImage(result);
		}
	}
	
	
	private class RouteBuildTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Runs on the worker thread and replaces routePoints, elevations, segmentLengths and
		 * totalLength. The listener is notified later on the UI thread.
		 */
		protected Void buildRoute(Void... params)
		{
			String polyline = MapsApi.getRoutePolyline(waypoints);
			// If no polyline comes back, the previous route data stays as it was.
			if (polyline != null)
			{
				routePoints = MapsApi.decodePolyline(polyline);

				// Requests as many elevation samples as there are route points.
				elevations = MapsApi.fetchElevations(polyline,routePoints.size());
				
				// Manual level changes made on the previous route do not carry over.
				levelOffset = 0;

				// 將路網每個點之間的距離放入segmentLengths集合
				double total = 0;
				segmentLengths.clear();

				if (routePoints.size() > 1)
				{
					for (int i = 0; i < routePoints.size() - 1; i++)
					{
						LatLng p1 = routePoints.get(i);
						LatLng p2 = routePoints.get(i + 1);

						float[] result = new float[3];

						// Writes the distance in metres into result[0].
						Location.distanceBetween(p1.latitude, p1.longitude, p2.latitude, p2.longitude, result);
						double distance = result[0] / 1000.0; // 原為公尺

						segmentLengths.add(distance);
						total += distance;
					}
				}
				// Also resets the target distance to the route length and the target speed to 1.0.
				setTotalLength(total);
			}
			return null;
		}

		protected void reportProgress(Void... progress)
		{
			// 不處理進度
		}

		protected void notifyRouteReady(Void result)
		{
			if (listener != null)
			{
				listener.onRouteUpdated();
			}
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			return buildRoute(params);
		}

		@Override
		protected void onProgressUpdate(Void... progress)
		{
			reportProgress(progress);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			notifyRouteReady(result);
		}
	}

    public double getTotalLength()
    {
        return totalLength;
    }

	/**
	 * Targets set by the UI or by setTotalLength and read by the getters below.
	 */
	private double targetSpeed;
	private double targetDistance;

	public double getTargetSpeed(){
		return targetSpeed;
	}

	public double getTargetDistance(){
		return targetDistance;
	}

	public double getTargetCalories(int weight){
		// The calorie estimate is based on the target distance and the given weight, not on the
		// recorded workout.
		return WorkoutCalculator.calcCalories(targetDistance,weight);
	}

	public double getTargetTime(){
		return WorkoutCalculator.calcSeconds(targetDistance,targetSpeed);
	}

	public void setTargetDistance(final double distance){
		this.targetDistance = distance;
	}


    /**
     * Add destination to waypoint and update route.
     */
    public void addWaypoint(LatLng latlng)
    {
        // An eleventh point and any later ones are ignored. Each accepted point notifies the
        // listener with the old route, then requests new directions.
        if (waypoints.size() < 10) {
            waypoints.add(latlng);
            if (listener != null) {
                listener.onRouteUpdated();
            }
            requestDirections();
        }
    }

	/**
	 * @return Current waypoints.
     */
	public LinkedList<LatLng> getWaypoints()
	{
		// Returns the internal list itself, so changes a caller makes also change the route.
		return waypoints;
	}

	/**
	 * @return Route points.
     */
	public LinkedList<LatLng> getRoutePoints()
	{
		// Replaced as a whole by each route build, so a reference held by a caller can go stale.
		return routePoints;
	}

	public LinkedList<Double> getElevations()
	{
		return elevations;
	}

	public WorkoutSample getStatistic()
	{
		return statistic;
	}

	public String getPlaceName()
	{
		return placeName;
	}

	public Location getLastLocation()
	{
		// With no fix yet, the fixed default is returned and locating is tried again, which may
		// later replace it.
		if (lastLocation == null)
		{
			lastLocation = new Location("");
			lastLocation.setLatitude(25.0339079);
			lastLocation.setLongitude(121.5623212);

			startLocating();
		}
		return lastLocation;
	}

	public void startWorkout()
	{
		Log.d(LOG_TAG, "startWorkout() begin");

		MachineType machineType = RunOnEarth.getInstance().getMachine();
        int deviceType;
        // 如果是跑步機
        if (machineType.isTreadmill())
		{
			// deviceType is 0 for a treadmill, 1 for a bike, and 2 for any other machine.
			deviceType = 0;
		}
        // 如果是飛輪車
		else if (machineType.isBike())
		{
			deviceType = 1;
		}
        // 阻力式的機器
		else
		{
			deviceType = 2;
		}
		// Requires a built route, since updateDeviceLevel reads elevations.
		currentWorkout = new RunRecord(placeName, waypoints, targetDistance, deviceType);
		Log.d(LOG_TAG, "currentWorkout = new RunRecord: " + placeName + ", deviceType: " + deviceType);
		Log.d(LOG_TAG, "currentWorkout = " + currentWorkout);

		// Distance 0 places the runner at the first route point. milestoneIndex is then set to 0,
		// so the first level comes from the first 15 samples.
		updatePosition(0);
		milestoneIndex = 0;
		updateDeviceLevel();
	}

	public void finishWorkout()
	{
		// Does nothing if no workout was started. Otherwise it stamps the end time and hands the
		// record to the profile.
		if (currentWorkout != null)
		{
			currentWorkout.setEndTimeNow();
			RunOnEarth.getInstance().getProfile().setWorkout(currentWorkout);
		}
	}
}
