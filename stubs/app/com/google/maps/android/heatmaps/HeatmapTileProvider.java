/*
 * Stand-in for the map utility library's HeatmapTileProvider (not served as a jar here): it keeps
 * the points it is given and draws no tiles.
 */
package com.google.maps.android.heatmaps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HeatmapTileProvider implements TileProvider {

	public final List<LatLng> data = new ArrayList<LatLng>();

	private HeatmapTileProvider(Collection<LatLng> points) {
		setData(points);
	}

	public void setData(Collection<LatLng> points) {
		data.clear();
		data.addAll(points);
	}

	public static class Builder {
		private Collection<LatLng> points;

		public Builder data(Collection<LatLng> points) {
			this.points = points;
			return this;
		}

		public HeatmapTileProvider build() {
			return new HeatmapTileProvider(points);
		}
	}
}
