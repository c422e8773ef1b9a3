/*
 * ImageView that shows a picture either from a local file or from a URL. URL loading is handed to
 * the shared ImageViewURLResourceHandler instance, which receives this view so it can set the
 * picture on it.
 */
package com.talrevo.android.nectar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talrevo.android.nectar.handler.ImageViewURLResourceHandler;

import java.net.MalformedURLException;

public class ImageViewURL extends ImageView {
	
	private static ImageViewURLResourceHandler handler;
	protected Context context;
	
	public ImageViewURL(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ImageViewURL(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	public void setBitmap(String localFileName) {
		// decodeFile returns null for a missing or unreadable file, which clears the view.
		Bitmap b = BitmapFactory.decodeFile(localFileName);
		super.setImageBitmap(b);
	}
	
	public void setImageURL(String imageURLPath) throws MalformedURLException {
		ImageViewURLResourceHandler ivurh = ImageViewURLResourceHandler.getInstance(context); 
		ivurh.setResourceForImageViewURL(imageURLPath, this);
	}
}
