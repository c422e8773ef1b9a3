/*
 * Splash screen that refreshes segmentation offers before going home. onCreate shows the splash
 * layout, shows a loading indicator and starts UpdateHandler.syncSegmentationOffers with this
 * activity as the UpdateListener. When the handler calls notifyEndSync, the loading indicator is
 * removed and HomeActivity is started without a transition animation.
 */
package com.talrevo.android.nectar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talrevo.android.nectar.handler.UpdateHandler;
import com.talrevo.android.nectar.utility.NectarApplication;

public class SegmentationActivity extends Activity implements
		UpdateHandler.UpdateListener {

	private Context context;
	

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate( Bundle savedInstance )
	{
		super.onCreate( savedInstance );
		setContentView( R.layout.splash );
		// Set before aggiornaDatiSegmentation runs, since showLoading there needs the context.
		context		= this;
		Log.i("segmentation","sono in segmentation");
		aggiornaDatiSegmentation();
		

	}
	
	/**
	 * Richiama la funzione di sync dei dati delle offerte di segmentation.
	 */
	private void aggiornaDatiSegmentation() {
		NectarApplication.showLoading(context, getString(R.string.aggiornamento));
		
		// The activity is passed both to the handler's constructor and as the listener whose
		// notifyEndSync ends the splash.
		UpdateHandler _syncHandler = new UpdateHandler( this );

		_syncHandler.syncSegmentationOffers( this );
		
	}

	/* (non-Javadoc)
	 * @see com.talrevo.android.nectar.handler.UpdateHandler.UpdateListener#notifyEndSync()
	 */
	@Override
	public void notifyEndSync() {
		NectarApplication.removeLoading();
		
		Log.i("SEGMENTATIONS","end" );
		//Return to home
		Intent mainIntent = new Intent( this, HomeActivity.class );
		// FLAG_ACTIVITY_NO_ANIMATION suppresses the transition animation when moving from the
		// splash to HomeActivity.
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		startActivity( mainIntent );
	}
}
