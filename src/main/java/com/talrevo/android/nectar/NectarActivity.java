/*
 * Serves as the splash screen. It shows a loading indicator while UpdateHandler syncs, checks
 * media, starts the push service unless it is disabled, and starts listening for position. When
 * the sync ends, notifyEndSync sends the user either to an automatic login or to the home screen,
 * and this activity finishes.
 */
package com.talrevo.android.nectar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import com.talrevo.android.nectar.handler.UpdateHandler;
import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.NectarService;

public class NectarActivity extends Activity implements UpdateHandler.UpdateListener {
	private static String TAG = NectarActivity.class.getSimpleName();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        
        NectarApplication.showLoading(this, getString(R.string.aggiornamento));
        new UpdateHandler(this).sync(this);
        
        Log.i("contesto ", " c " + this);
              
		// CHECK media
		Log.i("Media", "punto di accesso");
		NectarApplication.checkMedia(this.getApplicationContext());
			
		// controllo se faccio partire il service push
		SharedPreferences settings = getSharedPreferences("NectarPrefs", MODE_PRIVATE);
		// Push defaults to on when no setting has been saved.
		boolean push = settings.getBoolean("pushNotification", true);
		
		if(push){
			Log.i(TAG, "start Rewards service");
			NectarService.start(this);
		}
		
        // parte l'ascolto della posizione
		NectarApplication.startLookingForPosition(this);
    }
    
    /**
     * UpdateListener callback that ends the splash screen.
     */
    public void notifyEndSync() {
    	
    	NectarApplication.removeLoading();
    	
    	SharedPreferences settings = getSharedPreferences("NectarPrefs", MODE_PRIVATE);
    	Log.i("DATI LOGIN", settings.getString("lastName", ""));
    	
    	String mNumeroCarta = settings.getString("numeroCarta", "");
        String mLastName = settings.getString("lastName", "");
        String mBirthDate = settings.getString("birthDate", "");
        
    	boolean connessione = false;
        ConnectivityManager cManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        connessione = NectarApplication.haveNetworkConnection(cManager);
    	
    	// Auto-login needs all three saved values and a network connection. For example, a saved
    	// card with an empty birth date goes to HomeActivity instead.
    	if(!mNumeroCarta.equals("") && !mLastName.equals("") && !mBirthDate.equals("") && connessione){
    		Intent loginIntent = new Intent(this, LoginActivity.class);
    		// This extra makes LoginActivity hide its form and log in at once.
    		loginIntent.putExtra("data",true);
    		loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(loginIntent);
			// Finishing the splash means back from the next screen does not return here.
			finish();
			
		}else {
			Intent homeIntent = new Intent(this, HomeActivity.class);
			startActivity(homeIntent);
			this.finish();
		}
    }
}
