/* Stand-in for Google Maps v1 (com.google.android.maps), a map renderer that can't run here: a view that holds the overlays and the controller; it draws no map. */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** No map and so no zoom controls are drawn. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public int getZoomLevel() {
		return mController.getZoom();
	}

	public GeoPoint getMapCenter() {
		return mController.getCenter();
	}
}
