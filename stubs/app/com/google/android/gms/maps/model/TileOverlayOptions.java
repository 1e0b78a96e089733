/*
 * Stand-in for the map library's TileOverlayOptions (Google Maps is not served as a jar here).
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

	private TileProvider tileProvider;

	public TileOverlayOptions tileProvider(TileProvider provider) {
		tileProvider = provider;
		return this;
	}

	public TileProvider getTileProvider() {
		return tileProvider;
	}
}
