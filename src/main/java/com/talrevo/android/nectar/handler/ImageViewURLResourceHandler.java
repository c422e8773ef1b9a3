/*
 * Shares one download among every image view that asks for the same URL. If the local copy exists
 * the view gets it at once; otherwise the view joins that URL's pending item, and only the first
 * requester starts a background download. When the download finishes on the UI thread, every view
 * on the item receives the local path and the item leaves the pending list. The handler is a
 * single process-wide instance.
 */
package com.talrevo.android.nectar.handler;

import android.content.Context;
import android.os.AsyncTask;

import com.talrevo.android.nectar.ImageViewURL;
import com.talrevo.android.nectar.utility.NectarApplication;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ImageViewURLResourceHandler {

	private static Context context;
	public static ImageViewURLResourceHandler instance;
	
	private ImageViewURLResourceHandler (Context contxt) {
		ImageViewURLResourceHandler.context = contxt;
	}

	/**
	 * Later calls return the existing instance and ignore their context argument.
	 */
	public static synchronized ImageViewURLResourceHandler getInstance(Context context) {
		if(instance == null) {
			instance = new ImageViewURLResourceHandler(context);
		}
		return instance;
	}
	
	/**
	 * Pending downloads, one item per URL, searched one by one by name.
	 */
	private ArrayList<ResourceItem> resources = new ArrayList<ResourceItem>();
	
	/**
	 * A new item is appended to resources; an existing one with the same name gets the delegate.
	 */
	private ResourceItem setDelegateForResource(String name, ImageViewURL delegate) {
		ResourceItem item = new ResourceItem(name);
		if(resources != null)
			for(ResourceItem ri: this.resources) {
				if(ri.name.equals(name)) {
					item = ri;
					break;
				}
			}
			
		item.add(delegate);
		if(item.isFirst()) resources.add(item);
		return item;
	}
	
	public synchronized void setResourceForImageViewURL(String imageURLPath, ImageViewURL imageView) throws MalformedURLException {
		String localFileName = NectarApplication.getLocalPath(ImageViewURLResourceHandler.context, imageURLPath);
		File localFile = new File (localFileName);

		if (!localFile.exists()) {
			ResourceItem item = this.setDelegateForResource(imageURLPath, imageView);
			// isFirst holds only when this view made the item's list one entry long, so one task
			// starts per pending URL.
			if(item.isFirst() == true) {
				AsyncDownloadTask t = new AsyncDownloadTask(localFile, item);
				URL imageURL = new URL(imageURLPath);
				t.execute(imageURL);
			}
			item.add(imageView);
		} else 
			imageView.setBitmap(localFileName);
	}
	
	private class AsyncDownloadTask extends AsyncTask<URL, Void, String> {

		private File f;
		private ResourceItem r;

		public AsyncDownloadTask(File localfile, ResourceItem item) {
			f = localfile;
			r = item;
		}
		
		@Override
		protected String doInBackground(URL... urls) {
			NectarApplication.downloadAndSaveImageFromURL(urls[0], f, null);			
			return "";
		}

		@Override
		protected void onPostExecute(String v) {
			r.notifyDelegates(f.getAbsolutePath());
			// The item is done: its views are let go, and a later request for the same URL
			// downloads again if the file is missing.
			resources.remove(r);
		}
	}
	
	/**
	 * Holds the views waiting on one URL, with the URL as its name.
	 */
	private class ResourceItem {
		
		private ArrayList<ImageViewURL> imageViewURLs = new ArrayList<ImageViewURL>();
		private boolean isEmpty;
		public String name; 

		public ResourceItem(String n) {
			this.name = n;
		}
		
		public void add(ImageViewURL imageView) { this.imageViewURLs.add(imageView); }
		public boolean isEmpty() { return this.imageViewURLs.size() == 0; }
		public boolean isFirst() { return this.imageViewURLs.size() == 1; }
		public void notifyDelegates(String filepath) {
			for(ImageViewURL ivu: this.imageViewURLs) ivu.setBitmap(filepath);
		}
		public void empty() { this.imageViewURLs = null; }		
		
	}

}
