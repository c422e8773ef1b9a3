/*
 * Shows a layout whose WebView loads a fixed remote chat page as soon as the activity is created.
 */
package com.talrevo.android.nectar;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class ChatActivity extends Activity {

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.chat);
		
		WebView wv = (WebView) findViewById(R.id.chatWebView);
		
		wv.loadUrl("http://chat-help.example/cgi-bin/support.cfg/php/enduser/chat.php");
	}

}
