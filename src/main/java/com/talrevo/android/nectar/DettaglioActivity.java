/*
 * Base screen that shows one row of a shared cursor in detail and lets the user step through rows,
 * share, bookmark or zoom the current one. configure takes the cursor, its SQL handler and the
 * starting index from static fields of NectarApplication, so those must be set before the screen
 * opens. updateUI then draws the image and the subclass layout for the current row. Each button
 * handler records a click through StatsSQLiteHandler, then sends a page view or event to Tracker,
 * choosing which columns to read by comparing getDettaglioTitle against four fixed titles.
 * Subclasses supply the layout, texts and image URL, plus the IStats methods.
 */
package com.talrevo.android.nectar;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;

import com.talrevo.android.nectar.handler.BaseSQLiteHandler;
import com.talrevo.android.nectar.handler.IStats;
import com.talrevo.android.nectar.handler.SponsorSQLiteHandler;
import com.talrevo.android.nectar.handler.StatsSQLiteHandler;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.Tracker;

public abstract class DettaglioActivity extends Activity implements IStats {
	protected Cursor actualCursor = null;
	protected BaseSQLiteHandler actualSQLHandler = null;
	private Tracker tr;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        configure();   
        updateUI();
        updateAnalyticsDettaglio();
	}

	/**
	 * Reads a column of the current row by name, so the cursor must sit on a valid row and the
	 * name must belong to the matching table, such as off_title or news_title.
	 */
	protected String getStringFromColumn(String columnName) {
		return actualCursor.getString( actualCursor.getColumnIndex(columnName) );
	}
	protected abstract String getImageURL();
	protected abstract int getLayout();
	protected abstract void updateLayout();
	
	protected abstract String getFBTitle();
	protected abstract String getFBCaption();
	protected abstract String getDettaglioTitle();
	
	protected void configure() {
        NectarApplication application = (NectarApplication) getApplicationContext();
        actualCursor = NectarApplication.actualCursor;
        actualSQLHandler = NectarApplication.actualSQLHandler;
        // Moves to the row chosen before this screen opened; every later column read uses this
        // position.
        actualCursor.moveToPosition( NectarApplication.cursorIndex );
        // The header gets the screen title and the page id from IStats.
        NectarApplication.manageApplicationHeader(this, getDettaglioTitle(), getStatsPageId());
	}
	
	protected void setImage() {
		// The layout from getLayout must contain an ImageViewURL with id dettaglio_image, or this
		// cast fails.
		ImageViewURL ivu = (ImageViewURL) findViewById(R.id.dettaglio_image);
		try {
			ivu.setImageURL( getImageURL() );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void updateUI() {
		setImage();
		updateLayout();
	}

	protected String getStatsIdValue() {
		return getStringFromColumn("_id");
	}
	/**
	 * Page, sponsor and id-field values come from the subclass's IStats methods; the row value is
	 * the current _id.
	 */
	protected void saveStats(int eventId) {
		new StatsSQLiteHandler(this).saveClick(getStatsPageId(),
											   eventId,
											   getStatsSpoId(),
											   getStatsIdValue(),
											   getIdField());
	}
	public void doPrevious(View view) {
		// Wraps around: with three rows, pressing Previous at position 0 jumps to position 2
		// instead of stopping.
		if (actualCursor.isFirst()) {
			actualCursor.moveToLast();
		} else {
			actualCursor.moveToPrevious();
		}
		saveStats(StatsSQLiteHandler.EVENT_ID_BOTTONE_PRECEDENTE);
		updateUI();
		updateAnalyticsDettaglio();
	}
	public void doNext(View view) {
		// Wraps the other way: at the last row, Next returns to position 0.
		if (actualCursor.isLast()) {
			actualCursor.moveToFirst();
		} else {
			actualCursor.moveToNext();
		}
		saveStats(StatsSQLiteHandler.EVENT_ID_BOTTONE_SUCCESSIVOA);
		updateUI();
		updateAnalyticsDettaglio();
	}
	
	public void doMail(View view) {
		saveStats(StatsSQLiteHandler.EVENT_ID_BOTTONE_CONDIVIDI_VIA_MAIL);
		// Each of the four fixed titles picks its own subject and body columns, and the HTML body
		// is turned into plain text by Html.fromHtml. A title matching none of them sends no mail,
		// but the stats click above is still saved.
		if(getDettaglioTitle().equalsIgnoreCase("offerta")){
			NectarApplication.sendMail(this,
					"",
					""+getStringFromColumn("off_title"),
					Html.fromHtml(getStringFromColumn("off_desc")).toString());
		}
		if(getDettaglioTitle().equalsIgnoreCase("premio")){
			NectarApplication.sendMail(this,
					"",
					""+getStringFromColumn("rew_desc"),
					Html.fromHtml(getStringFromColumn("rew_web_details")).toString());
		}
		if(getDettaglioTitle().equalsIgnoreCase("news")){
			NectarApplication.sendMail(this,
					"",
					""+getStringFromColumn("news_title"),
					Html.fromHtml(getStringFromColumn("news_description")).toString());
		}
		// The store detail sends an empty subject and body.
		if(getDettaglioTitle().equalsIgnoreCase("Punto vendita")){
			NectarApplication.sendMail(this, "", "", "");
		}
		updateAnalyticsBottone("bottone_mail");
	}

	public void doFb(View view) {
		saveStats(StatsSQLiteHandler.EVENT_ID_BOTTONE_CONDIVIDI_SU_FACEBOOK);
		NectarApplication.callFacebook(this, getFBTitle(), getFBCaption(), getImageURL());
		updateAnalyticsBottone("bottone_fb");
	}

	
	public void setPreferito(View view) {
		saveStats(StatsSQLiteHandler.EVENT_ID_BOTTONE_AGGIUNGI_A_PREFERITIE);
		// Column 0 of the current row is passed as the key, with true as the flag.
		actualSQLHandler.setPreferito(
				actualCursor.getString(0),
				true
				);
		NectarApplication.showAlert(this, getString(R.string.salvato_nei_preferiti));
		updateAnalyticsBottone("bottone_salva_nei_preferiti");
	}

	public void showMenu(View view) {
		NectarApplication.showMenu(this);
	}
	
	public void doZoom(View view) {
		Intent i = new Intent(this, ZoomImageActivity.class);
	    i.putExtra("url", getImageURL());
		startActivity(i);
		updateAnalyticsBottone("zoom_immagine");
	}
	
	/**
	 * Facebook authorization gets the result first, then the same result is checked as a ZXing
	 * scan; a scan with a format name opens its contents as a URL in the QR code viewer.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		NectarApplication.authorizeFacebook(requestCode,resultCode,intent);
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	      if (scanResult != null && scanResult.getFormatName()!=null) {
	    	  Log.i("SCAN RESULT", scanResult.getFormatName()+": "+scanResult.getContents());
	    	  NectarApplication.startQRCodeViewerFromURL(this,scanResult.getContents());
	      }
	}
	
	/**
	 * Builds one page path per title; for example, news with _id 7 and title Saldi sends
	 * /news_scheda/7/Saldi. Offers add the sponsor looked up from off_spo_id, which must parse as
	 * an integer or parseInt throws NumberFormatException.
	 */
	private void updateAnalyticsDettaglio(){
		
		tr=Tracker.getInstance(this);
		
		if(getDettaglioTitle().equalsIgnoreCase("offerta")){
			SponsorSQLiteHandler sqlHandlerSponsor=new SponsorSQLiteHandler(this);
			tr.trackPage("/"+getDettaglioTitle()+"_scheda"+"/"+sqlHandlerSponsor.getSponsorById(
					Integer.parseInt(getStringFromColumn("off_spo_id")))+"/"+getStringFromColumn("_id")+"/"+getStringFromColumn("off_title"));
		}
		if(getDettaglioTitle().equalsIgnoreCase("premio")){
			tr.trackPage("/"+getDettaglioTitle()+"_scheda"+"/"+getStatsIdValue()+"/"+getStringFromColumn("rew_title"));
		}
		if(getDettaglioTitle().equalsIgnoreCase("news")){
			tr.trackPage("/"+getDettaglioTitle()+"_scheda"+"/"+getStatsIdValue()+"/"+getStringFromColumn("news_title"));
		}
		if(getDettaglioTitle().equalsIgnoreCase("Punto vendita")){
			tr.trackPage("/punti_vendita_scheda"+"/"+getIdField()+"/"+getStringFromColumn("sto_address"));
			}
		
		
	}
	
	/**
	 * Sends an event whose category is the screen title, action is the button name, label is
	 * title|id and value is 0; for example, news row 7 titled Saldi gives the label Saldi|7.
	 */
	protected void updateAnalyticsBottone(String bottone){
		tr=Tracker.getInstance(this);
					
			if(getDettaglioTitle().equalsIgnoreCase("offerta")){
				tr.trackevent(getDettaglioTitle(), bottone, getStringFromColumn("off_title")+"|"+getStringFromColumn("_id"),0);		
				}
			if(getDettaglioTitle().equalsIgnoreCase("premio")){
				tr.trackevent(getDettaglioTitle(), bottone, getStringFromColumn("rew_title")+"|"+getStatsIdValue(),0);		
			}
			if(getDettaglioTitle().equalsIgnoreCase("news")){
				tr.trackevent(getDettaglioTitle(), bottone, getStringFromColumn("news_title")+"|"+getStatsIdValue(),0);		
			}
			if(getDettaglioTitle().equalsIgnoreCase("Punto vendita")){
				tr.trackevent(getDettaglioTitle(), bottone, getStringFromColumn("sto_address")+"|"+getIdField(),0);
			}
		
	}
	
	@Override
	protected  void onDestroy(){
		super.onDestroy();
		// tr is assigned during onCreate by updateAnalyticsDettaglio, so it is set by the time the
		// activity is destroyed.
		tr.stop();
		
	}
	
	protected BaseSQLiteHandler sqliteHandler;
	
	
	
}
