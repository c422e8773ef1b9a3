/*
 * Base screen that shows one stored HTML page in a WebView. Subclasses set mTitle and mSection in
 * their constructor, which runs before onCreate. onCreate then uses them for the page-view event,
 * the header and the ContentsSQLiteHandler query.
 */
package com.talrevo.android.nectar;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.talrevo.android.nectar.handler.ContentsSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.Tracker;

public abstract class ContentsActivity extends Activity {

    protected String mTitle;
    protected String mSection;
    private Tracker tr;

    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.contents);
        
        tr = Tracker.getInstance(this);
        tr.trackPage("/" + mTitle);

        ContentsSQLiteHandler sqliteHandler = new ContentsSQLiteHandler(this, mSection);

        // Only the first row is read. An empty result makes moveToPosition(0) return false and the
        // getString(2) below throw.
        Cursor c = sqliteHandler.getContents();
        c.moveToPosition(0);

        Log.i("ContentsActivity", "c " + c.getCount() + " " + c.getColumnCount() + " " + c.getPosition());
        NectarApplication.manageApplicationHeader(this, mTitle, "");

        WebView wv = (WebView) findViewById(R.id.contents_webview);
        
        // The HTML is copied out of column 2 before the cursor is closed, so insertHTML does not
        // depend on the cursor.
        String html = c.getString(2);
        c.close();
        
        NectarApplication.insertHTML(wv, html);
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
