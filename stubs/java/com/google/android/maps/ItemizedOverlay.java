/*
 * Stand-in for Google Maps v1 (com.google.android.maps), a map renderer that can't run here: a layer of markers.
 * It draws nothing; the items, their center and spans are computed for real, and a tap goes to the nearest item.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();
	private int mLastFocusedIndex = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	protected static Drawable boundCenterBottom(Drawable marker) {
		marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight(),
				marker.getIntrinsicWidth() / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return mItems.get(position);
	}

	protected void setLastFocusedIndex(int index) {
		mLastFocusedIndex = index;
	}

	protected boolean onTap(int index) {
		return false;
	}

	/** The middle of the bounding box of the items, or null without items. */
	public GeoPoint getCenter() {
		if (mItems.isEmpty()) {
			return null;
		}
		return new GeoPoint((minLat() + maxLat()) / 2, (minLon() + maxLon()) / 2);
	}

	public int getLatSpanE6() {
		return mItems.isEmpty() ? 0 : maxLat() - minLat();
	}

	public int getLonSpanE6() {
		return mItems.isEmpty() ? 0 : maxLon() - minLon();
	}

	/** Hands a tap on the map on to the item nearest to the point. */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		int nearest = -1;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < mItems.size(); i++) {
			double dLat = mItems.get(i).getPoint().getLatitudeE6() - point.getLatitudeE6();
			double dLon = mItems.get(i).getPoint().getLongitudeE6() - point.getLongitudeE6();
			double d = dLat * dLat + dLon * dLon;
			if (d < best) {
				best = d;
				nearest = i;
			}
		}
		if (nearest < 0) {
			return false;
		}
		mLastFocusedIndex = nearest;
		return onTap(nearest);
	}

	private int minLat() {
		int v = Integer.MAX_VALUE;
		for (Item item : mItems) v = Math.min(v, item.getPoint().getLatitudeE6());
		return v;
	}

	private int maxLat() {
		int v = Integer.MIN_VALUE;
		for (Item item : mItems) v = Math.max(v, item.getPoint().getLatitudeE6());
		return v;
	}

	private int minLon() {
		int v = Integer.MAX_VALUE;
		for (Item item : mItems) v = Math.min(v, item.getPoint().getLongitudeE6());
		return v;
	}

	private int maxLon() {
		int v = Integer.MIN_VALUE;
		for (Item item : mItems) v = Math.max(v, item.getPoint().getLongitudeE6());
		return v;
	}
}
