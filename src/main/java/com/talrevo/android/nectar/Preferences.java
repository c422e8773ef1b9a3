/*
 * Settings screen built from R.xml.preferences and stored in the "NectarPrefs" file, the same file
 * OfferteSubActivity and PremiActivity read "offerteDistance" from.
 */
package com.talrevo.android.nectar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity {
	
	SharedPreferences preferences;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the start reads these settings from NectarPrefs
		getPreferenceManager().setSharedPreferencesName("NectarPrefs");
		addPreferencesFromResource(R.xml.preferences);

	}
}
