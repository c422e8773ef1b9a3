/*
 * Robolectric tests that drive the app's secondary screens from a synced start. They cover QR scan
 * and save, the favourites tabs, contacts and partners, user settings, logout and data erase,
 * synced content pages, credits, web pages and the push preference. Helpers find a view by exact
 * text, pop the next intent an activity started, and read the shared preferences file the app
 * writes. The expected titles, numbers and addresses come from the fixture data served by
 * AppTest's loyalty server.
 */
package com.talrevo.android.nectar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.talrevo.android.nectar.handler.OfferteSQLiteHandler;
import com.talrevo.android.nectar.handler.PuntiVenditaSQLiteHandler;
import com.talrevo.android.nectar.handler.QRSQLiteHandler;
import com.talrevo.android.nectar.handler.RewardsSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class MoreScreensTest extends AppTest {

	/**
	 * The scan result's URL, later expected as the loaded page, the stored favourite and the QR
	 * row's text.
	 */
	private static final String QR_URL = "https://qr.example/pagina";

	private static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** The view under root showing exactly this text. */
	private static View byText(View root, String text) {
		// findViewsWithText matches contained text ignoring case, so the loop keeps only an exact
		// match; the first one in traversal order wins.
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (text.contentEquals(((TextView) v).getText()))
				return v;
		throw new AssertionError("no view with text " + text);
	}

	private static void click(Activity a, String text) {
		byText(a.getWindow().getDecorView(), text).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Each call removes the intent it returns from the shadow's queue, so two calls give two
	 * different starts; it is null once the queue is empty.
	 */
	private static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Mode 0 is MODE_PRIVATE; the settings and login tests read this file to see what the app
	 * saved.
	 */
	private static SharedPreferences prefs() {
		return ctx().getSharedPreferences("NectarPrefs", 0);
	}

	@Test
	public void qrScanOpensPageAndSavesIt() throws Exception {
		// The host has the Barcode Scanner app, and only started intents that resolve are allowed.
		ComponentName scanner = new ComponentName("com.google.zxing.client.android",
				"com.google.zxing.client.android.CaptureActivity");
		// Registering the activity and a SCAN filter with the default category lets the scan
		// intent resolve.
		shadowOf(ctx().getPackageManager()).addActivityIfNotPresent(scanner);
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(ctx().getPackageManager()).addIntentFilterForActivity(scanner, filter);
		// With activity checking on, starting an intent that resolves to nothing throws instead of
		// being recorded, so the scan must match the filter above.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		HomeActivity home = startApp();
		home.findViewById(R.id.homeTextQRCode).performClick();
		Intent scan = started(home);
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

		Intent result = new Intent().putExtra("SCAN_RESULT", QR_URL).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
		// Delivers the result to home as if the scanner returned it; home is expected to start
		// QRActivity with the scanned URL.
		shadowOf(home).receiveResult(scan, Activity.RESULT_OK, result);
		QRActivity qr = next(home);
		assertEquals(QR_URL, shadowOf((WebView) qr.findViewById(R.id.qrcodeWebview)).getLastLoadedUrl());

		click(qr, "Salva nei preferiti");
		assertEquals(qr.getString(R.string.salvato_nei_preferiti), ShadowToast.getTextOfLatestToast());
		// Column 1 of the first stored row holds the saved URL.
		android.database.Cursor saved = new QRSQLiteHandler(ctx()).getAll();
		assertTrue(saved.moveToFirst());
		assertEquals(QR_URL, saved.getString(1));
	}

	/** Waits for the tab's rows (loaded in the background), checks row 0's text and taps it. */
	private static Intent openRow(PreferitiActivity p, int count, int id, String text) {
		// The count doubles as a check: after a removal, the wait lasts until the list has shrunk,
		// so the row read next is the new row 0.
		waitUntil(() -> p.getListView().getAdapter().getCount() == count);
		View row = row(p);
		assertEquals(text, ((TextView) row.findViewById(id)).getText().toString());
		p.getListView().performItemClick(row, 0, 0);
		return started(p);
	}

	private static View row(PreferitiActivity p) {
		// Builds a fresh row rather than reading the shown one, so tapping its "Rimuovi" child
		// relies on the listener the adapter sets while building the row.
		return p.getListView().getAdapter().getView(0, null, p.getListView());
	}

	/**
	 * Short class name relative to the package, hence the leading dot in the expected names.
	 */
	private static String cls(Intent i) {
		return i.getComponent().getShortClassName();
	}

	@Test
	public void favouritesListOpenAndRemove() {
		startApp();
		// Favourites are marked straight in the databases: offers 1 and 3, store 1, reward 2 and
		// one QR page.
		new OfferteSQLiteHandler(ctx()).setPreferito("1", true);
		new OfferteSQLiteHandler(ctx()).setPreferito("3", true);
		new PuntiVenditaSQLiteHandler(ctx()).setPreferito("1", true);
		new RewardsSQLiteHandler(ctx()).setPreferito("2", true);
		new QRSQLiteHandler(ctx()).savePreferito(QR_URL);

		// Favourites open from the header menu (here on the user screen).
		UserActivity u = openUser();
		// The header logo opens the Menu popup; the ninth row added to its tracks (child index 8)
		// is expected to open favourites.
		u.findViewById(R.id.header_logo_button).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) menu.getContentView().findViewById(R.id.tracks)).getChildAt(8).performClick();
		PreferitiActivity p = next(u);

		// The offers tab comes first with two rows, and tapping row 0 opens the offer detail.
		assertEquals(".OfferteDettaglioActivity", cls(openRow(p, 2, R.id.item_title, "Caffè macinato 250g")));
		// Removing row 0 should leave one offer, which the next openRow waits for before checking
		// its title.
		byText(row(p), "Rimuovi").performClick();
		openRow(p, 1, R.id.item_title, "Romanzi in offerta");
		click(p, "Negozi");
		assertEquals(".PuntiVenditaDettaglioActivity", cls(openRow(p, 1, R.id.item_title, "Aurora Milano Centro")));
		click(p, "Premi");
		assertEquals(".RewardsDettaglioActivity", cls(openRow(p, 1, R.id.item_title, "Frullatore")));
		click(p, "QR");
		// A QR row opens an intent carrying the page in its url extra.
		assertEquals(QR_URL, openRow(p, 1, R.id.qrcode_row_url, QR_URL).getStringExtra("url"));
		byText(row(p), "Rimuovi").performClick();
		// Checked without waiting, so the QR tab's removal must empty the adapter before
		// performClick returns.
		assertEquals(0, p.getListView().getAdapter().getCount());
		assertFalse(new QRSQLiteHandler(ctx()).getAll().moveToFirst());
	}

	@Test
	public void contactsShowServiceAndPartners() {
		HomeActivity home = startApp();
		home.findViewById(R.id.homeTextContatti).performClick();
		ContattaActivity c = next(home);
		// Sponsor name and number come from the synced data; the Chiama button below must dial
		// that same number.
		assertEquals("Nectar", text(c, R.id.sponsorName));
		assertEquals("800123456", text(c, R.id.sponsorTelephone));

		click(c, "Chiama");
		Intent call = started(c);
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:800123456", call.getDataString());
		click(c, "Scrivi");
		// The started intent carries the mail intent in EXTRA_INTENT, the way Intent.createChooser
		// wraps it.
		Intent mail = started(c).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("servizio.clienti@loyalty.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		click(c, "Facebook");
		assertEquals("https://facebook.example/nectar", started(c).getDataString());
		click(c, "Twitter");
		assertEquals("https://twitter.example/nectar", started(c).getDataString());

		// The partners tab lists the four other sponsors; a tap shows that sponsor.
		((TabHost) c.findViewById(R.id.myTabHost)).setCurrentTab(1);
		// The tab is switched directly instead of by tapping its indicator; the partners tab then
		// fills the activity's ListView.
		ListView partners = c.getListView();
		assertEquals(4, partners.getAdapter().getCount());
		View last = partners.getAdapter().getView(3, null, partners);
		assertEquals("Viaggi Sereni", ((TextView) last.findViewById(R.id.sponsorNameList)).getText().toString());
		// Position 3 and the adapter's id are passed so the click handler sees the same values a
		// real tap would.
		partners.performItemClick(last, 3, partners.getAdapter().getItemId(3));
		ContattaActivity partner = next(c);
		assertEquals("Viaggi Sereni", text(partner, R.id.sponsorName));
		// Of the four contact rows only the telephone row is expected visible for this partner;
		// the others must be hidden.
		for (int id : new int[] { R.id.rigaTelephone, R.id.rigaAddress, R.id.rigaFacebook, R.id.rigaTwitter })
			assertEquals(id == R.id.rigaTelephone, partner.findViewById(id).getVisibility() == View.VISIBLE);
	}

	/**
	 * Builds a new HomeActivity instead of reusing one, so callers run startApp first to have the
	 * sync done.
	 */
	private static UserActivity openUser() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.homeTextUtente).performClick();
		return next(home);
	}

	@Test
	public void userSettingsSaveOnlyNumbers() {
		startApp();
		UserActivity u = openUser();
		EditText points = (EditText) u.findViewById(R.id.inputRewardsPoints);
		EditText distance = (EditText) u.findViewById(R.id.inputOfferteDistance);
		assertEquals("100", points.getText().toString());
		// No save button is pressed: each value is expected in the prefs right after setText, so
		// saving happens on text change.
		points.setText("250");
		distance.setText("100000");
		assertEquals("250", prefs().getString("rewardsPoints", null));
		assertEquals("100000", prefs().getString("offerteDistance", null));

		// Non-numeric text is refused with a toast and a red background, and the stored distance
		// stays 100000.
		distance.setText("abc");
		assertEquals(u.getString(R.string.errore_numero), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.editbox_background_red, shadowOf(distance.getBackground()).getCreatedFromResId());
		// 100001 for points is not stored either; both saved values stay as they were.
		points.setText("100001");
		assertEquals("100000", prefs().getString("offerteDistance", null));
		assertEquals("250", prefs().getString("rewardsPoints", null));
	}

	@Test
	public void userLogoutAndEraseData() {
		startApp();
		// AppTest clears the points before each test, so a fresh user screen hides logout.
		assertEquals(View.GONE, openUser().findViewById(R.id.userButtonLogout).getVisibility());

		// Saved points make the user count as logged in; a new UserActivity is built so it reads
		// them when created.
		NectarApplication.savePoints("12500");
		UserActivity u = Robolectric.buildActivity(UserActivity.class).setup().get();
		assertEquals(View.VISIBLE, u.findViewById(R.id.userButtonLogout).getVisibility());
		u.findViewById(R.id.userButtonLogout).performClick();
		Intent home = started(u);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// CLEAR_TOP brings back the existing home screen and closes the screens above it.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertFalse(NectarApplication.isLogged());

		// commit writes synchronously, so the keys are stored before the erase button runs.
		prefs().edit().putString("numeroCarta", "12345678").putString("lastName", "Rossi")
				.putString("birthDate", "01/01/1980").commit();
		click(u, "Cancella dati");
		assertFalse(prefs().contains("numeroCarta") || prefs().contains("lastName") || prefs().contains("birthDate"));
		// After the erase, a new start is still expected to land on the home screen, logged out.
		Activity restarted = startApp();
		assertTrue(restarted instanceof HomeActivity);
		assertFalse(NectarApplication.isLogged());
	}

	/**
	 * The content pages load HTML with loadDataWithBaseURL; this returns the data of the last such
	 * load.
	 */
	private static String page(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.contents_webview)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void contentPagesShowSyncedText() {
		HomeActivity home = startApp();
		home.findViewById(R.id.chiSiamo).performClick();
		AboutActivity about = next(home);
		assertEquals("Chi Siamo", text(about, R.id.page_name));
		assertTrue(page(about).contains("Nectar è il programma fedeltà"));

		UserActivity u = openUser();
		click(u, "Privacy");
		assertTrue(page(next(u)).contains("I tuoi dati sono trattati"));
		click(u, "Note legali");
		assertTrue(page(next(u)).contains("Regolamento disponibile"));
	}

	@Test
	public void creditsShowVersionAndDate() {
		startApp();
		UserActivity u = openUser();
		click(u, "Credits");
		CreditsActivity credits = next(u);
		// The version name "1.0" joined by a comma and space to the date_mod string.
		assertEquals("1.0, " + credits.getString(R.string.date_mod), text(credits, R.id.versionName));
	}

	/** The page asked for, with the mobile header; finishing it closes the progress dialog and bar. */
	private static void webPage(Activity a, int webView, int progressBar, String url) {
		WebView wv = (WebView) a.findViewById(webView);
		assertEquals(url, shadowOf(wv).getLastLoadedUrl());
		assertEquals("Mobile", shadowOf(wv).getLastAdditionalHttpHeaders().get("X-UI-Device"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, a.findViewById(progressBar).getVisibility());
		// Reports 100% progress and then the page's end through the WebView's own clients, as a
		// finished load would.
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100);
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.INVISIBLE, a.findViewById(progressBar).getVisibility());
	}

	@Test
	public void webPagesLoadTheirPage() {
		HomeActivity home = startApp();
		home.findViewById(R.id.homeTextMyNectar).performClick();
		webPage(next(home), R.id.my_nectar_webview, R.id.my_nectar_progressbar,
				"https://www.rewards-app.example/myrewards/profile");
		home.findViewById(R.id.homeTextShopOnline).performClick();
		webPage(next(home), R.id.shop_online_webview, R.id.shop_online_progressbar, "https://www.shop.example/shoponline");

		// Built directly; only the URL loaded on creation is checked.
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
		assertEquals("http://chat-help.example/cgi-bin/support.cfg/php/enduser/chat.php",
				shadowOf((WebView) chat.findViewById(R.id.chatWebView)).getLastLoadedUrl());
	}

	@Test
	public void preferencesPushSwitchReachesTheStart() {
		Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
		CheckBoxPreference push = (CheckBoxPreference) p.findPreference("pushNotification");
		// The push setting is expected to start checked by default.
		assertTrue(push.isChecked());
		push.performClick(p.getPreferenceScreen());
		assertFalse(push.isChecked());
		// With push unchecked, the splash screen is expected to start no service.
		Robolectric.buildActivity(NectarActivity.class).setup();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
