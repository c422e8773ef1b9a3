/*
 * Downloads the changes made since the last sync on a background thread and passes each section to
 * a storage handler, reporting progress and the outcome to a delegate. sync() starts the task, and
 * doInBackground posts the saved timestamp. parseJsonFromInput then walks the reply's top-level
 * object: it keeps "ts" as the new timestamp and hands the "data" object to parseDataFromString.
 * That method sends each named section to its handler and publishes a step count after every
 * field. It closes all handlers and only then saves the timestamp, so a failure leaves the old one
 * in place. Any exception is kept in mException and passed to notifyEndParsing.
 */
package com.talrevo.android.nectar.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.talrevo.android.nectar.handler.ContentsSQLiteHandler;
import com.talrevo.android.nectar.handler.NewsSQLiteHandler;
import com.talrevo.android.nectar.handler.OfferteSQLiteHandler;
import com.talrevo.android.nectar.handler.PuntiVenditaSQLiteHandler;
import com.talrevo.android.nectar.handler.RewardsSQLiteHandler;
import com.talrevo.android.nectar.handler.SponsorSQLiteHandler;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

public class NectarDataParser extends AsyncTask<String, Long, String>
{
	/**
	 * Both callbacks run on the UI thread through onProgressUpdate and onPostExecute;
	 * notifyEndParsing receives null when nothing threw.
	 */
	public interface NectarDataParserDelegate {
		public void notifyProgressParsing(long progress);
		public void notifyEndParsing(Exception ex);
	};

	/**
	 * Set only in doInBackground and read in onPostExecute, which runs after the background work
	 * has ended.
	 */
	protected Exception mException = null;
	/**
	 * Appears only in a log line; the delegate receives the raw step count, not a fraction of
	 * this.
	 */
	private static final int NUMBER_OF_STEPS = 7;
	/**
	 * Counts the recognised sections of the data object; with news followed by offers, the
	 * delegate sees 1 and then 2.
	 */
	private long mStep = 0;
	
	protected Context mContext;
	private int mContentLength;
	protected NectarDataParserDelegate mDelegate;
	
	/**
	 * Holds the last-sync timestamp from preferences until the reply's "ts" replaces it, before it
	 * is saved back.
	 */
	private String mTimestamp;

	public NectarDataParser( Context c, NectarDataParserDelegate d )
	{
		mContext = c;
		mDelegate = d;
	}


