/*
 * Keeps a repeating alarm that wakes the service every ten seconds to ask a server how many news
 * items are new, and posts a notification when the count is positive. Other code calls
 * start(Context) or stop(Context), which deliver START or STOP intents. start() sets the alarm,
 * whose pending intent carries QUERY back into onStartCommand. query() skips the poll while the
 * app is in the foreground. Otherwise it loads the saved sync timestamp and runs a
 * ConnectionThread for the network call.
 */
package com.talrevo.android.nectar.utility;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.talrevo.android.nectar.NectarActivity;
import com.talrevo.android.nectar.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NectarService extends Service 
{
	private static String TAG = "NectarService";
	private static String NS_START = "com.talrevo.android.nectar.START";
	private static String NS_STOP = "com.talrevo.android.nectar.STOP";
	private static String NS_QUERY = "com.talrevo.android.nectar.QUERY";
	private static String HOST = NectarApplication.NEWS_CN_URL;
	/**
	 * In milliseconds: the alarm first fires ten seconds after start and then repeats every ten
	 * seconds.
	 */
	private static int KEEP_ALIVE_INTERVAL = 10000;
	private NotificationManager mNotificationManager;
	/**
	 * Written on the main thread before each ConnectionThread starts, and Thread.start makes the
	 * value visible to that thread.
	 */
	private String mTimestamp;
	/**
	 * Stops a second START from setting the alarm again; read and written only inside the
	 * synchronized start and stop.
	 */
	private boolean mStarted = false;
	
	@Override
	public IBinder onBind(Intent arg0) {
		// The service is only started, never bound.
		return null;
	}
	
	private void updateTimestamp()
	{
		SharedPreferences settings = getSharedPreferences("NectarPrefs", MODE_PRIVATE);
		// Reads the timestamp key that the main sync writes; it is empty until a sync has
		// finished.
		mTimestamp = settings.getString("timestamp", "");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent, flags, startId);
		
		// A sticky restart brings no intent: the alarm set before goes on as it was.
		String action = intent == null ? "" : intent.getAction();
		
		if( action.equals( NS_START ) )
		{
			start();
		}
		else if( action.equals( NS_STOP ) )
		{
			stop();
		}
		else if( action.equals( NS_QUERY ) )
		{
			query();
		}
		
		// START_STICKY asks the system to recreate the service after it has been killed.
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() 
	{
		// Polling ends with the service, because the alarm is cancelled here.
		cancelAlarm();
	}

	private synchronized void start()
	{
		if(mStarted) 
		{
			Log.i(TAG, "Service already started");
		}
		else
		{
			Log.i(TAG, "Service started");
			mStarted = true;
			configureAlarm();
		}
	}
	
	private synchronized void stop()
	{
		Log.i(TAG, "Service stopped");
		// Only the alarm is cancelled; nothing here stops the service itself.
		mStarted = false;
		cancelAlarm();
	}
	
	private void query()
	{
		Log.i(TAG, "another query my lord");
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		// The first running task is the one in the foreground.
		ActivityManager.RunningTaskInfo currentTask = am.getRunningTasks(1).get( 0 );
		
		// only poll when the app is not in the foreground
		if( !currentTask.topActivity.getPackageName().equals("com.talrevo.android.nectar") )
		{
			updateTimestamp();
			
			// The request runs on its own thread because network calls are not allowed on the main
			// thread.
			ConnectionThread ct = new ConnectionThread();
			ct.start();
		}
	}
	
	private class ConnectionThread extends Thread
	{	
		public ConnectionThread()
		{
		}
		
		@Override
		public void run()
		{
			HttpURLConnection conn = null;
			
			try
			{
				URL url = new URL(HOST);
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoOutput(true);
				
				OutputStream out = conn.getOutputStream();

				Log.i( TAG, "timestamp: " + mTimestamp );
				// Here the timestamp is sent quoted, as a json= form parameter.
				out.write( ("json={ \"ts\": \"" + mTimestamp + "\"}").getBytes());
				out.close();
				
				{
					InputStream is = new BufferedInputStream(conn.getInputStream());
					byte[] buffer = new byte[1024];
					
					int len = -1;
					ByteArrayOutputStream input = new ByteArrayOutputStream();
					
					// read returns -1 at the end of the stream, so the loop ends with the whole
					// body buffered.
					while((len = is.read(buffer)) >= 0)
					{
						input.write(buffer, 0, len);
					}
					
					JSONObject json = new JSONObject( input.toString("UTF-8") );
					
					// optString returns an empty string when "news" is missing. Converting that
					// string then throws, and the catch only logs it, so no notification appears.
					String count = json.optString("news");
					
					// A reply of {"news":"3"} shows a notification whose text is 3.
					if(new Integer(count) > 0 )
					{
						showNotification( count );
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				conn.disconnect();
			}
		}
	}
	
	public static void start(Context c)
	{
		Intent i = new Intent (c, NectarService.class);
		i.setAction(NS_START);
		c.startService(i);
	}
	
	public static void stop(Context c)
	{
		Intent i = new Intent (c, NectarService.class);
		i.setAction(NS_STOP);
		c.startService(i);		
	}
	
	private void configureAlarm()
	{
		_Alarm( true );
	}
	
	private void cancelAlarm()
	{
		_Alarm( false );
	}
	
	private void _Alarm( boolean state )
	{
		Intent i = new Intent(this, NectarService.class);
		i.setAction(NS_QUERY);
		// Setting and cancelling build the same intent and request code, so cancel matches the
		// pending intent the alarm holds. Changing either in one place would leave the alarm
		// running.
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		
		if( state )
		{
			// RTC_WAKEUP wakes the device when the alarm fires.
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + KEEP_ALIVE_INTERVAL, KEEP_ALIVE_INTERVAL, pi);
		}
		else
		{
			am.cancel( pi );
		}
	}
	
	private void showNotification(String msg)
	{
		Notification n = new Notification();
		
		// FLAG_NO_CLEAR and FLAG_ONGOING_EVENT keep the notification from being cleared with the
		// others, and FLAG_AUTO_CANCEL removes it once tapped.
		n.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;
		n.icon = R.drawable.notify;
		n.when = System.currentTimeMillis();
		
		PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, NectarActivity.class), 0);
		
		n.setLatestEventInfo(this, "Nectar", msg == null ? "" : msg, pi);
		
		// The id is always 0, so each new count replaces the previous notification.
		mNotificationManager.notify(0, n);
	}
}
