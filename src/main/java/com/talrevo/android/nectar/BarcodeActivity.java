/*
 * Shows the virtual points card: the screen layout, a header, a page-view event, and a barcode
 * image read from the app's cache directory. The tracker opened in onCreate is stopped in
 * onDestroy.
 */
package com.talrevo.android.nectar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.Tracker;

public class BarcodeActivity extends Activity {
    private Tracker tr;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.barcode);
        tr = Tracker.getInstance(this);
        tr.trackPage("/carta_virtuale");
        // get data from application cache
		
        NectarApplication
                .manageApplicationHeader(this, "Carta Punti", "");
        ImageView barcodeImage = (ImageView) findViewById(R.id.barcode);

        // decodeFile returns null when barcode.png is missing or cannot be decoded, and
        // setImageBitmap(null) then leaves the view with no image rather than failing.
        Bitmap barcodeBitmap = BitmapFactory.decodeFile(getCacheDir() + "/barcode.png");
        barcodeImage.setImageBitmap(barcodeBitmap);
        SharedPreferences settings = getSharedPreferences("NectarPrefs", MODE_PRIVATE);
        settings.getString("lastName", "");
        NectarApplication.getCollName();

    }

    private String capitalize(String str) {
        String lc = str.substring(1).toLowerCase();
        return str.substring(0, 1).toUpperCase() + lc;
    }

    /**
     * Called by the header's menu button to open the shared application menu.
     */
    public void showMenu(View view) {
        NectarApplication.showMenu(this);
    }

    /**
     * Pairs with Tracker.getInstance in onCreate so that the tracker is stopped when the screen is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        tr.stop();
    }
}
