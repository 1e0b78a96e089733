/*
 * Stand-in for the map library's TileOverlay (Google Maps is not served as a jar here): an overlay
 * on the map stand-in, which draws nothing.
 */
package com.google.android.gms.maps.model;

public final class TileOverlay {

	public final TileProvider tileProvider;

	public TileOverlay(TileProvider tileProvider) {
		this.tileProvider = tileProvider;
	}

	public void clearTileCache() {
	}
}
