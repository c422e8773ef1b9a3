/*
 * Runs one HTTP GET or form-encoded POST off the main thread, reads the body as a string and
 * passes it, with id, to the subclass's manageResponse. Any exception from the request or from
 * manageResponse is stored. Back on the main thread, a stored exception goes to the delegate's
 * handleError instead of doProcessing.
 */
package com.talrevo.android.nectar.handler;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

abstract public class RemoteHandler<Result> extends AsyncTask<String, Integer, Result> { 
	
	private static int GET = 0;
	private static int POST = 1;
	/**
	 * Written on the background thread and read in onPostExecute; when it is non-null, the result
	 * is dropped and handleError is called.
	 */
	private Exception exception = null;
	 
	/**
	 * Form fields for POST; each post call adds one pair.
	 */
	private List<NameValuePair> nameValuePairs;	
	
	private int method = GET;
	private int id;
	private RemoteHandlerDelegate delegate;
	
	public interface RemoteHandlerDelegate {		
		public void handleError(Exception e);
		public void doProcessing(Object o, int id);
	}
	
	public RemoteHandler(RemoteHandlerDelegate delegate) {
		this(delegate,0);
	}
	
	public RemoteHandler(RemoteHandlerDelegate delegate, int id) {
		nameValuePairs = new ArrayList<NameValuePair>(1);
		this.delegate = delegate;
		this.id = id;
	}
	
	protected HttpResponse doPost(String URL) throws IOException {
		HttpClient httpclient = new DefaultHttpClient();		
		HttpPost httppost = new HttpPost(URL);
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		httppost.getParams().setParameter("http.protocol.expect-continue", false);
		return httpclient.execute(httppost);
	}
	
	protected HttpResponse doGet(String URL) throws IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(URL);
		return httpclient.execute(httpget);
	}
	
	protected abstract Result manageResponse(String r, int id) throws Exception;
	
	@Override
	protected Result doInBackground(String... URL) {
		Result object = null;
		 try {
			 // Only the first URL argument is used.
			 HttpResponse resp = (method == GET) ? doGet(URL[0]) : doPost(URL[0]);
			 String response = EntityUtils.toString(resp.getEntity());
			 object = manageResponse(response,id);	
		 } catch(Exception e) {
			 Log.e("RemoteHandler", "An error occoured");
			 e.printStackTrace();
			 exception = e;
		 }		
		 return object;
	}
	
	protected void onProgressUpdate(Integer progress) {
	}

	protected void onPostExecute(Result object) {
		// Without a delegate, the result is dropped.
		if (delegate != null){
			if (exception != null) {
				delegate.handleError(exception);
			} else {
				delegate.doProcessing(object,id);
			}
		}
	}
	
	public void get(String URL) {
		method = GET;
		// An AsyncTask executes only once, so each instance serves a single get or post call.
		execute(URL);
	}
	
	public void post(String URL, String key, String value) {
		method = POST;
		nameValuePairs.add(new BasicNameValuePair(key, value));
		execute(URL);
	}

}
