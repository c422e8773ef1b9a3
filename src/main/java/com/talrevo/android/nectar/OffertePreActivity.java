/*
 * Shows how many offers exist of each kind (punti, bonus, sconti) and opens the matching offer
 * list. The three counts come from OfferteSQLiteHandler in onCreate, and any section whose count
 * is zero is hidden. Each launch method stores the chosen offer kind in two places: in the intent,
 * and in static fields on OfferteMainActivity, SponsorSQLiteHandler and OfferteSQLiteHandler. The
 * next screen's handlers can therefore read the filter from that shared static state. The Tracker
 * taken in onCreate is used by the launch methods and stopped in onDestroy.
 */
package com.talrevo.android.nectar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talrevo.android.nectar.handler.OfferteSQLiteHandler;
import com.talrevo.android.nectar.handler.SponsorSQLiteHandler;
import com.talrevo.android.nectar.handler.StatsSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.Tracker;

public class OffertePreActivity extends Activity {

	private View contenitore_punti;
	private View contenitore_bonus;
	private View contenitore_sconti;
	
	private TextView value_punti;
	private TextView value_bonus;
	private TextView value_sconti;
	
	private Tracker tr;
	private Context c;
	
	protected void onCreate(Bundle savedInstanceState) {
		
		// The page view and the "O4" click are recorded on every creation, before super.onCreate,
		// including when the activity is recreated.
		tr=Tracker.getInstance(this);
		tr.trackPage("/offerte");
		
		c=this;
		
		StatsSQLiteHandler stats = new StatsSQLiteHandler(this);
		stats.saveClick("O4", 0 , null, "", "");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offerte_pre);
		
		NectarApplication.manageApplicationHeader(this, "Offerte","O4");
			
		// Uses c, which was assigned to this just above, so the handler gets the activity as its
		// context.
		OfferteSQLiteHandler off = new OfferteSQLiteHandler(c);
		
		
		// Only the first element of the returned array is used as the count. For example, a count
		// of 0 hides contenitore_punti, so its button is never offered.
		int[] punti = off.getNumberOffers("punti",null);
		contenitore_punti = findViewById(R.id.contenitore_punti);
		value_punti = (TextView)findViewById(R.id.value_punti);
		value_punti.setText(""+punti[0]);
		if(punti[0]==0)contenitore_punti.setVisibility(View.GONE);
		int[] bonus = off.getNumberOffers("bonus",null);
		contenitore_bonus = findViewById(R.id.contenitore_bonus);
		value_bonus = (TextView)findViewById(R.id.value_bonus);
		value_bonus.setText(""+bonus[0]);
		if(bonus[0]==0)contenitore_bonus.setVisibility(View.GONE);
		int[] sconti = off.getNumberOffers("sconti",null);
		contenitore_sconti = findViewById(R.id.contenitore_sconti);
		value_sconti = (TextView)findViewById(R.id.value_sconti);
		value_sconti.setText(""+sconti[0]);
		if(sconti[0]==0)contenitore_sconti.setVisibility(View.GONE);
	}
	
	public void launchPunti(final View view) {
		StatsSQLiteHandler stats = new StatsSQLiteHandler(c);
		stats.saveClick("O1", 0, null, "", "");
		
		tr.trackevent("offerte", "bottone_punti", "", 0);
		
		Intent	intent = new Intent(this, OffertePuntiActivity.class);
		// An empty kind means no kind filter. Unlike the other launchers, this one opens
		// OffertePuntiActivity rather than OfferteMainActivity.
		String off_type = "";
		OfferteMainActivity.set_p_name(this.getString(R.string.punti));
		OfferteMainActivity.off_type = off_type;
		SponsorSQLiteHandler.filtro = off_type;
		OfferteSQLiteHandler.off_type = off_type;
		intent.putExtra("off_type", off_type);
		startActivity(intent);
	}
	
	public void launchPuntiBonus(final View view) {
		
	// Records only the tracker event; no StatsSQLiteHandler click is saved here.
	tr.trackevent("offerte", "bottone_punti_bonus", "", 0);	
	
	Intent	intent = new Intent(this, OfferteMainActivity.class);
	String off_type = "bonus";
	OfferteMainActivity.set_p_name(this.getString(R.string.punti_bonus));
	OfferteMainActivity.off_type = off_type;
	SponsorSQLiteHandler.filtro = off_type;
	OfferteSQLiteHandler.off_type = off_type;
	intent.putExtra("off_type", off_type);
	startActivity(intent);
	}
	
	public void launchPuntiSconti(final View view) {
		tr.trackevent("offerte", "bottone_bonus", "", 0);	
		
		Intent	intent = new Intent(this, OfferteMainActivity.class);
		String off_type = "sconti";
		OfferteMainActivity.set_p_name(this.getString(R.string.sconti));
		OfferteMainActivity.off_type = off_type;
		SponsorSQLiteHandler.filtro = off_type;
		OfferteSQLiteHandler.off_type = off_type;
		intent.putExtra("off_type", off_type);
		startActivity(intent);
		}
	
	public void launchCouponWebView(final View view) {
		
		// Only OfferteMainActivity's statics are changed, so SponsorSQLiteHandler.filtro and
		// OfferteSQLiteHandler.off_type keep whatever value was set last.
		Intent	intent = new Intent(this, CouponActivity.class);
		String off_type = "Coupon";
		OfferteMainActivity.set_p_name(this.getString(R.string.coupon));
		OfferteMainActivity.off_type = off_type;
		intent.putExtra("off_type", off_type);
		
		startActivity(intent);
		}
	
	
	public void showMenu(View view){
		
		NectarApplication.showMenu(this);
	}
	
	
	protected void onDestroy() {
	    super.onDestroy();
	    // Stops the tracker obtained in onCreate once the activity is torn down.
	    tr.stop();
	}
	

}
