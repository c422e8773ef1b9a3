/*
 * Shows one reward's detail screen from the inherited actualCursor row: title, price options, HTML
 * description, and for a logged-in user a progress bar of held points against the minimum points.
 * The request button is hidden when fewer points are held than that minimum. getPointAndMoney is
 * static and is also used by RewardsRequestActivity to build the same price text.
 * doRichiestaPremio records stats, starts the request through NectarApplication and tracks the
 * page; doInfo shows the terms in a dialog.
 */
package com.talrevo.android.nectar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talrevo.android.nectar.handler.RewardsSQLiteHandler;
import com.talrevo.android.nectar.handler.StatsSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.Tracker;

public class RewardsDettaglioActivity extends DettaglioActivity {
	

	
	@Override
	protected String getDettaglioTitle() {
		return "Premio";
	}
	
	/* (non-Javadoc)
	 * @see com.talrevo.android.nectar.DettaglioActivity#getImageURL()
	 */
	@Override
	protected String getImageURL() {
		Cursor cursor	= actualCursor;
		// The image address is the stored base URL with the file name appended directly.
		return  cursor.getString( cursor.getColumnIndex( "rew_img_url" ) ) + cursor.getString( cursor.getColumnIndex( "rew_img_file" ) );
	}
	
	/* (non-Javadoc)
	 * @see com.talrevo.android.nectar.DettaglioActivity#getLayout()
	 */
	@Override
	protected int getLayout() {
		return R.layout.rewards_dettaglio;
	}
	
	/**
	 * Joins every price row for the reward with " oppure "; rows (500, 0), (0, 20) and (300, 5)
	 * give "500 punti oppure 20€ oppure 300 punti + 5€", and no rows give an empty string.
	 */
	public static String getPointAndMoney(Context context, String _id) {
				
		Cursor elementsCursor = new RewardsSQLiteHandler(context).getAllPointsMoney(_id);
		int size	= elementsCursor.getCount();
		String[] text = new String[size];
		String testoPunti = "";
		
		for (int i = 0; i < size; i++) {
			if (i != 0 ) {
				testoPunti = testoPunti + " oppure ";
			}
			elementsCursor.moveToPosition(i);
			String points	= elementsCursor.getString(elementsCursor.getColumnIndex("rewprice_points"));
			String money    = elementsCursor.getString(elementsCursor.getColumnIndex("rewprice_money"));
			
			// Points are tested first, so a row with both values "0" prints "0€"; the test
			// compares the text "0", not a parsed number.
			if (points.equals("0")) {
    			text[i] = money + "\u20ac";
    		} else {
			if (money.equals("0")) {
    			text[i] = points + " punti";
    		} else { 
    			text[i] = points + " punti + " + money + "\u20ac";			
    		}
    		}
			
			testoPunti = testoPunti + text[i];
	        	
		}
		
		// The cursor is opened inside this method, so it is closed here before returning.
		elementsCursor.close();
       return testoPunti;
     }
	
	/* (non-Javadoc)
	 * @see com.talrevo.android.nectar.DettaglioActivity#updateLayout()
	 */
	@Override
	protected void updateLayout() {
		((TextView) findViewById(R.id.rewards_title)).setText(getStringFromColumn("rew_desc"));
		
		TextView ptsText = (TextView) findViewById(R.id.rewards_dettaglio_points);
		//punti e soldi
		ptsText.setText(getPointAndMoney(this, getStringFromColumn("_id") ));
			
		NectarApplication.insertHTML((WebView) findViewById(R.id.rewards_dettaglio_description), getStringFromColumn("rew_web_details") );
		
		
		// The minimum points become the progress bar's maximum; the bar is reset to 0 first so a
		// logged-out user never sees a stale value.
		int int_points			= new Integer( getStringFromColumn("rew_points_min") );
		ProgressBar progress	= (ProgressBar) findViewById(R.id.rewards_dettaglio_progressbar);

		progress.setVisibility( (NectarApplication.isLogged() ) ? View.VISIBLE : View.GONE );
		progress.setProgress(0);
		progress.setMax(int_points);
		
		if( NectarApplication.isLogged() ) {
			int int_puntiPosseduti	= new Integer( NectarApplication.getPoints());
			
			// The request button shows when held points are at least the minimum: with a minimum
			// of 800, 800 held shows it and 799 hides it.
			findViewById(R.id.dettaglio_rewards_richiedi).setVisibility(( (int_points > int_puntiPosseduti) ) ? View.GONE : View.VISIBLE);
			 
			// ProgressBar clamps progress to its maximum, so holding 1200 points against a minimum
			// of 800 shows a full bar.
			progress.setProgress(int_puntiPosseduti);
		}
	}
	
	public void doRichiestaPremio( View view )  
	{
		// Stats are saved before the request starts.
		saveStats( StatsSQLiteHandler.EVENT_ID_BOTTONE_RICHIESTA_PREMIO );
		
		NectarApplication.startRewardsRequest( this, getStringFromColumn( "_id" ) );
		Tracker tracker = Tracker.getInstance(this);
		// The tracked page path ends with the reward's _id.
		tracker.trackPage("/premio_richiedi/" + getStringFromColumn( "_id" ));
	}
	
	
	public void doInfo( View view )  
	{
		super.updateAnalyticsBottone("bottone_info");
		
		saveStats( StatsSQLiteHandler.EVENT_ID_BOTTONE_MOSTRA_INFO );
		
		AlertDialog.Builder dialogBuilder	= new AlertDialog.Builder( this );
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);  
        View dialogView			= inflater.inflate(R.layout.dialog_rewards_info, null);
        
        dialogBuilder.setView( dialogView );

        // The dialog is created before its WebView is filled; the terms are loaded as UTF-8 HTML
        // with an XML prolog prepended and no base URL, then the dialog is shown.
        Dialog dialog	= dialogBuilder.create();
        
        ((WebView) dialogView.findViewById( R.id.rewards_dialog_info ) )
        		.loadDataWithBaseURL( null, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + getStringFromColumn( "rew_terms" ), "text/html", "UTF-8", null );
    
        dialog.show();
	}
	
	/* (non-Javadoc)
	 * @see com.talrevo.android.nectar.DettaglioActivity#getFBTitle()
	 */
	@Override
	public String getFBTitle() {
		return getStringFromColumn( "rew_title" );
	}

	/* (non-Javadoc)
	 * @see com.talrevo.android.nectar.DettaglioActivity#getFBCaption()
	 */
	@Override
	protected String getFBCaption() {
		return  getStringFromColumn( "rew_desc" );
	}
	
	/* (non-Javadoc)
	 * @see com.talrevo.android.nectar.DettaglioActivity#getStatsPageId()
	 */
	@Override
	public String getStatsPageId() {
		return "R2";
	}

	/* (non-Javadoc)
	 * @see com.talrevo.android.nectar.DettaglioActivity#getStatsSpoId()
	 */
	@Override
	public String getStatsSpoId() {
		// Sponsor id from NectarApplication, returned as text.
		return "" + NectarApplication.getSponsorID();
	}
	
	/* (non-Javadoc)
	 * @see com.talrevo.android.nectar.DettaglioActivity#getIdField()
	 */
	@Override
	public String getIdField() {
		return "rew_id";
	}
}
