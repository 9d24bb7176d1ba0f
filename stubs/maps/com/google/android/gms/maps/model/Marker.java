/*
 * Stand-in for Google Maps (play-services-maps cannot draw without the Play services app),
 * compiled into the app for local runs and tests.
 */
package com.google.android.gms.maps.model;

/**
 * A marker placed by GoogleMap.addMarker.
 */
public final class Marker {
    private final LatLng position;
    private final String title;

    public Marker(LatLng position, String title) {
        this.position = position;
        this.title = title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