	@Override
	protected String doInBackground(String... url) 
	{
		Log.i("SEGMENTATION 1", ""+url[0]);
		Log.i("SEGMENTATION 1", ""+mDelegate);
		
		SharedPreferences settings = mContext.getSharedPreferences("NectarPrefs", Context.MODE_PRIVATE);
		// INITIAL_TIMESTAMP is used on the first sync, when no timestamp has been saved yet.
		mTimestamp = settings.getString("timestamp", NectarApplication.INITIAL_TIMESTAMP);

		Log.i("SYNC", "timestamp of last sync: " + mTimestamp);

		HttpURLConnection conn = null;
		try
		{
			URL dataURL = new URL(url[0]);

			conn = (HttpURLConnection) dataURL.openConnection();
		    conn.setRequestMethod("POST");
		    conn.setDoOutput(true);
		    // Connect and read each time out after 90 seconds, given in milliseconds.
		    conn.setConnectTimeout(90000);
		    conn.setReadTimeout(90000);
		    // The body is a form-style json= parameter, and the timestamp goes in as a bare JSON
		    // value, unlike the quoted form used by the segmentation sync.
		    String jsonString = "json={\"ts\": " + mTimestamp + " }";
		    OutputStream out = new BufferedOutputStream(conn.getOutputStream());
		    out.write(jsonString.getBytes());
		    // Closing flushes the buffered body, so no bytes are left in the buffer when the
		    // response is requested.
		    out.close();
		    
			InputStream is = conn.getInputStream();
			mContentLength = conn.getContentLength();
			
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
	
		Log.i("NectarDataParser", "all finished folks");

		// The result string carries nothing; the outcome travels through mException.
		return "";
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
	 * Expects the parser on the START_OBJECT of "data" and reads until its END_OBJECT. Each
	 * handler must leave the parser on the last token of its section, so that the next nextToken
	 * lands on the following field name.
	 */
	private void parseDataFromString(JsonParser jParser) throws Exception
	{
		boolean isParsingSuccessful = true;

		NewsSQLiteHandler nsh = new NewsSQLiteHandler(mContext);
		SponsorSQLiteHandler ssh = new SponsorSQLiteHandler(mContext);
		OfferteSQLiteHandler osh = new OfferteSQLiteHandler(mContext);
		ContentsSQLiteHandler csh = new ContentsSQLiteHandler(mContext);
		PuntiVenditaSQLiteHandler pvsh = new PuntiVenditaSQLiteHandler(mContext);
		RewardsSQLiteHandler rsh = new RewardsSQLiteHandler(mContext);

		try
		{
			while (jParser.nextToken() != JsonToken.END_OBJECT) 
			{
				jParser.getCurrentLocation();
				String fieldName = jParser.getCurrentName();

				Log.i("JSON PARSING", "field name: " + fieldName + " at " + mStep + " / " + NUMBER_OF_STEPS);
				
				jParser.nextToken();
	
				if (fieldName.equals("news"))
				{
					mStep += 1;
					nsh.updateByJSON(jParser, true);
				}
				else if (fieldName.equals("sponsors"))
				{
					mStep += 1;
					ssh.updateByJSON(jParser, true);
				}
				else if (fieldName.equals("offers"))
				{
					mStep += 1;
					osh.updateByJSON(jParser, true);
				}
				else if (fieldName.equals("rewards"))
				{
					mStep += 1;
					rsh.updateByJSON(jParser, true);
				}
				else if (fieldName.equals("rewards_categories"))
				{
					mStep += 1;
					// This section is read as one tree, which works because the parser comes from
					// a MappingJsonFactory and so has an object mapper attached.
					JsonNode node = jParser.readValueAsTree();
					rsh.updateCategoriesByJSON(node);
				}
				else if (fieldName.equals("contents"))
				{
					mStep += 1;
					csh.updateByJSON(jParser, true);
				}
				else if (fieldName.equals("sponsors_stores"))
				{
					mStep += 1;
					pvsh.updateByJSON(jParser, true);
				}
				
				// Published after every field, recognised or not, so the same count can be sent
				// more than once.
				publishProgress(mStep);
			}
		}
		catch (Exception e)
		{
			// Marks the run as failed for closeAll, then rethrows, so the timestamp below is not
			// saved and the error reaches mException.
			isParsingSuccessful = false;
			Log.i("INTERCEPTED AND RETHROWNED EXCEPTION", "parseDataFromString");
			
			e.printStackTrace();
			
			throw e;
		}
		finally
		{
			Log.i("updateDatabases", "finally is closing all the DBs");
			
			// Every handler is closed whether or not parsing failed, and the flag tells it how the
			// run ended.
			if (nsh != null) nsh.closeAll(isParsingSuccessful);
			if (ssh != null) ssh.closeAll(isParsingSuccessful);
			if (osh != null) osh.closeAll(isParsingSuccessful);
			if (csh != null) csh.closeAll(isParsingSuccessful);
			if (pvsh != null) pvsh.closeAll(isParsingSuccessful);
			if (rsh != null) rsh.closeAll(isParsingSuccessful);
		}
			
		//-----------------------------------------------------------------
		// aggiorna il timestamp in preferences
		
		Log.i("SYNC", "new timestamp: " + mTimestamp);
		
		// Reached only when every section parsed. mTimestamp holds the reply's "ts" only if that
		// field came before "data"; otherwise the old timestamp is written back.
		SharedPreferences settings = mContext.getSharedPreferences("NectarPrefs", Context.MODE_PRIVATE);

	    SharedPreferences.Editor editor = settings.edit();
	    
	    editor.putString("timestamp", mTimestamp);

	    // Commit the edits!
	    editor.commit();
	}

	private void parseJsonFromInput(InputStream input) throws Exception
	{
		Log.i("NectarDataParser", "start parsing");
		
		// A MappingJsonFactory gives the parser the codec that readValueAsTree needs.
		JsonFactory f = new MappingJsonFactory(); 
		JsonParser jp = f.createJsonParser(input);
	
		try {
			// skip the root START_OBJECT token
			jp.nextToken();
			
			// After the second nextToken the parser sits on the field's value, which for "data" is
			// the START_OBJECT that parseDataFromString expects.
			while (jp.nextToken() != JsonToken.END_OBJECT) 
			{
				String fieldName = jp.getCurrentName();
				jp.nextToken();
			
				Log.i("JSON", "fieldName: " + fieldName);
				
				if (fieldName.equals("ts"))
				{
					mTimestamp = jp.getText();
					Log.i("JSON", "ts: " + mTimestamp);
				}
				else if (fieldName.equals("data"))
				{
					parseDataFromString(jp);
				}
			}
		} finally {
			// The parser is closed even when parsing throws.
			jp.close();
		}
	
		return;
	}
	
	/**
	 * An AsyncTask can be executed only once, so each sync needs a new NectarDataParser.
	 */
	public void sync()
	{
		execute(NectarApplication.API_URL);
	}
}
