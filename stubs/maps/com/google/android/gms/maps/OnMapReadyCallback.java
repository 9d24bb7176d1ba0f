/*
 * Stand-in for Google Maps (play-services-maps cannot draw without the Play services app),
 * compiled into the app for local runs and tests.
 */
package com.google.android.gms.maps;

/**
 * Called once the map of a {@link SupportMapFragment} is ready.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
