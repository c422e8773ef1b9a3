/*
 * Lets the user edit two numeric preferences, rewardsPoints and offerteDistance, stored as strings
 * in NectarPrefs, and clear saved personal data. Each input field gets its own CheckDigitWatcher,
 * which validates every edit and saves it only when valid. The logout button is visible only when
 * logged in. Logout and data removal both erase the same three keys. The privacy, legal notes and
 * credits links record a click stat before starting their activity.
 */
package com.talrevo.android.nectar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.talrevo.android.nectar.handler.StatsSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.Tracker;

public class UserActivity extends Activity {
	private Tracker tr;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.user);
	    
	    tr = Tracker.getInstance(this);
	    tr.trackPage("/utente");
	    
	    NectarApplication nectarApplicationInstance = (NectarApplication)getApplicationContext();	    
	    NectarApplication.manageApplicationHeader(UserActivity.this, "Utente", "U1");

	    SharedPreferences pref = getSharedPreferences("NectarPrefs", MODE_PRIVATE);
	    
	    EditText tx;
	    
	    tx = (EditText) findViewById(R.id.inputRewardsPoints);
	    tx.setText(pref.getString("rewardsPoints", NectarApplication.PREF_DEFAULT_POINTS));
	    // The stored value is set before the watcher is attached, so filling the field does not
	    // trigger validation or a save.
	    tx.addTextChangedListener(new CheckDigitWatcher("rewardsPoints", tx));
	    tx = (EditText) findViewById(R.id.inputOfferteDistance);
	    tx.setText(pref.getString("offerteDistance", NectarApplication.PREF_DEFAULT_NEAR));
	    tx.addTextChangedListener(new CheckDigitWatcher("offerteDistance", tx));
	    findViewById(R.id.userButtonLogout).setVisibility((NectarApplication.isLogged()?(View.VISIBLE):(View.GONE)));
	}

	/**
	 * Validates one field and writes it to the preference key given at construction.
	 */
	private class CheckDigitWatcher implements TextWatcher {
		private EditText mEditText;
		private String mPrefName;
		private String mTextBefore;
		private boolean mTextValidness;
		
		public CheckDigitWatcher (String prefName, EditText toWatch) {
			mPrefName = prefName;
			mEditText = toWatch;
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Valid means the text parses as an Integer no greater than 100000: "250" is saved,
			// "100001" turns the box red without an alert, and empty or non-numeric text shows an
			// alert and is not saved; negative numbers pass.
			mTextValidness = true;
	        try {
	        	Integer newValue = new Integer(s.toString());
	        	if (newValue > 100000) mTextValidness = false;
	        } catch (Exception ew){
	        	NectarApplication.showAlert(UserActivity.this, getString(R.string.errore_numero));
	        	mTextValidness = false;
	        }			
			
	        mEditText.setBackgroundResource(mTextValidness?(android.R.drawable.editbox_background):(R.drawable.editbox_background_red));
	        
	        if (mTextValidness) {
	        	SharedPreferences settings = getSharedPreferences("NectarPrefs", Context.MODE_PRIVATE);
	        	SharedPreferences.Editor editor = settings.edit();
	        	// The text is stored exactly as typed, so "0500" is saved as "0500", not "500".
	        	editor.putString(mPrefName, s.toString());
	        
	        	// Commit the edits!
	        	editor.commit();
	        }
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// mTextBefore is recorded but never read.
			mTextBefore = s.toString();		
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}	
	
	/**
	 * Personal data is erased before the event is tracked and the logout runs.
	 */
	public void doLogout(View view){
		eraseData();
		tr.trackevent("utente", "bottone", "logout", 0);		
		NectarApplication.logout(this);
	}
	
	public void doRemovePersonalData(View view){
		Log.i("LOGIN", "cancello i dati ");
		eraseData();
		tr.trackevent("utente", "bottone", "cancella_dati", 0);
	}
	
	private void saveStats (int eventId) {
		StatsSQLiteHandler st = new StatsSQLiteHandler(this);
		st.saveClickOnHome(eventId);
	}
		
	public void launchPrivacy (View view) {
		saveStats(StatsSQLiteHandler.EVENT_ID_LINK_PRIVACY);
		Intent credits = new Intent(this, PrivacyActivity.class);
		startActivity(credits);
	}
	
	public void launchNoteLegali (View view) {
		saveStats(StatsSQLiteHandler.EVENT_ID_LINK_NOTE_LEGALI);
		Intent credits = new Intent(this, NoteLegaliActivity.class);
		startActivity(credits);
	}
	
	public void doOpenCredit(View view){
		saveStats(13);		
		Intent credits = new Intent(this, CreditsActivity.class);
		startActivity(credits);
	}
	
	/**
	 * Removes only the card number, birth date and last name; the two numeric preferences stay.
	 * commit writes synchronously.
	 */
	private void eraseData(){
		SharedPreferences settings = getSharedPreferences("NectarPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("numeroCarta");
		editor.remove("birthDate");
		editor.remove("lastName");
		editor.commit();		
	}	
	
	public void showMenu(View view) {
		NectarApplication.showMenu(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	    tr.stop();
	}	
}
