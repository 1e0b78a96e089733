/*
 * Stand-in for the map library's OnMapReadyCallback (Google Maps is not served as a jar here).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

	void onMapReady(GoogleMap googleMap);
}
