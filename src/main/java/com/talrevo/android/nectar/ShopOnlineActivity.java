/*
 * Shows the online shop in an embedded WebView with JavaScript and zoom enabled, sending an
 * X-UI-Device header on the first load and on each followed link. The stored offerteDistance
 * preference picks which of two shop hosts is loaded. A progress dialog that cannot be cancelled
 * covers the screen until a page finishes, and the title shows the load percentage until it
 * reaches 100.
 */
package com.talrevo.android.nectar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.talrevo.android.nectar.utility.NectarApplication;

import java.util.HashMap;

public class ShopOnlineActivity extends Activity {	
	private ProgressBar 		progressBar;
	private WebView 			wv;
	private ProgressDialog 		pd;    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
        setContentView(R.layout.shop_online);
        
        NectarApplication nectarApplicationInstance = (NectarApplication)getApplicationContext();
        NectarApplication.manageApplicationHeader(ShopOnlineActivity.this, "Shop Online", "");
        
        wv = (WebView) findViewById(R.id.shop_online_webview);
        progressBar = (ProgressBar) findViewById(R.id.shop_online_progressbar);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setBuiltInZoomControls(true);
        
        HashMap<String, String> extraHeader = new HashMap<String, String>();
        extraHeader.put("X-UI-Device", "Mobile");
        
        // Indeterminate and not cancelable, so only onPageFinished or onDestroy dismiss it.
        pd = ProgressDialog.show(ShopOnlineActivity.this, null, null, true, false);
        pd.setContentView(R.layout.progress);
        
        SharedPreferences pref = getSharedPreferences("NectarPrefs", MODE_PRIVATE);
		String offerteDistance = pref.getString("offerteDistance", NectarApplication.PREF_DEFAULT_NEAR);
        
		// Exact string match: only a stored value of exactly "40000" selects the first host; an
		// unset preference falls back to the default value.
		if (offerteDistance.equals("40000")){
			wv.loadUrl("https://cms.shop.example/shoponline", extraHeader);
		}else{
			wv.loadUrl("https://www.shop.example/shoponline", extraHeader);
		}
		
		CookieManager.getInstance().setAcceptCookie(true);	    
	    
	    wv.setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view, String url) {				
				// Every followed link is reloaded inside this WebView, with the extra header,
				// instead of leaving it; returning true marks the load as handled here.
				view.loadUrl(url, extraHeader);
				return true;
			}
			
			public void onPageFinished(WebView wv, String url) {
				pd.dismiss();
			}
		});
	    
	    wv.setWebChromeClient(new WebChromeClient() {
	    	public void onProgressChanged(WebView view, int progress) {
	    		// Show the loading percentage in the title
	    		ShopOnlineActivity.this.setTitle("downloading..." + progress + "%");
	    		// Window progress runs from 0 to 10000, so a page progress of 50 becomes 5000.
	    		ShopOnlineActivity.this.setProgress(progress * 100);
		
	    		// Return the app name after finish loading
	    		if(progress == 100)
	    		{
	    			ShopOnlineActivity.this.setTitle(R.string.app_name);
	    			progressBar.setVisibility(ProgressBar.INVISIBLE);
	    		}
	    	}
	    });	    	    
    }

	@Override
	protected void onDestroy() {
		// Dismissed here as well in case the activity ends before any page finishes loading.
		pd.dismiss();
		super.onDestroy();
	}
}
