/*
 * Runs the card login screen, either as a form where the user types a card number, surname and
 * birth date, or, when started with extras, hidden behind a splash image while it logs in at once
 * from saved preferences. doLogin builds a JSON body with getJSON and posts it through
 * LoginHandler, and the RemoteHandlerDelegate callbacks doProcessing and handleError deal with the
 * outcome. On success it may save the typed fields, starts a background barcode download, records
 * the logged card number and runs a segmentation sync whose notifyEndSync opens HomeActivity. The
 * static mNumeroCarta and settings are shared with static getters, so those only work after
 * onCreate has run.
 */
package com.talrevo.android.nectar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talrevo.android.nectar.handler.LoginHandler;
import com.talrevo.android.nectar.handler.RemoteHandler;
import com.talrevo.android.nectar.handler.UpdateHandler;
import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.Tracker;

import org.json.JSONObject;

import java.io.File;
import java.net.URL;
import java.util.Calendar;
import java.util.StringTokenizer;

public class LoginActivity extends Activity implements RemoteHandler.RemoteHandlerDelegate, UpdateHandler.UpdateListener {

	private Button btLogin;
	/**
	 * Holds the last JSON body built by getJSON.
	 */
	private String data = null;
	/**
	 * Set from the "data" extra. It makes getJSON use the saved card number and skip validation,
	 * makes a failed login go straight to HomeActivity, and makes notifyEndSync finish this
	 * screen.
	 */
	private boolean autoLogin;
	private Bundle extras = null;
	Context context;
	/**
	 * These codes match the case labels 0 to 3 in focusAnalytics.
	 */
	final Integer LAST_NAME = 0;
	final Integer NUMERO_CARTA = 1;
	final Integer BIRTH_DATE = 2;
	final Integer CHECKBOX = 3;
	private TextView numeroCartaTextView;
	private TextView lastNameTextView;
	private TextView birthDateTextView;
	private CheckBox checkBox;
	/**
	 * Last values seen for each field, seeded from preferences, so focusAnalytics tracks a change
	 * only once per new value.
	 */
	private String chkLastName,chkNumeroCarta,chkBirthDate;
	private Tracker tr;
	private CheckBox isDichiaro;
	/**
	 * Static, so getCardNumber and the barcode download thread read whichever value getJSON or
	 * doProcessing wrote last.
	 */
	private static String mNumeroCarta;
	private String mLastName;
	private String mBirthDate;
	/**
	 * Static and assigned only in onCreate, so getNumeroCartaLoggato needs an instance to have
	 * been created first.
	 */
	private static SharedPreferences settings;
    private Calendar c;
    /**
     * Date picker state. mMonth is zero-based, as in Calendar and DatePicker.
     */
    protected int mYear;
    protected int mMonth;
    protected int mDay;
    
    @Override
	public void onCreate (Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.login);
		context = this;
		tr = Tracker.getInstance(this);
		tr.trackPage("/login");
		NectarApplication.manageApplicationHeader(this,"Login","");
		
		// The "NectarPrefs" file is also read by NectarActivity and MyNectarActivity.
		settings = getSharedPreferences("NectarPrefs", MODE_PRIVATE);
		chkLastName = settings.getString("lastName", "");
		chkNumeroCarta = settings.getString("numeroCarta", "");
		chkBirthDate = settings.getString("birthDate", "");
        
		lastNameTextView = (TextView)findViewById(R.id.login_surname);
		numeroCartaTextView = (TextView)findViewById(R.id.login_card_number);
		birthDateTextView = (TextView)findViewById(R.id.login_birth_date);
		
