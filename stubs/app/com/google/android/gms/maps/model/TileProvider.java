/*
 * Stand-in for the map library's TileProvider (Google Maps is not served as a jar here): what
 * supplies an overlay's tiles.
 */
package com.google.android.gms.maps.model;

public interface TileProvider {
}
