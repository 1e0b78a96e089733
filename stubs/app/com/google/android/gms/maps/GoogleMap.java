/*
 * Stand-in for the map library's GoogleMap (Google Maps is not served as a jar here): it draws
 * nothing and keeps the camera and the tile overlays it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public CameraUpdate camera;
	public final List<TileOverlay> overlays = new ArrayList<TileOverlay>();

	public void moveCamera(CameraUpdate update) {
		camera = update;
	}

	public TileOverlay addTileOverlay(TileOverlayOptions options) {
		TileOverlay overlay = new TileOverlay(options.getTileProvider());
		overlays.add(overlay);
		return overlay;
	}
}
