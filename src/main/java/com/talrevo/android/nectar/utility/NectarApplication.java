package com.talrevo.android.nectar.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talrevo.android.nectar.BarcodeActivity;
import com.talrevo.android.nectar.ContattaActivity;
import com.talrevo.android.nectar.CreditsActivity;
import com.talrevo.android.nectar.HomeActivity;
import com.talrevo.android.nectar.LoginActivity;
import com.talrevo.android.nectar.NewsActivity;
import com.talrevo.android.nectar.OffertePreActivity;
import com.talrevo.android.nectar.OfferteSubActivity;
import com.talrevo.android.nectar.PreferitiActivity;
import com.talrevo.android.nectar.PuntiVenditaActivity;
import com.talrevo.android.nectar.QRActivity;
import com.talrevo.android.nectar.R;
import com.talrevo.android.nectar.RewardsPreActivity;
import com.talrevo.android.nectar.RewardsRequestActivity;
import com.talrevo.android.nectar.UI.ActionItem;
import com.talrevo.android.nectar.UI.Menu;
import com.talrevo.android.nectar.UserActivity;
import com.talrevo.android.nectar.handler.BaseSQLiteHandler;
import com.talrevo.android.nectar.handler.SponsorSQLiteHandler;
import com.talrevo.android.nectar.handler.StatsSQLiteHandler;
import com.google.zxing.integration.android.IntentIntegrator;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NectarApplication extends Application {

	/** flag to check if the database must be created */
	public static final boolean CREATE_DATABASE = false; // Setta a true per resettare il db
	
	/** Variabili per il web service */
	/** la proprietà di sistema nectar.service punta il web service su un altro indirizzo */
	private static final String BASE_URL_HTTPS = System.getProperty("nectar.service", "https://mms.loyalty.example/");
	public static final String AUTH_URL = BASE_URL_HTTPS + "services/setAuth";
	public static final String NEWS_CN_URL = BASE_URL_HTTPS + "services/getNewItemsCount";
	private static final String BASE_URL = "http://mms.loyalty.example/";
	public static final String API_URL = BASE_URL_HTTPS + "services/getData";
	public static final String API_URL_SEGMENTATION_OFFERS = BASE_URL_HTTPS + "services/getOffers";
	public static final String BARCODE_URL = BASE_URL_HTTPS + "services/getBarCode";
	public static final String STATS_URL = BASE_URL_HTTPS + "services/setStats";
	public static final String COLLECT_URL = BASE_URL_HTTPS + "services/setCollector";

	/**
	 * Unix time in seconds, used as the starting timestamp.
	 */
	public static final String INITIAL_TIMESTAMP = "1404984573"; // 10/07/2014
	
	/** Variabili per Restituire il filepath del Barcode se non è presente già scaricato */
	public static final String BARCODE_FILENAME = "barcode.png";
	
	/** Variabili per Restituire il ActualCursor del ListView */
	public static Cursor actualCursor = null;
	
	/** SQLite Handler */
	public static BaseSQLiteHandler actualSQLHandler = null;
		
	/** Formato data iniziale */
	public static final String INPUT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	/** Formato data finale */
	public static final String OUTPUT_DATE_FORMAT = "dd/MM/yyyy";
	
	/** index della lista */
	public static int cursorIndex;
	
	/** variabili per facebook */
	private static Facebook mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID",
			R.drawable.ic_fb);
	
	/**
	 * Position comes from the network provider only, not from GPS.
	 */
	private static final String LOCATION_PROVIDER = LocationManager.NETWORK_PROVIDER;

	/** Preferenze utente */
    public static final String PREF_DEFAULT_POINTS = "100";
    public static final String PREF_DEFAULT_NEAR = "10";

	/** punti utente, lo uso per verificare se è loggato l'utente */
	private static String mPoints = null;

	/** font dell'app */
	private static Typeface mTypeface = null;
	private static Typeface mBoldTypeface = null;
    private static String mCollName;

	/** sponsor_id, usata nelle rows della home page per passare all'activity delle offerte il suo id*/
	public static int sponsorID;
	
	/** rewards_id, usata nelle rows della rewards page per passare all'activity di request il suo id */
	private static String mRewardsID;
	
	/** offerta_id, usata nei negozi delle offerte per passare all'activity dei negozi il suo id */
	private static String offertaID;
	
	/** store_id, usata nei negozi delle offerte per passare all'activity della pagina dell'offerta il suo id */
	private static String storeID;
	
	/** Usata per sapere se sono nell'activity offerta o nei preferiti */
	private static int dettaglioType;
	
    /** location stuff */
	private static LocationManager mLocationManager;
	private static LocationListener mLocationListener;
	private static Location mLocation;
	
	/** building type file */
    private static String nomeFileBuild = "/data/data/com.talrevo.android.nectar/build.txt";
    
    /** progressDialog loading */
    private static AlertDialog mProgressDialog = null;
	
    /** quick action bar */
    private static Menu navigationBar;
    private static Activity mActivityForQuickAction;
    
	/**
	 * utility method for Typeface loading
	 * 
	 * @param context
	 */
	public static Typeface getNectarTypeface(Context context) {
		// The font is loaded once and cached for the life of the process. Later calls ignore the
		// context.
		if (mTypeface == null) {
			mTypeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/HouschkaPro-Medium.otf");
			if (mTypeface == null) {
				Log.i("getNectarTypeface", "There are some problem loading font");
			}
		}
		return mTypeface;
	}
	
	/**
	 * utility method for bold Typeface loading
	 * 
	 * @param context
	 */
	public static Typeface getNectarBoldTypeface(Context context) {
		if (mBoldTypeface == null) {
			mBoldTypeface = Typeface.createFromAsset(context.getAssets(),
					"fonts/HouschkaPro-Bold.otf");
			if (mBoldTypeface == null) {
				Log.i("getNectarTypeface", "There are some problem loading bold font");
			}
		}
		return mBoldTypeface;
	}	
	
	/**
	 * Utility method for applying a Typeface
	 * 
	 * @param typeface
	 * @param tViews
	 */
	public static void setLayoutTypeface(Typeface typeface, TextView... tViews) {
		for (TextView view : tViews) {
			view.setTypeface(typeface);
		}
	}
    
    /**
     * save collector name
     * @param name
     */
    public static void saveCollName(String name) {
        mCollName = name;
    }
    
    /**
     * get collector name
     * @return name
     */
    public static String getCollName() {
        return mCollName;
    }
	
	/**
	 * save points in memory
	 * 
	 * @param points
	 */
	public static void savePoints(String points) {
		mPoints = points;
	}

	/**
	 * get points from memory
	 * 
	 * @return points
	 */
	public static String getPoints() {
		return mPoints;
	}

	/**
	 * @return true if isLogged
	 */
	public static boolean isLogged() {
		// Login state is nothing more than whether points are in memory. savePoints(null)
		// therefore logs the user out as well.
		return !(mPoints == null);
	}

	/**
	 * clear finished activity and goto homepage
	 */
	public static void logout(Context context) {
		// Clearing the points is what logs the user out. FLAG_ACTIVITY_CLEAR_TOP finishes the
		// activities above an existing HomeActivity instead of stacking a new one.
		mPoints = null;
		Intent i = new Intent(context, HomeActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}
	
	/**
	 * show navigation bar
	 */
	public static void showMenu(final Activity activity) {
		
		// This must be set before createNavigationBar runs, because that method reads drawables
		// from this activity and builds the Menu on it. The menu is built only once, with the
		// first activity passed here, and later calls only replace the listener.
		mActivityForQuickAction = activity;
		
		if (navigationBar == null) {
			createNavigationBar();
		}
		
		navigationBar.setOnActionItemClickListener(new Menu.OnActionItemClickListener() {
			@Override
			public void onItemClick(int pos) {
				// The order of this array must match the order in which createNavigationBar adds
				// the action items, because pos indexes both. Slot 4 (PuntiVenditaActivity) and
				// slot 7 (QRActivity) are never started from here; they are handled by the
				// branches below.
				Class[] activityClasses = {
						HomeActivity.class,
						OffertePreActivity.class,
						RewardsPreActivity.class,
						NewsActivity.class,
						PuntiVenditaActivity.class,
						BarcodeActivity.class,
						ContattaActivity.class,
						QRActivity.class,
						PreferitiActivity.class,
						UserActivity.class,
						CreditsActivity.class
				};

				// carta nectar: solo se l'utente è loggato
				if(pos == 5 && !NectarApplication.isLogged()) {
					// Position 5 is the "Carta Nectar" item (BarcodeActivity). A tap on it is
					// ignored while no one is logged in.
					return;
				}
				
				// punto vendita
				if(pos == 4){
					// The shops item goes through startPuntiVendita so that offertaID is reset to
					// "0" and the list opens without an offer filter.
					startPuntiVendita(activity);
				} else if(pos == 7){ // qr code
					// avvia la scansione del qr code
					IntentIntegrator.initiateScan(activity);
				} else {
					// altri pulsanti
					Intent intent = new Intent(mActivityForQuickAction, activityClasses[pos]);
					mActivityForQuickAction.startActivity(intent);
				}
			}
		});
		
		// The menu is anchored to the header logo button, so the current layout must contain
		// R.id.header_logo_button.
		navigationBar.show(activity.findViewById(R.id.header_logo_button));
	}
	
	/**
	 * Builds the menu only once. The order of the addActionItem calls defines the pos values that
	 * showMenu maps to activities.
	 */
	private static void createNavigationBar() {
		
		if (navigationBar == null) {
		
			// button action del menu
			ActionItem aiHome = new ActionItem();
			aiHome.setTitle("Home");
			aiHome.setIcon(mActivityForQuickAction.getResources().getDrawable(R.drawable.ic_home));
			
			ActionItem aiOfferte = new ActionItem();
			aiOfferte.setTitle("Offerte");
			aiOfferte.setIcon(mActivityForQuickAction.getResources().getDrawable(R.drawable.ic_offerte));
			
			ActionItem aiPremi = new ActionItem();
			aiPremi.setTitle("Premi");
			aiPremi.setIcon(mActivityForQuickAction.getResources().getDrawable(R.drawable.ic_premi));
			
			ActionItem aiNews = new ActionItem();
			aiNews.setTitle("News");
			aiNews.setIcon(mActivityForQuickAction.getResources().getDrawable(R.drawable.ic_news));
			
			ActionItem aiPV = new ActionItem();
			aiPV.setTitle("Negozi"); // Punti vendita
			aiPV.setIcon(mActivityForQuickAction.getResources().getDrawable(R.drawable.ic_punti_vendita));
			
			ActionItem aiCN = new ActionItem();
			aiCN.setTitle("Carta Nectar");
			aiCN.setIcon(mActivityForQuickAction.getResources().getDrawable(R.drawable.ic_carta_nectar));
			
			ActionItem aiContatti = new ActionItem();
			aiContatti.setTitle("Contatti");
			aiContatti.setIcon(mActivityForQuickAction.getResources().getDrawable(R.drawable.ic_contatti));

            ActionItem aiQR = new ActionItem();
            aiQR.setTitle("QR Code");
            aiQR.setIcon(mActivityForQuickAction.getResources().getDrawable(R.drawable.ic_qrcode));

            ActionItem aiPreferiti = new ActionItem();
            aiPreferiti.setTitle("Preferiti");
            aiPreferiti.setIcon(mActivityForQuickAction.getResources().getDrawable(R.drawable.ic_preferiti));

            ActionItem aiUtente = new ActionItem();
            aiUtente.setTitle("Utente");
            aiUtente.setIcon(mActivityForQuickAction.getResources().getDrawable(R.drawable.ic_utente));

            ActionItem aiCredits = new ActionItem();
            aiCredits.setTitle("Credits");
            aiCredits.setIcon(mActivityForQuickAction.getResources().getDrawable(R.drawable.ic_credits));
            
            navigationBar = new Menu(mActivityForQuickAction);

			// aggiungo i button
			navigationBar.addActionItem(aiHome);
			navigationBar.addActionItem(aiOfferte);
			navigationBar.addActionItem(aiPremi);
			navigationBar.addActionItem(aiNews);
			navigationBar.addActionItem(aiPV);
			navigationBar.addActionItem(aiCN);
			navigationBar.addActionItem(aiContatti);
			navigationBar.addActionItem(aiQR);
			navigationBar.addActionItem(aiPreferiti);
			navigationBar.addActionItem(aiUtente);
			navigationBar.addActionItem(aiCredits);
		}
	}


	public static void downloadAndSaveImageFromURL(URL imageURL, File destination, String postData) {
				
		Log.i("downloadAndSaveImageFromURL", "'" + imageURL + "'");
		try {
			
			HttpURLConnection conn = (HttpURLConnection) imageURL.openConnection();
			
			// With a body the request is a POST. Without one it is left as the default GET.
			if (postData != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				OutputStream postOut = new BufferedOutputStream(conn.getOutputStream());
		        postOut.write(postData.getBytes());
		        postOut.close();
			}

			// Asking for the response code sends the request and waits for the reply before the
			// body is read.
			conn.getResponseCode();
			
            InputStream inputStream = conn.getInputStream();			
			
			FileOutputStream fileOut = new FileOutputStream(destination);
			byte[] buffer = new byte[1024];
			int len;
			try {
				// Copies the body in 1 KB chunks until the stream reports no more data.
				while ((len = inputStream.read(buffer)) > 0) {
					fileOut.write(buffer, 0, len);
				}
			} catch (IOException e) {
				// A body cut short leaves no partial file behind.
				destination.delete();
				throw e;
			} finally {
				fileOut.close();
				inputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static Location getLocation() {
		return mLocation; 
	}
	
	/* methods usati in altri activities */
	
	/**
	 * Imposta il nome della pagina nell'header
	 * 
	 * @param activity
	 * @param pageName
	 */
	protected static void setPageName(final Activity activity, String pageName) {
		TextView tv = ((TextView) activity.findViewById(R.id.page_name));
		tv.setTypeface(getNectarTypeface(activity));
		tv.setText(pageName);
	}
	
	/**
	 * HEADER manage logo and points
	 * 
	 * @param activity
	 * @param pageId
	 */
	protected static void manageLoginUI(final Activity activity, final String pageId) {
		final Activity currentActivity = activity;
		Button loginButton = (Button) activity.findViewById(R.id.header_login_button);

		if (!isLogged()) {

			View.OnClickListener onclick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// salva click sulla pagina
					StatsSQLiteHandler ssh = new StatsSQLiteHandler(activity);
					ssh.saveClickLogin(pageId);
					
					// fai il login
					currentActivity.startActivity(new Intent(currentActivity, LoginActivity.class));
				}
			};
			loginButton.setOnClickListener(onclick);

		} else {
			// Only the logged-in branch checks for a missing login button. The logged-out branch
			// assumes the layout has one.
			if (loginButton != null) {
				// l'utente è loggato, inizializzo la ui dei punti
				ViewGroup parent = (ViewGroup)loginButton.getParent();
				// The index is kept so that the points view takes exactly the slot the login
				// button had in the header.
				int index = parent.indexOfChild(loginButton);
				parent.removeView(loginButton);
				View pointsView = activity.getLayoutInflater().inflate(R.layout.header_points, parent, false);
				parent.addView(pointsView, index);
				
				// tipo di numerazione 80.002
				NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.GERMAN);
				
				// inizializzo i punti dell'utente
				TextView pointsText = (TextView) pointsView.findViewById(R.id.header_points);
				pointsText.setTypeface(getNectarTypeface(activity));
				// mPoints must hold a whole number as text, otherwise new Long throws
				// NumberFormatException. With German grouping, "80002" is shown as "80.002".
				pointsText.setText(numberFormat.format(new Long(mPoints)));
			}
		}
	}

	/**
	 * OnCreate method all activities have something in common can be stored here
	 * 
	 * @param activity
	 */
	public static void manageApplicationHeader(final Activity activity, String pageName, final String pageId) {
		setPageName(activity, pageName);
		
		// inizializza i button in alto del layout
		if (!(activity instanceof LoginActivity)) {
			manageLoginUI(activity, pageId);
		}
	}

	/**
	 * Salva il cursor per l'activity corrente
	 * @param cursor
	 */
	protected void saveCursor(Cursor cursor) {
		actualCursor = cursor;
	}
	
	/**
	 * Restituisce il cursor attuale
	 * @return cursor
	 */
	protected Cursor getCursor() {
		return actualCursor;
	}
	
	/**
	 * Salva lo sponsor_id scelto nella home page
	 * @param id
	 */
	protected static void saveSponsorID(int id) {
		sponsorID = id;
	}
	
	/**
	 * Restituisce lo sponsor_id salvato per utilizzarlo nella listview delle offerte
	 * @return sponsorID
	 */
	public static int getSponsorID() {
		return sponsorID;
	}
	
	/**
	 * Restituisce lo storeID preso dall'offerta per utilizzarlo nella listview dei negozi
	 * @return storeID
	 */
	public static String getStoreID() {
		return storeID;
	}
	
	/**
	 * Restituisce l'offertaID preso dal negozio per utilizzarlo nella pagina dell'offerta
	 * @return offertaID
	 */
	public static String getOffertaID() {
		return offertaID;
	}

	/**
	 * toast
	 */
	public static void showAlert(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Show loading dialog
	 * @param context
	 * @return isAlreadyOpened
	 */
	public static boolean showLoading(Context context, String message) {
		
		// Returns true when a dialog is already showing. In that case the new message is not
		// applied and no second dialog is opened.
		boolean isOpenedYet = true;
		
		if (mProgressDialog == null) {
			
			isOpenedYet = false;
			
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View layout = inflater.inflate(R.layout.progress_dialog, null);
			
			TextView text = (TextView) layout.findViewById(R.id.message);
			text.setText(message);
				    	    
		    AlertDialog.Builder builder = new AlertDialog.Builder(context);
		    builder.setView(layout);
            mProgressDialog = builder.create();
            mProgressDialog.show();
 
		}

        return isOpenedYet;

	}
	
	/**
	 * Remove loading dialog
	 */
	public static void removeLoading() {
        if(mProgressDialog != null){
        	mProgressDialog.dismiss();
        	// Nulling the field lets the next showLoading create a fresh dialog. A second
        	// removeLoading call does nothing.
        	mProgressDialog = null;
        }
	}
	
	/**
	 * Start the detail activity passing the BaseSQLiteHandler
	 * @param dettaglioClass
	 * @param context
	 * @param cursor
	 * @param type
	 * @param sqlite
	 */
	@SuppressWarnings("rawtypes")
	public static void startDettaglio(Class dettaglioClass, Context context, Cursor cursor, int type, BaseSQLiteHandler sqlite) {
		
		dettaglioType = type;
		actualCursor = cursor;
		actualSQLHandler = sqlite;
		
		// The row position is captured now because the cursor is shared through a static field,
		// and the detail screen reads cursorIndex rather than the cursor's current position.
		cursorIndex = cursor.getPosition();
		
		Intent dettaglioIntent = new Intent(context, dettaglioClass);
		
		context.startActivity(dettaglioIntent);
	}
	
	/**
	 * Start OfferteSubActivity from sponsor_id
	 * @param context
	 * @param sID
	 */
	public static void startOfferteFromSponsorID(Context context, int sID) {
		
		sponsorID = sID;

		// "0" means no store filter, so the offers query joins on the sponsor only.
		storeID = "0"; // setto a 0 il valore di storeID per la tabella 
		               // per il join della get_offerte_result
		
		Intent offerteIntent = new Intent(context, OfferteSubActivity.class);
		
		context.startActivity(offerteIntent);
	}
	
	/**
	 * Start OfferteSubActivity from store_id
	 * @param context
	 * @param sID
	 */
	public static void startOfferteFromStore(Context context, String sID) {
		
		// Zero means no sponsor filter, so the offers query joins on the store only.
		sponsorID = 0; // setto a 0 il valore di sponsor_id per la tabella 
        // per il join della get_offerte_result
    
		storeID = sID;
		Intent offerteIntent = new Intent(context, OfferteSubActivity.class);
		
		context.startActivity(offerteIntent);
	}
	

    /**
     * Start PuntiVenditaActivity senza offerta
     * @param context
     */
	public static void startPuntiVendita(Context context) {
		
		// "0" means the shop list is opened without an offer filter.
		offertaID = "0";
		
        Intent offerteIntent = new Intent(context, PuntiVenditaActivity.class);
		
		context.startActivity(offerteIntent);
		
	}
	
	
	/**
	 * Start PuntiVenditaActivity from offerta_id
	 * @param context
	 * @param offID
	 */
	public static void startPuntiVenditaFromOfferteID(Context context, String offID) {
		
		offertaID = offID;
		
		Intent offerteIntent = new Intent(context, PuntiVenditaActivity.class);
		
		context.startActivity(offerteIntent);
		
	}
	
	/**
	 * Start RequestActivity da Rewards
	 * @param context
	 * @param rewardsId
	 */
	public static void startRewardsRequest(Context context, String rewardsId) {
		
		mRewardsID = rewardsId;
		
		Intent i = new Intent(context, RewardsRequestActivity.class);
		context.startActivity(i);
	}
	
	/**
	 * Start QRActivity
	 * @param context
	 * @param url
	 */
	public static void startQRCodeViewerFromURL(Context context, String url) {
		Intent i = new Intent(context, QRActivity.class);
		i.putExtra("url", url);
		
		Tracker tracker = Tracker.getInstance(context);
		tracker.trackPage("/qr_code/" + url);
		
		context.startActivity(i);
	}
	
	/**
	 * Restituisce l'id delle rewards necessario per la pagina di Request
	 * @return Rewards ID
	 */
	public static String getRewardsID() {
		return mRewardsID;
	}
	
	/**
	 * Funzione per inserire il testo html nel webview
	 * @param wv
	 * @param htmlContent
	 */
	public static void insertHTML(WebView wv, String htmlContent) {

		// disable drag
		wv.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View view, MotionEvent motionEvent) {
		        // Returning true consumes move events, which stops the page from being dragged or
		        // scrolled. Taps and other events still reach the WebView.
		        return motionEvent.getAction() == MotionEvent.ACTION_MOVE;
		    }
		});
		
		Log.i("testo", htmlContent);
		
        // loadDataWithBaseURL takes the content as it is, so "%" and "#" stay text.
        wv.loadDataWithBaseURL(null, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + htmlContent, "text/html", "UTF-8", null);	

	}
	
	public static boolean isPositionProviderAvailable() {
		// This stays false until startLookingForPosition has set up the location manager.
		return mLocationManager == null ? false : mLocationManager.isProviderEnabled(LOCATION_PROVIDER);
	}
	
	public static boolean isPositionAvailable() {
		// This turns true with the last known fix or with the first update from the listener.
		return mLocation != null;
	}
	
	/**
	 * start looking for position (consigliabile inizializzare all'interno dell'activity
	 * piu' in alto possibile, per fare in modo di hare un fix veloce sulla posizione)
	 * @param context
	 */
	public static void startLookingForPosition(Context context) {
		
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// A new start replaces the listener of the one before.
		if (mLocationListener != null) mLocationManager.removeUpdates(mLocationListener);
		
		// test posizione
		Log.i("isProviderEnabled", ""+isPositionProviderAvailable());
		
		mLocationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				Log.i("POSITION", "xxx");
				mLocation = location;
			}
		
			public void onStatusChanged(String provider, int status, Bundle extras) {}
		
			public void onProviderEnabled(String provider) {}
		
			public void onProviderDisabled(String provider) {}
		};
		
		// Zero minimum time and zero minimum distance ask for every update the network provider
		// delivers.
		mLocationManager.requestLocationUpdates(LOCATION_PROVIDER, 0, 0, mLocationListener);
		// The last known fix is used until the first update arrives. It may be null, and
		// isPositionAvailable then reports false.
		mLocation = mLocationManager.getLastKnownLocation(LOCATION_PROVIDER);
		
		Log.i("getLastKnownLocation", "" + mLocation);
		
	}
	
	/**
	 * Metodo per copiare un db dagli assets dell'app nel path di destinazione
	 * 
	 * @param context
	 * @param src
	 * @param destination
	 * @throws IOException
	 */
	public static void copyDBFromAssets(Context context, String src, String destination) throws IOException {
		//Open your local db as the input stream
		InputStream myInput = context.getAssets().open(src);
		
		Log.i("test - copyDBFromAssets", src);
		Log.i("test - copyDBFromAssets", destination);

		//Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(destination);

		//transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		try {
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
		} finally {
			//Close the streams
			myOutput.close();
			myInput.close();
		}
	}
	
	/**
	 * returns the local path of a url for chaching
	 * @param context
	 * @param urlString
	 * @return localPath
	 * @throws MalformedURLException
	 */
	public static String getLocalPath(Context context, String urlString) throws MalformedURLException {
    	String localFileName;
		URL parsedUrl = new URL(urlString);
		// Only the last path segment names the cached file. For example, "/img/logo.png" gives
		// "logo.png". A trailing "/" is dropped by split, so "/img/" gives "img". The query string
		// takes part in the split as well, so it can end up in the file name.
		String[] components = parsedUrl.getFile().split("/");
		
		// encodo il nome_file in UTF-8
		try {
			// Encoding keeps characters such as spaces out of the file name; "a b.png" becomes
			// "a+b.png".
			localFileName = URLEncoder.encode(components[components.length - 1], "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// non dovrebbe capitare mai
			localFileName = components[components.length - 1];
		}
		
		String cacheDirName = null;
		// When external storage is mounted, files are cached under its Nectar folder, which is
		// created on demand. Otherwise they go to the app's internal cache directory.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// se la SD è montata
			cacheDirName = Environment.getExternalStorageDirectory() + "/Nectar/";
			File cacheDir = new File(cacheDirName);
			if( !cacheDir.exists() ) {
				cacheDir.mkdirs();
			}
		} else {
			// storage interno
			cacheDirName = context.getCacheDir().toString() + "/";
		}
		
		return cacheDirName + localFileName;
	}
	
    /**
     * Metodo per formattare una data propria dal webService in arrivo.
     * La data viene poi formattata secondo le INPUT_DATE_FORMAT e OUTPUT_DATE_FORMAT
     * @param originalDate
     * @return Data formattata
     */
	public static String formatDate(String originalDate){
		// Converts the web-service format to the display format, for example "2014-07-10 15:30:00"
		// to "10/07/2014".
		return formatDateWithFormats(	NectarApplication.INPUT_DATE_FORMAT,
										NectarApplication.OUTPUT_DATE_FORMAT,
										originalDate );
	}
	
	private static String formatDateWithFormats(String input, String output, String originalDate) {
        // A new SimpleDateFormat is made on every call, so no formatter instance is shared between
        // calls.
        SimpleDateFormat curFormater = new SimpleDateFormat( input );
        Date date;
		try {
            // A null date formats as the current date and time.
            if(originalDate != null) {
                date = curFormater.parse(originalDate);
            } else {
                date = new Date();
            }
		} catch (ParseException e) {
			e.printStackTrace();
			return "19/7/1936";
		}

		return new SimpleDateFormat(output).format(date);
	}

	/**
	 * Converts in the opposite direction. With no time in the input the result is midnight:
	 * "10/07/2014" becomes "2014-07-10 00:00:00".
	 */
	public static String formatDateForInput(String originalDate) {
		return formatDateWithFormats(NectarApplication.OUTPUT_DATE_FORMAT,
				NectarApplication.INPUT_DATE_FORMAT,
				originalDate );
	}
	
	
	
	/**
	 * method for sending mail
	 * @param context
	 * @param mail TO address
	 * @param subject subject line
	 * @param body mail body
	 */
	public static void sendMail(Context context, String mail, String subject,
			String body) {

		// prepare mail intent
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// The type only steers which apps the chooser offers. Address, subject and body travel as
		// extras.
		emailIntent.setType("plain/text");

		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { mail });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		
		// show the intent
		context.startActivity(Intent.createChooser(emailIntent,"Send mail..."));
	}

	/**
	 * authorize on facebook and open the publish dialog
	 * 
	 * @param activity
	 * @param title
	 * @param caption
	 * @param picURL
	 */
	public static void callFacebook(final Activity activity, final String title,
			final String caption, final String picURL) {

		Log.i("FB", "callFacebook");

		mFacebook.authorize(activity, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				// The same listener is passed to both authorize and the publish dialog. A bundle
				// that contains "post_id" is therefore the result of a finished publish and must
				// not open the dialog again. An empty bundle opens nothing.
				if (!values.isEmpty() && !values.containsKey("post_id")) {
					try {
						Bundle parameters = new Bundle();
						parameters.putString("message", "this is a test");
						parameters.putString("caption", caption);
						parameters.putString("picture", picURL);
						parameters.putString("name", title);
						parameters.putString("link", "http://www.loyalty.example");
						mFacebook.dialog(activity, "stream.publish", parameters, this);
					} catch (Exception e) {
						Log.i("#### FB", e.getMessage());
					}
				}
			}

			@Override
			public void onFacebookError(FacebookError error) {
				Log.i("#### FB", "FacebookError: " + error);
			}

			@Override
			public void onError(DialogError e) {
				Log.i("#### FB", "DialogError: " + e);
			}

			@Override
			public void onCancel() {
			}
		});
	}

	public static void authorizeFacebook(int requestCode, int resultCode, Intent data) {
		// This has to be called from the calling activity's onActivityResult, so that the
		// authorize flow started in callFacebook can finish.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Restituisce il device id del telefono
	 * @param context
	 */
	public static String getDeviceID(Context context) {
		Log.i("device id ",""+((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

	}
	
	/**
	 * Make a call
	 * 
	 * @param context
	 * @param number
	 */
	public static void doCall(Context context, String number) {
		try {
			Intent i = new Intent(Intent.ACTION_DIAL);
			// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
			// If no app can handle it, a toast with the number is shown.
			i.setData(Uri.parse("tel:" + number));
			context.startActivity(i);
		} catch (final Exception e) {
			showAlert(context, context.getString(R.string.errore_chiamata) + " " + number);
		}
	}
	
	/**
	 * call Nectar
	 * @param context
	 */
	public static void doNectarCall(Context context) {
		SponsorSQLiteHandler sponsorsSQLite = new SponsorSQLiteHandler(context);
		doCall(context, sponsorsSQLite.getNectarNumber());
	}
	/**
	 * nega l'indicizzazione dei file presenti in Nectar (li nasconde a mediascanner)
	 * @param context
	 */
	public static void checkMedia(Context context) {
		Log.i("Media", "faccio il chk ");
		// creo la directory se sdcard è presente
		String cacheDirName = null;
		String filename =  ".nomedia";
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			
			// se la SD è montata
			cacheDirName = "" + Environment.getExternalStorageDirectory();
			File cacheDir = new File(cacheDirName + "/Nectar");
			Log.i("Media", "sd montata");
			if( !cacheDir.exists() ) {                  
				cacheDir.mkdirs(); 
				Log.i("Media", "creo directory");
			}
		} else {
			
			// storage interno
			cacheDirName = context.getCacheDir().toString();
						
		}		
		
		Log.i("Media nome dir",cacheDirName + "/Nectar/" + filename);
		// A ".nomedia" file in the Nectar folder keeps the media scanner from indexing the cached
		// images. The folder itself has to exist already for createNewFile to succeed.
		File file = new File(cacheDirName + "/Nectar/" + filename);
		
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Check network conection
	 * @param cm
	 * @return isConected
	 */
	public static boolean haveNetworkConnection(ConnectivityManager cm) {
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;
	    
	    // The result is true if any network reported as WIFI or MOBILE is connected. Other network
	    // types are not counted.
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	                haveConnectedWifi = true;
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected())
	                haveConnectedMobile = true;
	    }
	    return haveConnectedWifi || haveConnectedMobile;
	}
	
	/** utility method for version name */
	public static String getVersionName(Context context, Class cls) {
		String versionName = null;
	    try {
	        ComponentName comp = new ComponentName(context, cls);
	        PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
	        versionName = pinfo.versionName;
	    } catch(PackageManager.NameNotFoundException e){
	    	
	    }
	    // Returns null when the package cannot be found.
	    return versionName;
	}
}
