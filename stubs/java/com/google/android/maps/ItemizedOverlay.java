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
		int[] b = bounds();
		return new GeoPoint((b[0] + b[1]) / 2, (b[2] + b[3]) / 2);
	}

	public int getLatSpanE6() {
		return mItems.isEmpty() ? 0 : bounds()[1] - bounds()[0];
	}

	public int getLonSpanE6() {
		return mItems.isEmpty() ? 0 : bounds()[3] - bounds()[2];
	}

	/** Hands a tap on the map on to the item nearest to the point. */
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		// Picks the nearest item however far the tap is, unlike Google Maps, which hits an item
		// only on its marker.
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

	/** Smallest and largest latitude, then smallest and largest longitude of the items. */
	private int[] bounds() {
		int[] b = { Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE };
		for (Item item : mItems) {
			GeoPoint p = item.getPoint();
			b[0] = Math.min(b[0], p.getLatitudeE6());
			b[1] = Math.max(b[1], p.getLatitudeE6());
			b[2] = Math.min(b[2], p.getLongitudeE6());
			b[3] = Math.max(b[3], p.getLongitudeE6());
		}
		return b;
	}
}
