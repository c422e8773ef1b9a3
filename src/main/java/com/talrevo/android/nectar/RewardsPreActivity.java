/*
 * Entry screen for rewards: tracks the "/premi" page and offers two buttons, each of which logs a
 * tracker event and opens either the category chooser or the points-range chooser.
 */
package com.talrevo.android.nectar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.Tracker;

public class RewardsPreActivity extends Activity {
	
	private Tracker tracker;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        // The tracker is obtained and the page tracked before super.onCreate; onDestroy stops the
        // same tracker.
        tracker =Tracker.getInstance(this);
        tracker.trackPage("/premi");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rewards_pre);
		
        NectarApplication.manageApplicationHeader( this, "Premi", "R" );
	}
	
	public void launchCategorie(View view) {
		tracker.trackevent("premi", "bottone_categorie","",0);
		Intent intent = new Intent(this, RewardsPreCategorieActivity.class);
		startActivity(intent);
	}
	
	public void launchPunti(View view) {
		tracker.trackevent("premi", "bottone_punti", "",0);
		Intent intent = new Intent(this, RewardsPrePuntiActivity.class);
		startActivity(intent);
	}
	
	
	public void showMenu( View view ) 
	{
		NectarApplication.showMenu(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		tracker.stop();
	}

}
