/*
 * Shows the credits screen with a header and a page-view event. It fills a text view with the
 * version name taken for NectarActivity and the date_mod string resource.
 */
package com.talrevo.android.nectar;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.Tracker;

public class CreditsActivity extends Activity {

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.credits);
		NectarApplication app = (NectarApplication) getApplicationContext();

		NectarApplication.manageApplicationHeader(this, "Credits", "");
        Tracker tr = Tracker.getInstance(this);
        tr.trackPage("/credits");
        		
		String dateMod = getString(R.string.date_mod);

		String versionName = NectarApplication.getVersionName(this, NectarActivity.class);
		((TextView) findViewById(R.id.versionName)).setText(versionName + ", "
				+ dateMod);
		
    }
	
    /**
     * Called by the header's menu button to open the shared application menu.
     */
    public void showMenu(View view) {
		NectarApplication.showMenu(this);
	}  
}
