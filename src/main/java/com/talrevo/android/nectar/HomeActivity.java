/*
 * Main menu screen. On creation it records an application start, shows counts of new offers and
 * news as badges, enables or greys out the card button depending on login, and applies the app
 * typeface to the menu labels. Each launch method stores a home click through StatsSQLiteHandler
 * and then opens its own screen. The QR button starts a ZXing scan, and onActivityResult passes a
 * decoded result to the QR viewer. Back sends the user to the launcher rather than closing this
 * screen.
 */
package com.talrevo.android.nectar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talrevo.android.nectar.handler.NewsSQLiteHandler;
import com.talrevo.android.nectar.handler.OfferteSQLiteHandler;
import com.talrevo.android.nectar.handler.StatsSQLiteHandler;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.Tracker;

public class HomeActivity extends Activity {

	/**
	 * Holds the dialog returned by IntentIntegrator.initiateScan. ZXing returns a dialog offering
	 * to install a scanner when none is present, and null when the scan started.
	 */
	private AlertDialog mInstallDialog;
	/**
	 * Any nonzero count, for example 3, makes the container visible and writes 3 in the app
	 * typeface; GONE is used so a hidden badge takes no layout space.
	 */
	private void setNumberOnButton(int layoutContainerID, int textID, int number) {
		// A count of zero hides the badge
		if (number == 0) {
			findViewById(layoutContainerID).setVisibility(View.GONE);
		} else {
			findViewById(layoutContainerID).setVisibility(View.VISIBLE);
			((TextView)findViewById(textID)).setText(""+number);
			((TextView)findViewById(textID)).setTypeface(NectarApplication.getNectarTypeface(this));
		}
	}
		 
		/**
		 * Created at the start of onCreate and stopped in onDestroy.
		 */
		private Tracker tr;
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		tr=Tracker.getInstance(this);
		tr.trackPage("/home");
		// Save stats on each new application start
		new StatsSQLiteHandler(HomeActivity.this).saveApplicationStart(	null, "NO", 0, null, null, null);
		// Each start writes two rows: the second passes A0 and S with empty strings where the
		// first passes null.
		new StatsSQLiteHandler(HomeActivity.this).saveApplicationStart(	"A0", "S", 0, "", "", "");
	
	
		super.onCreate(savedInstanceState);
	    // The views looked up below exist only after setContentView.
	    setContentView(R.layout.home);
	    
	    Button logoBt = (Button)findViewById(R.id.header_logo_button);
        logoBt.setVisibility(View.VISIBLE);
	    // Both counts are queried only here in onCreate, so the badges refresh only when the
	    // activity is recreated.
	    setNumberOnButton(R.id.homeContainerRedCircleOfferte, 
	    				  R.id.homeRedTextOfferte,
	    				  new OfferteSQLiteHandler(this).getCountNuovi());
	    setNumberOnButton(R.id.homeContainerRedCircleNews, 
	    				  R.id.homeRedTextNews, 
	    				  new NewsSQLiteHandler(this).getCountNuovi());
	    // Logged-out users see the disabled card icon, matching launchBarcode, which opens nothing
	    // unless the user is logged in.
	    if(NectarApplication.isLogged()){
	    	findViewById(R.id.homeButtonCartaNectar).setBackgroundResource(R.drawable.ic_carta_nectar);
	    	
	    }else{
	    	findViewById(R.id.homeButtonCartaNectar).setBackgroundResource(R.drawable.ic_carta_nectar_disabled);
	    }
    	NectarApplication application = (NectarApplication) getApplicationContext();
        // The shared header gets an empty title and page id M0.
        NectarApplication.manageApplicationHeader(this, "", "M0");
        
