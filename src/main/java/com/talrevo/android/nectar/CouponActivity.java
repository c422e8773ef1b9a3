/*
 * Shows the remote coupon page in a JavaScript-enabled WebView, with a blocking progress dialog
 * until the first page finishes. The NectarPrefs "offerteDistance" value picks which of two coupon
 * addresses to load. Every load sends an X-UI-Device header, including links the user follows. The
 * static pd is shared with the page-finished callback and dismissed again in onDestroy.
 */
package com.talrevo.android.nectar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.talrevo.android.nectar.utility.NectarApplication;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class CouponActivity extends Activity {
	private WebView wv;
	private ProgressBar progressBar;
	/**
	 * Static so the WebViewClient callback can reach it as CouponActivity.pd.
	 */
	public static ProgressDialog pd;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon);
		NectarApplication app = (NectarApplication) getApplicationContext();

		NectarApplication.manageApplicationHeader(this, "Coupon", "");
		wv = (WebView) findViewById(R.id.coupon_webview);
		progressBar = (ProgressBar) findViewById(R.id.coupon_progressbar);
		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);

		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("X-UI-Device", "Mobile");

		pd = ProgressDialog.show(this, null, null, true, false);
		pd.setContentView(R.layout.progress);

		SharedPreferences settings = getSharedPreferences("NectarPrefs", MODE_PRIVATE);
		String distance = settings.getString("offerteDistance", NectarApplication.PREF_DEFAULT_NEAR);
		// Only the exact string "40000" selects the first address. Any other stored or default
		// value selects the second.
		if (distance.equals("40000")) {
			wv.loadUrl("https://cms.loyalty.example/coupon", extraHeaders);
		} else {
			wv.loadUrl("https://www.loyalty.example/coupon", extraHeaders);
		}

		CookieManager.getInstance().setAcceptCookie(true);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links load inside this WebView, with extraHeaders too.
				view.loadUrl(url, extraHeaders);
				return true;
			}

			@Override
			public void onPageFinished(WebView wv, String url) {
				// Runs on every finished page, so the dialog may be dismissed more than once.
				CouponActivity.pd.dismiss();
			}
		});
		wv.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// Activities and WebViews measure progress with different
				// scores.
				// The progress meter will automatically disappear when we reach
				// 100%
				CouponActivity.this.setTitle("downloading..." + progress + "%");
				// WebView progress runs from 0 to 100, while the activity progress scale runs from
				// 0 to 10000. For example, 50 becomes 5000.
				CouponActivity.this.setProgress(progress * 100);
				if (progress == 100) {
					CouponActivity.this.setTitle(R.string.app_name);
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Dismisses the dialog before the window goes away, even if no page ever finished.
		pd.dismiss();
		super.onDestroy();
	}
}
