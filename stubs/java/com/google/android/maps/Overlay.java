/* Stand-in for Google Maps v1 (com.google.android.maps), a map renderer that can't run here: a layer of the map; it draws nothing. */
package com.google.android.maps;

public abstract class Overlay {
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
