/*
 * Runs an offers-only sync for the logged-in card. It reuses the parent's context, delegate and
 * error reporting, but has its own request, parsing and timestamp. doInBackground reads the card
 * number and that card's last timestamp, posts both, and parses the reply with its own private
 * methods, which do not override the parent's. Offers under "data" go to one OfferteSQLiteHandler
 * with segmentation set. After the parser closes without error, the new timestamp is saved under a
 * key containing the card number, so each card keeps its own.
 */
package com.talrevo.android.nectar.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talrevo.android.nectar.handler.OfferteSQLiteHandler;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

public class NectarDataParserSegmentation extends NectarDataParser
{
	/**
	 * Used only in a log line.
	 */
	private static final int NUMBER_OF_STEPS = 2;
	/**
	 * This field and mContentLength shadow the parent's private fields of the same names, which
	 * this class leaves untouched.
	 */
	private long mStep = 0;
	
	private int mContentLength;
	
	/**
	 * Starts empty, then holds the saved timestamp and, after parsing, the reply's "ts" value.
	 */
	String timestampSegmentation = "";
	String numeroCartaLoggato;
	private SharedPreferences settings;
	
	public NectarDataParserSegmentation( Context c, NectarDataParser.NectarDataParserDelegate d )
	{
		super(c, d);
	}
	
	public void notifyProgressParsing(long progress) 
	{}
	
	public void notifyEndParsing(Exception ex) 
	{}

	@Override
	protected String doInBackground(String... url) 
	{
		Log.i("SEGMENTATION 2", ""+url[0]);

		settings = mContext.getSharedPreferences("NectarPrefs", Context.MODE_PRIVATE);
		numeroCartaLoggato = settings.getString("numeroCartaLoggato", "");

		// With no saved card the number is empty and the key is just the prefix; a card with no
		// timestamp of its own starts from "0".
		timestampSegmentation = settings.getString("timestampSegmentation_"+numeroCartaLoggato, "0");
		
		Log.i("SEGMENTATIONS SYNC", "timestamp of last sync: " +timestampSegmentation);
		
		Log.i("ss arrivo",numeroCartaLoggato+" "+timestampSegmentation);
		
		HttpURLConnection conn = null;
		try
		{
			URL dataURL = new URL(url[0]);

			conn = (HttpURLConnection) dataURL.openConnection();
		    conn.setRequestMethod("POST");
		    conn.setDoOutput(true);
		    conn.setConnectTimeout(90000);
		    conn.setReadTimeout(90000);
		    // Unlike the parent's request, the timestamp is quoted and the card number gets a 04
		    // prefix: for card 123 and timestamp "0" the body is json={"ts":"0" ,
		    // "card_number":"04123" }.
		    String jsonString = "json={\"ts\":\"" + timestampSegmentation + "\" , \"card_number\":\"04" +numeroCartaLoggato+ "\" }";
		    Log.i("SEGMENTATIONS  json",""+jsonString);
		    OutputStream out = new BufferedOutputStream(conn.getOutputStream());
		    out.write(jsonString.getBytes());
		    out.close();
		    
			InputStream is = conn.getInputStream();
			mContentLength = conn.getContentLength();
			
			// Calls this class's private parser, not the parent's.
			parseJsonFromInput(is);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mException = e;	
		}
		finally
		{
			if (conn != null) conn.disconnect();
		}
	
		Log.i("SEGMENTATIONS NectarDataParser", "all finished folks");

		return "";
	}
	
	/**
	 * Parses the top-level fields as the parent does, then saves the timestamp. An exception skips
	 * the save, so the same range is requested again next time.
	 */
	private void parseJsonFromInput(InputStream input) throws Exception
	{
		Log.i("SEGMENTATIONS NectarDataParser", "start parsing");
		
		JsonFactory f = new MappingJsonFactory(); 
		JsonParser jp = f.createJsonParser(input);
	
		try {
			// skip the root START_OBJECT token
			jp.nextToken();
			
			while (jp.nextToken() != JsonToken.END_OBJECT) 
			{
				String fieldName = jp.getCurrentName();
				jp.nextToken();
			
				Log.i("SEGMENTATIONS JSON", "fieldName: " + fieldName);
				
				if (fieldName.equals("ts"))
				{
					timestampSegmentation = jp.getText();
					Log.i("SEGMENTATIONS JSON", "new ts:" +timestampSegmentation);
				}
				else if (fieldName.equals("data"))
				{
					parseDataFromString(jp);
				}
			}
		} finally {
			jp.close();
		}
		
		//-----------------------------------------------------------------
		// aggiorna il timestamp in preferences, solo dopo che le offerte sono salvate
		
		SharedPreferences settings = mContext.getSharedPreferences("NectarPrefs", Context.MODE_PRIVATE);

	    SharedPreferences.Editor editor = settings.edit();
	    
	    // Saved even when the reply had no "data" field, under the card number read at the start
	    // of the run.
	    editor.putString("timestampSegmentation_"+numeroCartaLoggato, timestampSegmentation);
			    
	    // Commit the edits!
	    editor.commit();
		
		Log.i("ss fine",numeroCartaLoggato+" "+timestampSegmentation);
	
		return;
	}
	
	/**
	 * Handles only "offers" and flags the handler for segmentation before the update. Other fields
	 * are passed over, and the same progress count is published again.
	 */
	private void parseDataFromString(JsonParser jParser) throws Exception
	{
		boolean isParsingSuccessful = true;

		OfferteSQLiteHandler osh = new OfferteSQLiteHandler(mContext);

		try
		{
			while (jParser.nextToken() != JsonToken.END_OBJECT) 
			{
				jParser.getCurrentLocation();
				String fieldName = jParser.getCurrentName();

				Log.i("SEGMENTATION JSON PARSING ", "field name: " + fieldName + " at " + mStep + " / " + NUMBER_OF_STEPS);
				
				jParser.nextToken();
	
				if (fieldName.equals("offers"))
				{
					mStep += 1;
					osh.segmentation = true;
					osh.updateByJSON(jParser, true);
				}
				
				publishProgress(mStep);
			}
		}
		catch (Exception e)
		{
			isParsingSuccessful = false;
			Log.i("INTERCEPTED AND RETHROWNED EXCEPTION", "parseDataFromString");
			
			e.printStackTrace();
			
			throw e;
		}
		finally
		{
			Log.i("updateDatabases", "finally is closing all the DBs");
			
			// Closed with the success flag whether or not parsing failed.
			if (osh != null) osh.closeAll(isParsingSuccessful);
		}
	}
	
	@Override
	protected void onProgressUpdate(Long... progress) 
	{
		if (mDelegate != null)
		{
			mDelegate.notifyProgressParsing(progress[0]);
		}
	}

	@Override
	protected void onPostExecute(String result) 
	{
		if (mDelegate != null)
		{
			mDelegate.notifyEndParsing(mException);
		}
	}
	
	/**
	 * Targets the offers endpoint; as with any AsyncTask, this works once per instance.
	 */
	public void syncOffers()
	{
		execute(NectarApplication.API_URL_SEGMENTATION_OFFERS);
	}
}
