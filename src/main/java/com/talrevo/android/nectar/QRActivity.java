/*
 * Loads the URL passed in the intent extra "url" into a WebView. Load progress appears in the
 * window's progress bar, and any load error shows an alert. savePreferito stores the same URL as a
 * favourite. Without extras nothing is loaded and mUrl stays null.
 */
package com.talrevo.android.nectar;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talrevo.android.nectar.handler.QRSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.Tracker;

public class QRActivity extends Activity {

	private String mUrl;
	Tracker tr;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The tracker obtained here is stopped in onDestroy.
		tr=Tracker.getInstance(this);
		
		// Window features must be requested before setContentView adds content, which is why this
		// call comes first.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.qrcode);

		NectarApplication.manageApplicationHeader(this, "QR Code", "Q2");
		
		Bundle extras = getIntent().getExtras(); 
		if(extras != null) {
			mUrl = extras.getString("url");

			WebView webview=(WebView)findViewById(R.id.qrcodeWebview);	

			final Activity activity = this;
			//show the progress bar
			webview.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {

					// The WebView reports progress from 0 to 100, while the window progress bar
					// runs from 0 to 10000, so it is scaled by 100.
					activity.setProgress(progress * 100);
				}
			});

			webview.setWebViewClient(new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// Any error the WebView reports shows an alert, while the page itself is left
					// as it is.
					NectarApplication.showAlert(QRActivity.this, QRActivity.this.getString(R.string.QR_errore_caricamento));	

				}
			});

			webview.loadUrl(mUrl);
		}
	}

	/**
	 * Saves the URL taken from the intent in onCreate as a favourite, then confirms with an alert.
	 */
	public void savePreferito(View view) {
		new QRSQLiteHandler(this).savePreferito(mUrl);
		NectarApplication.showAlert(this, getString(R.string.salvato_nei_preferiti));
	}
	
	public void showMenu(View view) {
		NectarApplication.showMenu(this);
	}
	
	
	/*
	 * Metodo chiamato quando l'attività viene distrutta: ferma il tracker.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		tr.stop();
	}
	
}