		btLogin = (Button) findViewById(R.id.buttonLogin);
		btLogin.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View v) {
	        	 	cambiaFocus();
	 	            doLogin(null);
	         }
		});
		
		//INIZIALIZZA DATA
		c = Calendar.getInstance();
        // A saved date is split on dashes as dd-MM-yyyy, so "05-03-1980" gives mDay 5, mMonth 2
        // and mYear 1980. A value with fewer than three parts throws at nextToken.
        if(!settings.getString("birthDate", "").equalsIgnoreCase("")){
        	StringTokenizer st = new StringTokenizer(settings.getString("birthDate", ""), "-");                     
        	String[] toks = new String[3]; 
	        for(int i = 0; i < 3; i++)
	        	{
	            	toks[i] = st.nextToken();
	            	Log.i("DATA ", toks[i] + "");
	            }
            // saved date (dd-MM-yyyy)
	        mYear = Integer.parseInt(toks[2].trim());
	        // The month is reduced by one because the picker expects zero-based months.
	        mMonth = Integer.parseInt(toks[1].trim()) -1;
	        mDay = Integer.parseInt(toks[0].trim());
        }else{
	        // With no saved date the picker starts at today.
	        mYear = c.get(Calendar.YEAR);
	        mMonth = c.get(Calendar.MONTH);
	        mDay = c.get(Calendar.DAY_OF_MONTH);
        }
        // display the date
        updateDisplay();
        
		// Any extras at all start auto-login. autoLogin is false when "data" is missing, so
		// getJSON then validates the fields as for a manual login.
		if(getIntent().getExtras() != null){
			extras = getIntent().getExtras();
			autoLogin = extras.getBoolean("data");
			ScrollView layout = (ScrollView)findViewById(R.id.login);
			layout.setVisibility(View.GONE);
			LinearLayout nav = (LinearLayout) findViewById(R.id.header_root_container);
			nav.setVisibility(View.GONE);
			ImageView splashImage = (ImageView)findViewById(R.id.SplashImageView);
			splashImage.setVisibility(View.VISIBLE);
			overridePendingTransition(R.anim.alpha, 0);
			
			//autologin
			doLogin(null);
		}else {
			autoLogin = false;
		}
		
		// This runs after updateDisplay, so a saved birth date replaces the formatted one. With
		// nothing saved the field is cleared even though updateDisplay wrote today's date.
		lastNameTextView.setText(settings.getString("lastName",""));
		numeroCartaTextView.setText(settings.getString("numeroCarta",""));
		birthDateTextView.setText(settings.getString("birthDate",""));
		// TYPE_NULL keeps the soft keyboard away, so the date can only come from the picker.
		birthDateTextView.setInputType(InputType.TYPE_NULL);
		
		checkBox = (CheckBox)findViewById(R.id.login_checkbox);
		
		// Focus listeners fire both on gaining and on losing focus. focusAnalytics ignores calls
		// where the value is unchanged.
		lastNameTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
           
            public void onFocusChange(View v, boolean hasFocus) {
               focusAnalytics(LAST_NAME,lastNameTextView.getText().toString());
            }
        });
		numeroCartaTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	            @Override
	            public void onFocusChange(View v, boolean hasFocus) {
	                focusAnalytics(NUMERO_CARTA,numeroCartaTextView.getText().toString());
	            }
	        });
		
		birthDateTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                focusAnalytics(BIRTH_DATE,birthDateTextView.getText().toString());
                // The picker opens when the field gains focus, and the click listener below covers
                // taps while it already has focus.
                if(hasFocus){
                	apriPopupCalendario();
                }
            }
        });
		
		birthDateTextView.setOnClickListener(new View.OnClickListener() {
	        @Override  
	            public void onClick(View v) {
	        		apriPopupCalendario();
	            }
	        });
		
		
		checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For code 3, focusAnalytics ignores the text and reads the checkbox state.
                focusAnalytics(CHECKBOX,birthDateTextView.getText().toString());
            }
        });
	}
	
	/**
	 * Zero-pads the day and the one-based month and adds a trailing space. For example, mDay 5,
	 * mMonth 2 and mYear 1980 give "05-03-1980 ".
	 */
	protected void updateDisplay() {
		Log.i("calendario", "calendario");
		String mDayTmp = "";
		String mMonthTmp = "";
		if(mDay < 10){
			mDayTmp = "0"+mDay;
		}else{
			mDayTmp = mDay+"";
		}
		
		if (mMonth < 9)
			mMonthTmp = "0" + (mMonth + 1);
		else
			mMonthTmp = (mMonth + 1) + "";
		
		birthDateTextView.setText(
        new StringBuilder()
        .append(mDayTmp).append("-")
        .append(mMonthTmp).append("-")
        .append(mYear).append(" "));
		
    }

	/**
	 * The id is ignored. Activity-managed dialogs are created once per id and then reused, so the
	 * starting date is taken from the fields only on the first open.
	 */
	protected Dialog onCreateDialog(int id) {
		Log.i("calendario", "solo creazione");
        return new DatePickerDialog(this,
                                    mDateSetListener,
                                    mYear, mMonth, mDay);
    }

	 /**
	  * Writes the chosen date back to the fields so the text and any reopened dialog stay in sync.
	  */
	 protected DatePickerDialog.OnDateSetListener mDateSetListener =
	    new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
				updateDisplay();
				Log.i("calendario", "imposta");
			}
	    };

	   private void apriPopupCalendario(){
		   showDialog(0);
	   }
	
	/**
	 * Moving focus to surname and then to card number takes focus from whichever field had it, so
	 * that field's listener reports an edit before login or back.
	 */
	protected void cambiaFocus(){
		Log.i("analytics", "CAMBIO FOCUS");
		lastNameTextView.requestFocus();
		numeroCartaTextView.requestFocus();
	}
	
	/**
	 * Values are compared ignoring case, so a change only in letter case is not tracked.
	 */
	protected void focusAnalytics(Integer textarea, String contenuto){
		Log.i("focus",textarea+"");
		switch(textarea){
			case 0:
				if(!chkLastName.equalsIgnoreCase(contenuto)){
					chkLastName = contenuto;
					tr.trackevent("login", "modifica", "cognome", 0);
				}
				break;
			case 1: 
				if(!chkNumeroCarta.equalsIgnoreCase(contenuto)){
					chkNumeroCarta = contenuto;
					tr.trackevent("login", "modifica", "numero_carta", 0);
				}
				break;
			case 2:
				if(!chkBirthDate.equalsIgnoreCase(contenuto)){
					chkBirthDate = contenuto;
					tr.trackevent("login", "modifica", "data_di_nascita", 0);
				}
				break;
			case 3:
				if (checkBox.isChecked())
					tr.trackevent("login", "ricorda_dati", "no -> si", 0);
				else 
					tr.trackevent("login", "ricorda_dati", "si -> no", 0);
				break;
		}
	}
	
	/**
	 * The loading indicator is shown first, so a validation exception from getJSON must remove it
	 * before showing the exception's message.
	 */
	public void doLogin(View view) {
		Log.i("ANALYTICS","invio");
		NectarApplication.showLoading(this, getString(R.string.autenticazione_in_corso));
		try {
			data = getJSON(); 
			Log.i("data",data + "");
			new LoginHandler(this).post(NectarApplication.AUTH_URL, "json", data);
			
		} catch (Exception e1) {
			e1.printStackTrace();
			NectarApplication.removeLoading();
			NectarApplication.showAlert(this, e1.getMessage());
		}
  
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only tracks the back key and then lets the default handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cambiaFocus();
			tr.trackevent("login", "bottone", "back", 0);
		}
	    return super.onKeyDown(keyCode, event);
	}

	
	@SuppressWarnings("deprecation")
	private String getJSON() throws Exception{
		
		// Fields are read fresh from the views rather than from the cached TextView fields.
		mNumeroCarta = ((TextView)findViewById(R.id.login_card_number)).getText().toString();
        mLastName = ((TextView)findViewById(R.id.login_surname)).getText().toString();
        mBirthDate = ((TextView)findViewById(R.id.login_birth_date)).getText().toString();
        isDichiaro = (CheckBox)findViewById(R.id.dichiaro_checkbox);
        
		// For a manual login an empty card number or an unticked declaration checkbox throws, and
		// doLogin shows the message. Auto-login skips this check.
		if((mNumeroCarta.equals("") || !isDichiaro.isChecked()) && !autoLogin)
			throw new Exception("Inserire i dati necessari");
		
		String json ="";
		if(autoLogin){
        	Log.i("LOGIN", "passo da home");
        	// The card number gets a "04" prefix, e.g. "123" becomes "04123". Quoting escapes it as a
        	// JSON string, but the device id is inserted without escaping.
        	json = "{ \"cardId\": " + JSONObject.quote("04" + settings.getString("numeroCarta", "")) +", \"deviceId\": \""+ NectarApplication.getDeviceID(this) +"\"}";
        }else{
        	Log.i("LOGIN", "passo da pagina");
        	// Same body as the auto-login case, but built from the typed card number.
        	json = "{ \"cardId\": " + JSONObject.quote("04" + mNumeroCarta) +", \"deviceId\": \""+ NectarApplication.getDeviceID(this) +"\"}";
        }
		return json;		
	}
	
	@Override
	public void handleError(Exception error) {
		NectarApplication.removeLoading();
		
		// A failed auto-login opens HomeActivity without an alert and clears any activities above
		// it. A failed manual login stays on the form.
		if (autoLogin) {
			finish();
			Intent i = new Intent(LoginActivity.this, HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		} else {
			NectarApplication.showAlert(this, getString(R.string.errore_autenticazione));
		}
	}
	
	
	@Override
	public void doProcessing(Object response, int target) {
		Log.i("LOGIN", "response: " + response.toString());
		
		NectarApplication.removeLoading();
			//savePreferences
			if(checkBox.isChecked() && !autoLogin ){
				savePreferences();
			}
			
			final String barcodeFilePath = getCacheDir() + "/barcode.png";
			Log.i("BARCODE", "start to download " + barcodeFilePath);
			
			try{
				// On auto-login the saved number is used, so the barcode and numeroCartaLoggato
				// match the number that was sent.
				if(autoLogin){
					mNumeroCarta = settings.getString("numeroCarta", "");
				}

				// The download runs on its own thread, off the main thread. It is not awaited, so
				// HomeActivity may open before the file exists, and failures are only printed.
				Thread downloadBarCode = new Thread(new Runnable() {
						public void run() {
							try {
								
								NectarApplication.downloadAndSaveImageFromURL(new URL(NectarApplication.BARCODE_URL), 
										   new File(barcodeFilePath), "json={ \"cardId\": " + JSONObject.quote("04" + mNumeroCarta) + "}");
							} catch (Exception e ){
								e.printStackTrace();
							}
						}
					}
				);
				downloadBarCode.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Starts the segmentation sync, which ends in notifyEndSync.
			aggiornaDatiSegmentation();
	}


	
	/**
	 * Returns null until getJSON or doProcessing has set the number in this process.
	 */
	public static String getCardNumber(){
		return mNumeroCarta;
	}
	
	public static String getNumeroCartaLoggato(){
		return settings.getString("numeroCartaLoggato", "");
	}
	
	/**
	 * The logged card number is committed synchronously before the sync starts.
	 */
	private void aggiornaDatiSegmentation(){
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("numeroCartaLoggato", mNumeroCarta);				
	  
		// Commit the edits!
	    editor.commit();
		
		NectarApplication.showLoading(this, getString(R.string.aggiornamento));
		UpdateHandler utility = new UpdateHandler(this);
		utility.syncSegmentationOffers(this);
	}
	
	
	/**
	 * Called when the segmentation sync ends. Only an auto-login finishes this screen, so after a
	 * manual login back returns to the form.
	 */
	public void notifyEndSync() {
		NectarApplication.removeLoading();
		Log.i("SEGMENTATIONS", "end");
		Intent intent = new Intent(this, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		
		if (autoLogin) {
			finish();
		}
	}
	
	public void showMenu(View view) {
		
	}
	
	public void launchCancelLogin(View v) {
		super.onBackPressed();
	}
	
	/**
	 * Stores the three typed values. NectarActivity auto-logins on a later launch only when all
	 * three are non-empty. A picker date keeps its trailing space, which the parse in onCreate
	 * trims off.
	 */
	private void savePreferences(){
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("numeroCarta", mNumeroCarta);
		editor.putString("birthDate", mBirthDate);
		editor.putString("lastName", mLastName);
		
		// Commit the edits!
	    editor.commit();
	}
	
}
