/*
 * Runs the start-up sync, login, card-offer sync and background notification, then checks their
 * effects. It looks at the local SQLite tables, the NectarPrefs shared preferences, the requests
 * recorded by server() and the screens reached. Helpers seed state before a flow starts: saveCard
 * stores a card so start-up logs in by itself, and submitLogin fills the form on a freshly built
 * LoginActivity. login chains startApp, a valid submitLogin and a wait for the next screen, so
 * later tests begin logged in on Home.
 */
package com.talrevo.android.nectar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrevo.android.nectar.handler.BaseSQLiteHandler;
import com.talrevo.android.nectar.handler.NewsSQLiteHandler;
import com.talrevo.android.nectar.handler.OfferteSQLiteHandler;
import com.talrevo.android.nectar.handler.RewardsSQLiteHandler;
import com.talrevo.android.nectar.handler.StatsSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.NectarService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

/** The jobs that talk to the loyalty service: sync at start, login, the card and its offers, new-items notice. */
public class ServiceTest extends AppTest {

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * table and where are pasted into the SQL as given, so callers quote string ids themselves, as
	 * in "_id = '1'".
	 */
	private static int rows(BaseSQLiteHandler handler, String table, String where) {
		Cursor c = handler.getReadableDatabase().rawQuery("SELECT * FROM " + table + " WHERE " + where, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void saveCard() {
		// commit writes synchronously, so the card is stored before any screen starts; mode 0 is
		// MODE_PRIVATE.
		context().getSharedPreferences("NectarPrefs", 0).edit().putString("numeroCarta", "12345678")
				.putString("lastName", "Rossi").putString("birthDate", "01-02-1980 ").commit();
	}

	/** Fills and sends the login form; returns the login screen once it has answered. */
	private static LoginActivity submitLogin(Activity from, String card, boolean declared) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.login_card_number)).setText(card);
		((TextView) login.findViewById(R.id.login_surname)).setText("Rossi");
		((CheckBox) login.findViewById(R.id.dichiaro_checkbox)).setChecked(declared);
		((CheckBox) login.findViewById(R.id.login_checkbox)).setChecked(true);
		// The click returns before any network answer, so callers wait on a toast or on a started
		// activity.
		login.findViewById(R.id.buttonLogin).performClick();
		return login;
	}

	private static HomeActivity login() {
		LoginActivity login = submitLogin(startApp(), "12345678", true);
		// peekNextStartedActivity looks without consuming the intent, which leaves it for next to
		// take.
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		return next(login);
	}

	@Test
	public void startSyncsTheCatalogue() {
		// A login click stat for page X9 is saved before start. Start-up must send it to the
		// server and then remove it from the local table.
		new StatsSQLiteHandler(context()).saveClickLogin("X9");
		HomeActivity home = startApp();

		OfferteSQLiteHandler offers = new OfferteSQLiteHandler(home);
		assertEquals(1, rows(offers, "offerte", "_id = '1'"));
		assertEquals("expired offer dropped", 0, rows(offers, "offerte", "_id = '5'"));
		NewsSQLiteHandler news = new NewsSQLiteHandler(home);
		assertEquals(0, rows(news, "test", "_id = '3'"));
		assertEquals("a reward with no prices yet", 1, rows(new RewardsSQLiteHandler(home), "rewards", "_id = '9'"));
		// The badges count what the sync stored: 4 offers and 2 news items, with the news badge's
		// red circle shown.
		assertEquals("4", text(home, R.id.homeRedTextOfferte));
		assertEquals("2", text(home, R.id.homeRedTextNews));
		assertTrue(home.findViewById(R.id.homeContainerRedCircleNews).isShown());

		assertTrue(server().getStats().get(server().getStats().size() - 1).contains("X9"));
		assertEquals(0, rows(new StatsSQLiteHandler(home), "stats", "pageId = 'X9'"));
		assertTrue(server().getCollected().get(server().getCollected().size() - 1).contains("Android"));
	}

	@Test
	public void savedCardLogsInAtStart() {
		saveCard();
		LoginActivity login = startApp();
		// With a saved card, start-up opens the login screen and finishes it once the automatic
		// login succeeds, and next then yields Home.
		waitUntil(() -> login.isFinishing());
		HomeActivity home = next(login);
		assertTrue(NectarApplication.isLogged());
		assertEquals("12.500", text(home, R.id.header_points));
	}

	@Test
	public void manualLoginShowsPointsAndSyncsTheCardOffers() {
		HomeActivity home = login();
		assertEquals("12.500", text(home, R.id.header_points));
		assertEquals("Mario Rossi", NectarApplication.getCollName());
		// Offer 101 comes from the card's own offer sync and is stored under the card number. The
		// number is also saved in the preferences.
		assertEquals(1, rows(new OfferteSQLiteHandler(home), "offerte", "_id = '101' AND off_card_number = '12345678'"));
		assertEquals("12345678", context().getSharedPreferences("NectarPrefs", 0).getString("numeroCarta", ""));
	}

	@Test
	public void loginAlerts() {
		HomeActivity home = startApp();
		submitLogin(home, "", true);
		assertEquals("Inserire i dati necessari", ShadowToast.getTextOfLatestToast());
		// Each reset clears the toast record, so the next assertion cannot pass on the previous
		// attempt's toast. The empty card and the unchecked declaration are both refused at once
		// with the same text.
		ShadowToast.reset();
		submitLogin(home, "12345678", false);
		assertEquals("Inserire i dati necessari", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		submitLogin(home, "99999999", true);
		// An unknown card is refused only after the server answers, hence the wait for any toast.
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(home.getString(R.string.errore_autenticazione), ShadowToast.getTextOfLatestToast());
		assertFalse(NectarApplication.isLogged());
	}

	@Test
	public void virtualCardShowsTheBarcodeSavedAtLogin() {
		HomeActivity home = login();
		// The barcode image is written to the cache after login, and File.length is 0 while the
		// file is missing, so this waits until it has content.
		waitUntil(() -> new File(home.getCacheDir(), "barcode.png").length() > 0);
		home.findViewById(R.id.homeTextCartaNectar).performClick();
		BarcodeActivity card = next(home);
		BitmapDrawable barcode = (BitmapDrawable) ((ImageView) card.findViewById(R.id.barcode)).getDrawable();
		assertTrue(barcode.getBitmap().getWidth() > 0);
	}

	@Test
	public void cardOffersSyncOpensHome() {
		HomeActivity home = login();
		OfferteSQLiteHandler offers = new OfferteSQLiteHandler(home);
		offers.getWritableDatabase().execSQL("DELETE FROM offerte WHERE _id = '101'");
		// Removing offer 101 and the card's sync timestamp makes the next SegmentationActivity
		// sync again and store the offer anew.
		context().getSharedPreferences("NectarPrefs", 0).edit().remove("timestampSegmentation_12345678").commit();

		SegmentationActivity sync = Robolectric.buildActivity(SegmentationActivity.class).setup().get();
		waitUntil(() -> shadowOf(sync).peekNextStartedActivity() != null);
		// getNextStartedActivity consumes the intent, unlike the peek used while waiting.
		assertEquals(HomeActivity.class.getName(), shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, rows(offers, "offerte", "_id = '101' AND off_card_number = '12345678'"));

		// offers that fail to be stored are asked for again at the next sync
		context().getSharedPreferences("NectarPrefs", 0).edit().remove("timestampSegmentation_12345678").commit();
		// Dropping offers_stores makes storing the offers fail, and the timestamp key must then
		// stay absent.
		offers.getWritableDatabase().execSQL("DROP TABLE offers_stores");
		SegmentationActivity failed = Robolectric.buildActivity(SegmentationActivity.class).setup().get();
		waitUntil(() -> shadowOf(failed).peekNextStartedActivity() != null);
		assertFalse(context().getSharedPreferences("NectarPrefs", 0).contains("timestampSegmentation_12345678"));
	}

	@Test
	public void serviceNotifiesNewNewsWhileTheAppIsInTheBackground() {
		startApp();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(NectarService.class.getName(), start.getComponent().getClassName());
		// startCommand(0, 1) delivers the intent that start-up sent. The later onStartCommand
		// calls pass their own start ids.
		NectarService service = Robolectric.buildService(NectarService.class, start).create().startCommand(0, 1).get();
		assertEquals("a sticky restart", Service.START_STICKY, service.onStartCommand(null, 0, 3));

		// the last sync was two days ago, and another app is in front
		context().getSharedPreferences("NectarPrefs", 0).edit()
				.putString("timestamp", "" + (System.currentTimeMillis() / 1000 - 2 * 86400)).commit();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.example.other", "Other");
		// The task list is replaced so its top activity belongs to another package, which the
		// service is expected to treat as the app being in the background.
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
		// The service's scheduled alarm holds the query intent, and replaying it through
		// onStartCommand runs the check without waiting for the alarm to fire.
		Intent query = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		service.onStartCommand(query, 0, 2);
		NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(() -> shadowOf(notifications).size() > 0);
		assertNotNull(shadowOf(notifications).getNotification(0));
	}
}
