// Stand-in for Google Play services maps in this project: a view that shows one GoogleMap,
// drawn plainly (background per map type, lines, marker icons) around the camera target with a
// Web-Mercator scale from the zoom.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapView extends FrameLayout {
    private final GoogleMap map;
    private final Map<Integer, Bitmap> icons = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.map = new GoogleMap();
        init();
    }

    /**
     * Lets a fragment show an existing map; the public MapView has no such constructor.
     */
    MapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        init();
    }

    private void init() {
        setWillNotDraw(false);
        map.addView(this);
    }

    public void onCreate(Bundle savedInstanceState) {
        map.addView(this);
    }

    public void onResume() {
        map.addView(this);
        invalidate();
    }

    /**
     * Does nothing here, while the real MapView pauses its map.
     */
    public void onPause() {
    }

    public void onDestroy() {
        map.removeView(this);
        icons.clear();
    }

    public void onLowMemory() {
        icons.clear();
    }

    /**
     * Returns the map at once; the real getMap can give null until the map is ready.
     */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE ? 0xFF1F3D1F : 0xFFE3EBDC);
        double[] center = project(map.getCameraTarget());
        float dx = (float) (getWidth() / 2.0 - center[0]);
        float dy = (float) (getHeight() / 2.0 - center[1]);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (Polyline line : map.getPolylines()) {
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            List<LatLng> points = line.getPoints();
            for (int i = 0; i + 1 < points.size(); i++) {
                double[] from = project(points.get(i));
                double[] to = project(points.get(i + 1));
                canvas.drawLine((float) from[0] + dx, (float) from[1] + dy,
                        (float) to[0] + dx, (float) to[1] + dy, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFD03030);
        for (Marker marker : map.getMarkers()) {
            double[] p = project(marker.getPosition());
            float x = (float) p[0] + dx;
            float y = (float) p[1] + dy;
            Bitmap icon = icon(marker);
            if (icon != null) {
                canvas.drawBitmap(icon, x - icon.getWidth() / 2.0F, y - icon.getHeight(), null);
            } else {
                canvas.drawCircle(x, y, 10.0F, paint);
            }
        }
    }

    /** World pixel position of a point: 256 px tiles, 2^zoom tiles across. */
    private double[] project(LatLng point) {
        double size = 256.0 * Math.pow(2.0, map.getZoom());
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
        double x = (point.longitude + 180.0) / 360.0 * size;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        return new double[] {x, y};
    }

    private Bitmap icon(Marker marker) {
        int id = marker.getIcon() == null ? 0 : marker.getIcon().getResourceId();
        if (id != 0 && !icons.containsKey(id)) {
            try {
                icons.put(id, BitmapFactory.decodeResource(getResources(), id));
            } catch (RuntimeException e) {
                icons.put(id, null); // unknown resource: drawn as a circle
            }
        }
        return icons.get(id);
    }
}