    	NectarApplication.setLayoutTypeface(NectarApplication.getNectarTypeface(this),  
               (TextView)findViewById(R.id.homeTextOfferte),
               (TextView)findViewById(R.id.homeTextRewards), 
               (TextView)findViewById(R.id.homeTextNews),
               (TextView)findViewById(R.id.homeTextPuntiVendita),
               (TextView)findViewById(R.id.homeTextCartaNectar),
               (TextView)findViewById(R.id.homeTextContatti),
               (TextView)findViewById(R.id.homeTextQRCode),
               (TextView)findViewById(R.id.homeTextUtente),
               (TextView)findViewById(R.id.homeTextContatti),
               (TextView)findViewById(R.id.homeTextShopOnline),
               (TextView)findViewById(R.id.homeTextMyNectar),
               (TextView)findViewById(R.id.chiSiamo),
               (TextView)findViewById(R.id.privacy),
               (TextView)findViewById(R.id.noteLegali)
        );

	}
	
    public void onPause() {
    	super.onPause();
    	// Asks the VM to collect garbage each time the menu goes to the background.
    	System.gc();
    }
	
	public void showMenu(View view) {
		NectarApplication.showMenu(this);
	}

	/**
	 * Clicking on the buttons of the home menu...
	 */

	private void saveStats(int eventId) {
		// Home clicks use saveClickOnHome, which takes only the event id, unlike the detail
		// screens.
		new StatsSQLiteHandler(HomeActivity.this).saveClickOnHome(	eventId);
	}
	public void launchNews(View view) {
		saveStats(StatsSQLiteHandler.EVENT_ID_ICONA_NEWS);
		Intent newsIntent = new Intent(this, NewsActivity.class);
				
		startActivity(newsIntent);
	}

	public void launchOfferte(View view) {
		saveStats(StatsSQLiteHandler.EVENT_ID_ICONA_OFFERTE);
		Intent offersIntent = new Intent(this, CouponActivity.class);
		startActivity(offersIntent);
	}
	
	public void launchShopOnline(View view) {
		saveStats(StatsSQLiteHandler.EVENT_ID_ICONA_SHOP_ONLINE);
		Intent shopOnLineIntent = new Intent(this, ShopOnlineActivity.class);
		startActivity(shopOnLineIntent);
	}
	
	public void launchMyNectar(View view) {
		saveStats(StatsSQLiteHandler.EVENT_ID_ICONA_MY_NECTAR);
		Intent myNectarIntent = new Intent(this, MyNectarActivity.class);
		startActivity(myNectarIntent);
	}
	
	public void launchRewards(View view) {
		saveStats(StatsSQLiteHandler.EVENT_ID_ICONA_PREMI);
		Intent rewardsIntent = new Intent(this, PremiActivity.class);
		startActivity(rewardsIntent);
	}

	public void launchUser(View view) {
		saveStats(StatsSQLiteHandler.EVENT_ID_ICONA_UTENTE);
		Intent userIntent = new Intent(this, UserActivity.class);
				
		startActivity(userIntent);
	}
	
	public void launchPreferiti(View view) {
	}
	
	public void launchPuntiVendita(View view) {
		saveStats(StatsSQLiteHandler.EVENT_ID_ICONA_STORES);
		NectarApplication.startPuntiVendita(this);
	}
	
	public void launchContatti(View view) {
		saveStats(StatsSQLiteHandler.EVENT_ID_ICONA_CONTATTI);
		Intent contattiIntent = new Intent(this, ContattaActivity.class);
		startActivity(contattiIntent);
	}
	
	public void launchAbout(View view) {
		saveStats(StatsSQLiteHandler.EVENT_ID_LINK_CHI_SIAMO);
		Intent intent = new Intent(this, AboutActivity.class);		
		startActivity(intent);
	}
	
	public void launchPrivacy(View view) {
		saveStats(StatsSQLiteHandler.EVENT_ID_LINK_PRIVACY);
		Intent intent = new Intent(this, PrivacyActivity.class);		
		startActivity(intent);
	}
	
	public void launchNoteLegali(View view) {
		saveStats(StatsSQLiteHandler.EVENT_ID_LINK_NOTE_LEGALI);
		Intent intent = new Intent(this, NoteLegaliActivity.class);		
		startActivity(intent);
	}
	
	public void launchBarcode(View view) {
		saveStats(StatsSQLiteHandler.EVENT_ID_ICONA_CARTA);
		// A logged-out tap still records the click but opens nothing.
		if (NectarApplication.isLogged()) {		
			Intent intent = new Intent(this, BarcodeActivity.class);		
			startActivity(intent);
		}
	}

	public void launchQRCode(View view) {
		
		// The QR page view is sent before the scanner starts.
		Tracker.getInstance(this).trackPage("/qr_code");
		mInstallDialog = IntentIntegrator.initiateScan(this);
	}
	
	/**
	 * Results are parsed only as scans. The contents open in the QR viewer only if no install
	 * dialog has been stored and a format name came back.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	      if (scanResult != null ){
	    	  if(mInstallDialog == null && scanResult.getFormatName()!=null){
	    		  Log.i("SCAN RESULT", scanResult.getFormatName()+": "+scanResult.getContents());
	    		  NectarApplication.startQRCodeViewerFromURL(this,scanResult.getContents());
	    	  }
	    	  
	      }
	      
	}
	
	@Override
	public void onBackPressed() {
		// Starts the launcher in a new task instead of calling super, so this activity stays on
		// the back stack and the app just goes to the background.
		Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(intent);
	}
	
	@Override
	protected  void onDestroy(){
		super.onDestroy();
		// tr is assigned at the start of onCreate.
		tr.stop();
		
	}
}
