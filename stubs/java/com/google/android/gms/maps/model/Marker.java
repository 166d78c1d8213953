// Stand-in for Google Play services maps in this project: a marker placed on the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final String title;
    private final boolean draggable;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.draggable = options.isDraggable();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Does not redraw the map, unlike the real Marker, which moves on screen at once.
     */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
