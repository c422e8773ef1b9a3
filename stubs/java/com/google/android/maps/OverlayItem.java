/* Stand-in for Google Maps v1 (com.google.android.maps), a map renderer that can't run here: a marker of an overlay. */
package com.google.android.maps;

public class OverlayItem {
	private final GeoPoint mPoint;
	private final String mTitle;
	private final String mSnippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		mPoint = point;
		mTitle = title;
		mSnippet = snippet;
	}

	public GeoPoint getPoint() {
		return mPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mSnippet;
	}
}
