/*
 * Shows the request screen for the reward whose id NectarApplication.getRewardsID returns: loads
 * that row, fills image, title, public code and the price text from
 * RewardsDettaglioActivity.getPointAndMoney, then closes the cursor. The row's _id and
 * rew_pub_code are kept in fields so that doRichiesta can record the click in stats and the
 * tracker with the code before calling NectarApplication.doNectarCall.
 */
package com.talrevo.android.nectar;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talrevo.android.nectar.handler.RewardsSQLiteHandler;
import com.talrevo.android.nectar.handler.StatsSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.Tracker;

public class RewardsRequestActivity extends Activity {

	private String mId;
	private String mCode;
	private Tracker tracker;
	
	protected String getPageId() {
		return "R3";
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rewards_request);
        tracker = Tracker.getInstance(this);

        NectarApplication.manageApplicationHeader( this, "Premi", getPageId() );
        
		RewardsSQLiteHandler sqlite =new RewardsSQLiteHandler( this );
		Cursor cursor=sqlite.getReward( NectarApplication.getRewardsID() );
		
		// Only the first row of the result is read.
		cursor.moveToPosition(0);

		// Any failure while setting the image is swallowed, so the text fields below are still
		// filled.
		try {
			ImageViewURL ivurl = (ImageViewURL) findViewById(R.id.rewards_request_image);
			ivurl.setImageURL( cursor.getString( cursor.getColumnIndex( "rew_img_url" ) ) +  cursor.getString( cursor.getColumnIndex( "rew_img_file" ) ) );
		} catch (Exception e) { }
		
		// Kept in fields because the cursor is closed at the end of onCreate, while
		// getPointAndMoney and doRichiesta still need them.
		mId= cursor.getString( cursor.getColumnIndex( "_id" ) );
		mCode= cursor.getString( cursor.getColumnIndex( "rew_pub_code" ) );
		
		((TextView) findViewById(R.id.rewards_request_title)).setText(cursor.getString( cursor.getColumnIndex( "rew_desc" ) ));
		((TextView) findViewById(R.id.rewards_request_code)).setText(cursor.getString( cursor.getColumnIndex( "rew_pub_code" ) ));
		//punti e soldi
		((TextView) findViewById(R.id.rewards_request_points)).setText(RewardsDettaglioActivity.getPointAndMoney(this, mId));
		cursor.close();
		
	}
	
	public void showMenu( View view )  
	{
		NectarApplication.showMenu( this );
	}
	
	public void doRichiesta(View view) {
		// The click is stored against the "R3" page id with the reward's public code.
		new StatsSQLiteHandler( this ).saveClick( getPageId(), StatsSQLiteHandler.EVENT_ID_BOTTONE_RICHIEDI_ORA, "", mCode, "rew_id" );
		tracker.trackevent("premi", "bottone_richiedi_premio",mCode, 0);
		NectarApplication.doNectarCall(this);
	}
}
