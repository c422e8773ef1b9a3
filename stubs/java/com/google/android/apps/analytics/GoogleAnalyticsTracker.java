/*
 * Stand-in for Google Analytics (com.google.android.apps.analytics), an analytics service that can't be reached here:
 * page views and events are logged and kept in memory; nothing is sent.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static GoogleAnalyticsTracker sInstance;

	private final List<String> mHits = new ArrayList<String>();
	private String mAccountId;

	public static GoogleAnalyticsTracker getInstance() {
		if (sInstance == null) {
			sInstance = new GoogleAnalyticsTracker();
		}
		return sInstance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		// The dispatch period is ignored, unlike the library, which sends stored hits at that
		// interval.
		mAccountId = accountId;
	}

	public void trackPageView(String page) {
		record("page " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		record("event " + category + "|" + action + "|" + label + "|" + value);
	}

	/** What has been tracked so far, oldest first. */
	public List<String> getHits() {
		return mHits;
	}

	private void record(String hit) {
		mHits.add(hit);
		Log.i("GoogleAnalyticsTracker", mAccountId + " " + hit);
	}
}
