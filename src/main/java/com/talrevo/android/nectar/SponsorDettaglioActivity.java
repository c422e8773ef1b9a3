/*
 * Shows the detail page of one sponsor whose id arrives as the spo_id extra. onCreate reads the
 * sponsor row through a cursor and fills the name, titles, an HTML description and an image. For
 * each offer type (punti, bonus, sconti) it shows a count box and a badge, based on two counts
 * from getNumberOffers. The cursor stays open so doInfo can read the info HTML later, and
 * onDestroy closes it. The three offer buttons set static fields naming the offer type and page
 * title before opening the offer list for this sponsor.
 */
package com.talrevo.android.nectar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.talrevo.android.nectar.handler.IStats;
import com.talrevo.android.nectar.handler.OfferteSQLiteHandler;
import com.talrevo.android.nectar.handler.SponsorSQLiteHandler;
import com.talrevo.android.nectar.handler.StatsSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.Tracker;

public class SponsorDettaglioActivity extends Activity implements IStats {
	private Cursor sponsor;
	private String spo_id;
	private Context c;
	private Tracker tr;
	
	private View contenitore_punti, 		contenitore_bonus, 		contenitore_sconti;
	private TextView value_punti, 			value_bonus, 			value_sconti;
	private View badge_punti, 				badge_bonus, 			badge_sconti;
	private TextView spo_name, 				spo_title_off_section, 	spo_subtitle_off_section;
	private WebView spo_desc_off_section;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The context and tracker are stored before super.onCreate; the tracker is stopped again
		// in onDestroy.
		c =  this;
		tr = Tracker.getInstance(this);
		super.onCreate(savedInstanceState);
    	Bundle paramSpo = getIntent().getExtras();
    	// Requires an extras bundle carrying spo_id; without extras getExtras returns null and
    	// this line throws.
    	spo_id = paramSpo.getString("spo_id");
    	SponsorSQLiteHandler sp = new SponsorSQLiteHandler(c);
    	
    	OfferteSQLiteHandler off = new OfferteSQLiteHandler(c);
		// Each page keeps its own sponsor's cursor until it is destroyed.
		sponsor = sp.getSponsorsById(spo_id);
	    // The column reads below assume the query returned at least one row for this id.
	    sponsor.moveToFirst();
	    
	    setContentView(R.layout.sponsor_dettagli);

	    NectarApplication.manageApplicationHeader(SponsorDettaglioActivity.this, "Punti", "O5");
	        
	    //Salvo il clic sulla pagina
	    StatsSQLiteHandler st = new StatsSQLiteHandler(c);
	    st.saveClick("O5", 0, null, "", "");
	    
	    spo_name = (TextView) findViewById(R.id.spo_name);
	    spo_name.setText(sponsor.getString(sponsor.getColumnIndex("spo_name")));
	    spo_title_off_section = (TextView) findViewById(R.id.spo_title_off_section);
	    spo_title_off_section.setText(sponsor.getString(sponsor.getColumnIndex("spo_title_off_section")));
	    spo_subtitle_off_section = (TextView) findViewById(R.id.spo_subtitle_off_section);
	    spo_subtitle_off_section.setText(sponsor.getString(sponsor.getColumnIndex("spo_subtitle_off_section")));
	    spo_desc_off_section = (WebView) findViewById(R.id.sponsorDesc);
	    // The description HTML is loaded with a null base URL, so it is rendered as a standalone
	    // string.
	    spo_desc_off_section.loadDataWithBaseURL(null, sponsor.getString(sponsor.getColumnIndex("spo_desc_off_section")), "text/html", "UTF-8", null);
	    
