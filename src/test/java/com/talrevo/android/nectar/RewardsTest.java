/*
 * Drives the rewards screens end to end under Robolectric: the category and points-range entry
 * lists, the filtered reward list, the reward detail with its prices, progress bar and sharing
 * actions, the request screen and the rewards web page. Most tests reach their screen through one
 * chain. openPre builds the entry screen and clicks one of its buttons, tap opens a row, and
 * openCategory waits for the reward list to fill. Points are set with NectarApplication.savePoints
 * while a screen is open, and the filters and detail screens used afterwards are expected to
 * reflect the new balance.
 */
package com.talrevo.android.nectar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.talrevo.android.nectar.handler.StatsSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RewardsTest extends AppTest {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps the row at pos of a list and returns the screen it opens. */
	private static <T extends Activity> T tap(Activity from, ListView list, int pos) {
		// Builds a fresh row view from the adapter instead of using a laid-out child, so the click
		// works before the list has been measured. The id passed along also comes from the
		// adapter, so handlers that look rows up by id get the right one.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
		return next(from);
	}

	/** Clicks the control that shows the given text. */
	private static void click(Activity a, String label) {
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches every view whose text contains the label, ignoring case,
		// and the first match in tree order is clicked. A short label such as ">" therefore hits
		// the first control that contains that character.
		a.findViewById(android.R.id.content).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** Syncs, opens the rewards entry and, by its button, the screen of that choice. */
	private static <T extends Activity> T openPre(String button) {
		startApp();
		RewardsPreActivity pre = Robolectric.buildActivity(RewardsPreActivity.class).setup().get();
		click(pre, button);
		return next(pre);
	}

	private static RewardsActivity openCategory(int pos) {
		RewardsPreCategorieActivity cats = openPre("Per categoria");
		RewardsActivity list = tap(cats, (ListView) cats.findViewById(R.id.listaCategorie), pos);
		// Rows arrive after the screen is set up, so returning earlier would leave callers reading
		// an empty list.
		waitUntil(() -> list.getListView().getCount() > 0);
		return list;
	}

	private static void select(RewardsActivity list, int pos) {
		((Spinner) list.findViewById(R.id.filterSpinner)).setSelection(pos);
		waitUntil(() -> ((CursorAdapter) list.getListView().getAdapter()).getCursor() != null);
	}

	private static String value(ListView lv, int pos) {
		View row = lv.getAdapter().getView(pos, null, lv);
		return ((TextView) row.findViewById(R.id.item_value)).getText().toString();
	}

	@Test
	public void categoriesListTheirRewards() {
		RewardsPreCategorieActivity cats = openPre("Per categoria");
		ListView lv = (ListView) cats.findViewById(R.id.listaCategorie);
		assertEquals(3, lv.getCount());
		// The category adapter's rows are plain TextViews, which is why the built row is cast
		// directly instead of searched by id.
		assertEquals("Casa", ((TextView) lv.getAdapter().getView(0, null, lv)).getText().toString());
		RewardsActivity list = tap(cats, lv, 0);
		waitUntil(() -> list.getListView().getCount() > 0);
		assertEquals("Casa", text(list, R.id.page_name));
		ListView rewards = list.getListView();
		assertEquals(3, rewards.getCount());
		assertEquals("da 450 pti", value(rewards, 0));
		// A points-plus-cash price renders as the points, then " + 5", then the euro sign.
		assertEquals("da 1200 pti + 5\u20ac", value(rewards, 1));
	}

	@Test
	public void pointsRangesListTheirRewards() {
		RewardsPrePuntiActivity ranges = openPre("Per punti");
		ListView lv = (ListView) ranges.findViewById(R.id.listaPunti);
		assertEquals(7, lv.getCount());
		RewardsActivity list = tap(ranges, lv, 1);
		waitUntil(() -> list.getListView().getCount() > 0);
		assertEquals("1000 - 1999", text(list, R.id.page_name));
		assertEquals(1, list.getListView().getCount());
		// Column 0 of the row's cursor is the reward id. Range 1 holds only reward 2. The last of
		// the seven ranges, tapped below from the same entry screen, holds only reward 7.
		assertEquals("2", ((Cursor) list.getListView().getItemAtPosition(0)).getString(0));
		RewardsActivity top = tap(ranges, lv, 6);
		waitUntil(() -> top.getListView().getCount() > 0);
		assertEquals(1, top.getListView().getCount());
		assertEquals("7", ((Cursor) top.getListView().getItemAtPosition(0)).getString(0));
	}

	@Test
	public void filtersNarrowTheListAndAskForLogin() {
		RewardsActivity list = openCategory(0);
		Spinner spinner = (Spinner) list.findViewById(R.id.filterSpinner);
		// With no points saved, filter 3 is refused: a toast asks for login, the spinner falls
		// back to 0 and all three rows stay.
		select(list, 3);
		assertEquals(list.getString(R.string.avviso_loggato), ShadowToast.getTextOfLatestToast());
		assertEquals(0, spinner.getSelectedItemPosition());
		assertEquals(3, list.getListView().getCount());

		// With 1100 points, filter 3 leaves one row with its redeemability mark shown, and filter
		// 2 leaves two rows, the second unmarked. Filter 1 leaves none, so the list's empty view
		// is shown, and filter 0 restores all three.
		NectarApplication.savePoints("1100");
		select(list, 3);
		assertEquals(1, list.getListView().getCount());
		ListView lv = list.getListView();
		assertEquals(View.VISIBLE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.rewards_row_redimibility).getVisibility());
		select(list, 2);
		assertEquals(2, lv.getCount());
		assertEquals(View.GONE, lv.getAdapter().getView(1, null, lv).findViewById(R.id.rewards_row_redimibility).getVisibility());
		select(list, 1);
		assertEquals(0, lv.getCount());
		assertTrue(list.findViewById(android.R.id.empty).isShown());
		select(list, 0);
		assertEquals(3, lv.getCount());
	}

	@Test
	public void detailShowsPricesProgressAndSharedActions() {
		RewardsActivity list = openCategory(0);
		// Points are saved after the list opens but before the detail is built, so the detail is
		// expected to work with 1100.
		NectarApplication.savePoints("1100");
		RewardsDettaglioActivity det = tap(list, list.getListView(), 0);
		ProgressBar progress = (ProgressBar) det.findViewById(R.id.rewards_dettaglio_progressbar);
		assertEquals("Quattro tazze in ceramica", text(det, R.id.rewards_title));
		assertEquals("450 punti", text(det, R.id.rewards_dettaglio_points));
		// For the first reward the bar's maximum is its 450-point price, and 1100 points cover it,
		// so the request button is shown.
		assertEquals(450, progress.getMax());
		assertTrue(det.findViewById(R.id.dettaglio_rewards_richiedi).isShown());

		click(det, ">");
		assertEquals("Frullatore 500W", text(det, R.id.rewards_title));
		String prices = text(det, R.id.rewards_dettaglio_points);
		assertTrue(prices, prices.contains("1500 punti") && prices.contains(" oppure ") && prices.contains("1200 punti + 5"));
		// For the second reward the maximum is 1200, the lower of its two point prices. Because
		// 1100 < 1200, the request button is hidden.
		assertEquals(1100, progress.getProgress());
		assertEquals(1200, progress.getMax());
		assertFalse(det.findViewById(R.id.dettaglio_rewards_richiedi).isShown());

		click(det, "Info");
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		WebView terms = (WebView) info.findViewById(R.id.rewards_dialog_info);
		// The terms are loaded as HTML data, so the shadow's last loadDataWithBaseURL is searched
		// rather than a URL.
		assertTrue(shadowOf(terms).getLastLoadDataWithBaseURL().data.contains("Consegna in 30 giorni, 5% di sconto sul ritiro #2."));
		info.dismiss();

		click(det, "Preferiti");
		assertEquals(det.getString(R.string.salvato_nei_preferiti), ShadowToast.getTextOfLatestToast());
		click(det, "Mail");
		// The mail action starts a chooser, and the wrapped mail intent, with the reward title as
		// subject, sits in its EXTRA_INTENT.
		Intent mail = shadowOf(det).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Frullatore 500W", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		click(det, "Facebook");
		assertEquals("Frullatore", Facebook.POSTS.get(Facebook.POSTS.size() - 1).getString("name"));
		// Two steps back from the second of three rewards pass the first and wrap to the third,
		// whose title is checked next.
		click(det, "<");
		click(det, "<");
		assertEquals("Robot multifunzione", text(det, R.id.rewards_title));

		// The list screen underneath stays live and can still be filtered after the detail has
		// been used.
		select(list, 1);
		assertEquals(1, list.getListView().getCount());
		assertEquals("2", ((Cursor) list.getListView().getItemAtPosition(0)).getString(0));
	}

	@Test
	public void requestRecordsItsStatsAndDialsTheService() {
		RewardsActivity list = openCategory(0);
		NectarApplication.savePoints("12500");
		RewardsDettaglioActivity det = tap(list, list.getListView(), 0);
		det.findViewById(R.id.dettaglio_rewards_richiedi).performClick();
		RewardsRequestActivity req = next(det);
		assertEquals("P001", text(req, R.id.rewards_request_code));
		assertEquals("Quattro tazze in ceramica", text(req, R.id.rewards_request_title));
		assertEquals("450 punti", text(req, R.id.rewards_request_points));
		ImageView image = (ImageView) req.findViewById(R.id.rewards_request_image);
		// The request screen's image arrives after setup, so the test waits for a drawable before
		// clicking.
		waitUntil(() -> image.getDrawable() != null);

		click(req, "Richiedi");
		Intent dial = shadowOf(req).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:800123456", dial.getDataString());
		Cursor stats = new StatsSQLiteHandler(req).getReadableDatabase()
				.rawQuery("SELECT id_value FROM stats WHERE pageId = 'R3' AND eventId = 63", null);
		assertTrue(stats.moveToFirst());
		assertEquals("P001", stats.getString(0));
		stats.close();
	}

	@Test
	public void rewardsSiteLoadsWithMobileHeader() {
		HomeActivity home = startApp();
		home.findViewById(R.id.homeTextRewards).performClick();
		PremiActivity site = next(home);
		WebView wv = (WebView) site.findViewById(R.id.premi_webview);
		assertEquals("https://www.rewards.example/premi", shadowOf(wv).getLastLoadedUrl());
		assertEquals("Mobile", shadowOf(wv).getLastAdditionalHttpHeaders().get("X-UI-Device"));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Robolectric does not finish loading pages on its own, so the test calls the client's
		// onPageFinished itself to make the progress dialog close.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, "https://www.rewards.example/premi");
		assertFalse(progress.isShowing());
		assertEquals("Premi", text(site, R.id.page_name));

		// A second PremiActivity is built and torn down while its loading dialog is still up. By
		// the time destroy returns, that dialog must be dismissed.
		ActivityController<PremiActivity> leaving = Robolectric.buildActivity(PremiActivity.class).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		leaving.pause().stop().destroy();
		assertFalse("the loading dialog goes with its screen", loading.isShowing());
	}
}
