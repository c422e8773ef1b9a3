/*
 * Stand-in for Google Maps v1 (com.google.android.maps), a map renderer that can't run here: keeps the map's center
 * and zoom level. At zoom level z the map shows 360/2^(z-1) degrees of longitude and 180/2^(z-1) of latitude.
 */
package com.google.android.maps;

public class MapController {
	static final int MAX_ZOOM = 21;

	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = 1;

	public void setCenter(GeoPoint point) {
		mCenter = point;
	}

	public GeoPoint getCenter() {
		return mCenter;
	}

	public int setZoom(int zoomLevel) {
		mZoom = Math.max(1, Math.min(MAX_ZOOM, zoomLevel));
		return mZoom;
	}

	/** Zooms in as far as the given spans (in microdegrees) still fit on the map. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int zoom = 1;
		while (zoom < MAX_ZOOM && (180000000L >> zoom) >= latSpanE6 && (360000000L >> zoom) >= lonSpanE6) {
			zoom++;
		}
		mZoom = zoom;
	}

	int getZoom() {
		return mZoom;
	}
}