	    ImageViewURL ivu = (ImageViewURL) findViewById(R.id.sponsorImgUrl);
	    // A failing image load is only printed, so the rest of the page still fills in.
	    try {
	    	ivu.setImageURL(sponsor.getString(sponsor.getColumnIndex("spo_img_url")) + sponsor.getString(sponsor.getColumnIndex("spo_img_file")));
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    // Index 0 is the displayed count and decides the badge; the sum of indexes 0 and 1 decides
	    // the box. For {0, 3} the box shows "0" with no badge; for {0, 0} the whole box is hidden.
	    int [] punti = off.getNumberOffers("punti", spo_id);
	    contenitore_punti = findViewById(R.id.contenitore_punti);
	    badge_punti = findViewById(R.id.badge_punti);
	    value_punti = (TextView) findViewById(R.id.value_punti);
	    value_punti.setText("" + punti[0] + "");
	    // Se non ho offerte non visualizzo il box
	    if ((punti[0] + punti[1]) == 0) contenitore_punti.setVisibility(View.GONE);
	    // Se non ho offerte spendibili non visualizzo il badge
	    if (punti[0] == 0) badge_punti.setVisibility(View.GONE);

	    int [] bonus = off.getNumberOffers("bonus", spo_id);
	    contenitore_bonus = findViewById(R.id.contenitore_bonus);
	    badge_bonus = findViewById(R.id.badge_bonus);
	    value_bonus = (TextView) findViewById(R.id.value_bonus);
	    value_bonus.setText("" + bonus[0] + "");
	    // Se non ho offerte non visualizzo il box
	    if ((bonus[0] + bonus[1]) == 0) contenitore_bonus.setVisibility(View.GONE);
	    // Se non ho offerte spendibili non visualizzo il badge
	    if (bonus[0] == 0) badge_bonus.setVisibility(View.GONE);	    

	    int [] sconti = off.getNumberOffers("sconti", spo_id);
	    contenitore_sconti = findViewById(R.id.contenitore_sconti);
	    badge_sconti = findViewById(R.id.badge_sconti);
	    value_sconti = (TextView) findViewById(R.id.value_sconti);
	    value_sconti.setText("" + sconti[0] + "");	    	    
	    // Se non ho offerte non visualizzo il box
	    if ((sconti[0] + sconti[1]) == 0) contenitore_sconti.setVisibility(View.GONE);
	    // Se non ho offerte spendibili non visualizzo il badge
	    if (sconti[0] == 0) badge_sconti.setVisibility(View.GONE);
	    
	    tr.trackPage("/offerte/punti/" + sponsor.getString(sponsor.getColumnIndex("spo_name")) + "/info");
	}
	
	/**
	 * Builds a dialog whose WebView shows the sponsor's spo_info_off_section HTML, prefixed with
	 * an XML declaration; it reads the cursor, so it works only until onDestroy closes it.
	 */
	public void doInfo(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogView = inflater.inflate(R.layout.dialog_rewards_info, null);
		builder.setView(dialogView);
		Dialog dialog = builder.create();
		WebView infodialog = (WebView) dialogView.findViewById(R.id.rewards_dialog_info);
	    String infoWeb = sponsor.getString(sponsor.getColumnIndex("spo_info_off_section"));
	    infodialog.loadDataWithBaseURL(null, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + infoWeb, "text/html", "UTF-8", null);
	    dialog.show();
	}
	
	/**
	 * Sets the static off_type and pageName before opening the offer list for this sponsor;
	 * doBonus and doSconti follow the same pattern. spo_id must parse as an int, or new Integer
	 * throws NumberFormatException.
	 */
	public void doPunti(View view) {		
		OfferteSQLiteHandler.off_type="punti";
		OfferteMainActivity.pageName = "Punti";
		NectarApplication.startOfferteFromSponsorID(c, (new Integer(spo_id)).intValue());		
	}

	public void doBonus(View view) {		
		OfferteSQLiteHandler.off_type="bonus";
		OfferteMainActivity.pageName = "Punti bonus";
		NectarApplication.startOfferteFromSponsorID(c, (new Integer(spo_id)).intValue());
	}

	public void doSconti(View view) {		
		OfferteSQLiteHandler.off_type="sconti";
		OfferteMainActivity.pageName = "Sconti";
		NectarApplication.startOfferteFromSponsorID(c, (new Integer(spo_id)).intValue());
	}
	
	public void showMenu(View view) {
		NectarApplication.showMenu(this);
	}	

	@Override
	protected void onDestroy() {
		super.onDestroy();
	    tr.stop();
	    // Closing the cursor here ends the reads that doInfo relies on.
	    sponsor.close();
	}
	
	@Override
	public String getStatsPageId() {
		return "O1";
	}

	@Override
	public String getStatsSpoId() {
		return "";
	}

	/**
	 * IStats callers get page id O1, an empty sponsor id and the offer column off_spo_id.
	 */
	@Override
	public String getIdField() {
		return "off_spo_id";
	}
}
