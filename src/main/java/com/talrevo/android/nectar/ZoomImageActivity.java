/*
 * Shows one image loaded from the URL in the url extra. With no extras nothing is loaded, and any
 * exception from finding the view or loading the image is ignored, leaving the screen without an
 * image.
 */
package com.talrevo.android.nectar;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.talrevo.android.nectar.utility.NectarApplication;

public class ZoomImageActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zoom);
	    
		NectarApplication.manageApplicationHeader(ZoomImageActivity.this, "", "");		
		 
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String URL = extras.getString("url");
            try{
			   	ImageViewURL img = (ImageViewURL) findViewById(R.id.zoomImage);
			    img.setImageURL(URL);
            }
			catch (Exception e){
			}
        }
	}
	
	public void showMenu(View view) {
		NectarApplication.showMenu(this);
	}		
}
