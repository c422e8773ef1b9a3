/*
 * Shows the rewards web page in a WebView, sending an "X-UI-Device: Mobile" header on the first
 * load and on every followed link. The host depends on the "offerteDistance" preference. A
 * blocking ProgressDialog covers the screen until a page finishes loading. Page progress updates
 * the title and the progress bar.
 */
package com.talrevo.android.nectar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.talrevo.android.nectar.utility.NectarApplication;

import java.util.HashMap;
import java.util.Map;

public class PremiActivity extends Activity {
	
	private ProgressBar progressBar;
	 private WebView wv;
	 
	 private ProgressDialog pd ;
	
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.premi);
		
		@SuppressWarnings("unused")
		NectarApplication app = (NectarApplication) getApplicationContext();
	
		NectarApplication.manageApplicationHeader(this, "Premi","");
		
		wv = (WebView)findViewById(R.id.premi_webview);
		progressBar = (ProgressBar)findViewById(R.id.premi_progressbar);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setBuiltInZoomControls(true);
		
		Map<String, String> extraHeader = new HashMap<String, String>();
		extraHeader.put("X-UI-Device", "Mobile");
		
		 // The dialog is indeterminate and cannot be cancelled. It is dismissed in onPageFinished
		 // and again in onDestroy.
		 pd = ProgressDialog.show(this, null,null, true,
				   false);
		 
		  pd.setContentView(R.layout.progress);
		
		final SharedPreferences preferences = getSharedPreferences("NectarPrefs",MODE_PRIVATE);
		String offDistance = preferences.getString("offerteDistance", NectarApplication.PREF_DEFAULT_NEAR);
		// Exact string comparison: only "40000" picks the first host, and any other value,
		// including the default, picks the second.
		if(offDistance.equals("40000")){
			wv.loadUrl("https://cms.rewards.example/premi",extraHeader);
		}else{
			wv.loadUrl("https://www.rewards.example/premi",extraHeader);
		}
		
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		
		wv.setWebViewClient(new WebViewClient()
		   {
		      public boolean shouldOverrideUrlLoading(WebView view, String url)
		      {
		    	  
		         // Every link is loaded again in the same WebView, with the extra header.
		         view.loadUrl(url, extraHeader);
		         return true;
		      }
		      
		      public void onPageFinished(WebView wv,String url){
		    	  pd.dismiss();
		      }
		   });
		
		wv.setWebChromeClient(new WebChromeClient()
		   {
		      public void onProgressChanged(WebView view, int progress)
		      {
		    	 // Window progress runs from 0 to 10000, so a page progress of 50 is sent as 5000.
		    	 PremiActivity.this.setTitle("downloading..." + progress + "%");
		         PremiActivity.this.setProgress(progress * 100);
		         
		         // At 100% the app name is restored as the title and the bar is hidden.
		         if( progress == 100 ){
		        	 PremiActivity.this.setTitle(R.string.app_name);
		        	 progressBar.setVisibility(View.INVISIBLE);
		         }
		      }
		   });
	}

	@Override
	protected void onDestroy() {
		// Also dismissed here, so the dialog is closed even if no page ever finished loading.
		pd.dismiss();
		super.onDestroy();
	}
}
