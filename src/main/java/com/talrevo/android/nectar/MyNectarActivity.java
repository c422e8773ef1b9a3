/*
 * Shows the rewards profile page in a WebView with JavaScript and zoom enabled, sending an
 * "X-UI-Device: Mobile" header on the first load and on every followed link. A non-cancelable
 * progress dialog blocks the screen until a page finishes loading, and the title bar shows load
 * progress. The host is chosen from the saved "offerteDistance" preference.
 */
package com.talrevo.android.nectar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.talrevo.android.nectar.utility.NectarApplication;

import java.util.HashMap;

public class MyNectarActivity extends Activity {
	private WebView wv;
	private ProgressBar progressBar;
	private ProgressDialog pd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_nectar);
		
		NectarApplication appeContext = (NectarApplication)getApplicationContext();
		NectarApplication.manageApplicationHeader(this,"My Rewards","");
		
		wv = (WebView) findViewById(R.id.my_nectar_webview);
		progressBar = (ProgressBar) findViewById(R.id.my_nectar_progressbar);
		WebSettings settings = wv.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		
		HashMap<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("X-UI-Device", "Mobile");
		
		// The dialog is indeterminate and not cancelable. It is dismissed in onPageFinished and
		// again in onDestroy.
		pd = ProgressDialog.show(this, null, null, true, false);
		pd.setContentView(R.layout.progress);
		
		SharedPreferences prefs = getSharedPreferences("NectarPrefs", MODE_PRIVATE);
		String raggio = prefs.getString("offerteDistance", NectarApplication.PREF_DEFAULT_NEAR);
		// Only the exact string "40000" selects the cms host. Any other value, including the
		// default, loads the www host.
		if(raggio.equals("40000"))
			wv.loadUrl("https://cms.rewards-app.example/myrewards/profile",extraHeaders);
		else
			wv.loadUrl("https://www.rewards-app.example/myrewards/profile",extraHeaders);
		
		CookieManager cm = CookieManager.getInstance();
		cm.setAcceptCookie(true);
		
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				  view.loadUrl(url, extraHeaders);
				  return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				pd.dismiss();
			}
		});
		
		wv.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				MyNectarActivity.this.setTitle("downloading..."+progress+"%");
				// Activity.setProgress uses a 0 to 10000 scale, so the WebView's 0 to 100 is
				// multiplied by 100.
				MyNectarActivity.this.setProgress(progress*100);
				if(progress == 100) {
					MyNectarActivity.this.setTitle(R.string.app_name);
					progressBar.setVisibility(ProgressBar.INVISIBLE);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Dismissing here releases the dialog even if no page ever finished loading.
		pd.dismiss();
		super.onDestroy();
	}
}
