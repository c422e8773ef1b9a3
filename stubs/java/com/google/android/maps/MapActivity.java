/* Stand-in for Google Maps v1 (com.google.android.maps), a map renderer that can't run here: the activity that hosts a MapView. */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
