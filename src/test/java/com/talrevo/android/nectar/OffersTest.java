/*
 * Robolectric tests for the offers screens: counts by type, sponsor grids, a sponsor's page, a
 * store's offer list in list and grid form, its filters, the detail page's paging, saving and
 * sharing, the coupon page, and offers seen at an earlier start. The helpers offers, sponsorPage
 * and storeOffers reach a screen from a synced start. rows waits for a list's cursor before
 * counting, row builds a detached row view, and click taps a position with its adapter id. select
 * changes a spinner and then counts again, and tap finds a shown Button by its exact label.
 * Expectations depend on the fixture data and on static state the app keeps, which storeOffers
 * resets.
 */
package com.talrevo.android.nectar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.talrevo.android.nectar.handler.ImageViewURLResourceHandler;
import com.talrevo.android.nectar.handler.OfferteSQLiteHandler;
import com.talrevo.android.nectar.handler.PuntiVenditaSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;

import java.io.File;
import java.net.MalformedURLException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OffersTest extends AppTest {

	@Test
	public void offersByTypeShowTheirCountsAndOpenTheirScreens() {
		OffertePreActivity pre = offers();
		// New-offer counts per type as the summary shows them: one points offer, one bonus and two
		// discounts.
		assertEquals("1", text(pre, R.id.value_punti));
		assertEquals("1", text(pre, R.id.value_bonus));
		assertEquals("2", text(pre, R.id.value_sconti));
		// Points open their own grid, while bonus and discount offers both use
		// OfferteMainActivity.
		assertOpens(pre, "Punti", OffertePuntiActivity.class);
		assertOpens(pre, "Punti bonus", OfferteMainActivity.class);
		assertOpens(pre, "Sconti", OfferteMainActivity.class);
		assertOpens(pre, "Coupon", CouponActivity.class);
	}

	@Test
	public void sponsorGridsCountTheOffersOfTheirType() {
		OffertePreActivity pre = offers();
		tap(pre, "Sconti");
		OfferteMainActivity sconti = next(pre);
		// Two sponsors have discount offers; the first shows a count of 1 and its new badge.
		assertEquals(2, rows(sconti));
		assertEquals("1", text(row(sconti, 0), R.id.item_value));
		assertEquals(View.VISIBLE, row(sconti, 0).findViewById(R.id.newContainer).getVisibility());
		click(sconti, 0);
		OfferteSubActivity aurora = next(sconti);
		assertEquals(1, rows(aurora));
		assertEquals("Detersivo lavatrice 2L", text(row(aurora, 0), R.id.item_title));

		tap(pre, "Punti");
		OffertePuntiActivity punti = next(pre);
		assertEquals(4, rows(punti));
		// In the points grid a count of "0" is expected together with a hidden new badge.
		assertEquals("0", text(row(punti, 1), R.id.item_value));
		assertEquals(View.GONE, row(punti, 1).findViewById(R.id.newContainer).getVisibility());
		click(punti, 0);
		// Row 0 of the points grid is expected to open the sponsor with spo_id "2".
		assertEquals("2", shadowOf(punti).getNextStartedActivity().getStringExtra("spo_id"));
	}

	@Test
	public void sponsorPageShowsItsTypesAndOpensTheirOffers() {
		SponsorDettaglioActivity page = sponsorPage();
		assertEquals("Supermercati Aurora", text(page, R.id.spo_name));
		assertEquals("Offerte Aurora", text(page, R.id.spo_title_off_section));
		assertEquals("Punti su ogni spesa", text(page, R.id.spo_subtitle_off_section));
		// The sponsor description is HTML loaded into a WebView, so html reads the loaded data
		// rather than a TextView.
		assertTrue(html(page.findViewById(R.id.sponsorDesc)).contains("1 punto ogni euro di spesa: il 100% della spesa conta."));
		assertEquals("1", text(page, R.id.value_punti));
		assertTrue(page.findViewById(R.id.badge_punti).isShown());
		assertFalse(page.findViewById(R.id.contenitore_bonus).isShown());
		assertEquals("1", text(page, R.id.value_sconti));

		tap(page, "Info");
		// Info opens a dialog whose text is another WebView.
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertTrue(html(info.findViewById(R.id.rewards_dialog_info)).contains("Mostra la carta alla cassa, anche al box #1."));

		tap(page, "Punti");
		OfferteSubActivity list = next(page);
		assertEquals(1, rows(list));
		assertEquals("Caffè macinato 250g", text(row(list, 0), R.id.item_title));
	}

	@Test
	public void offerListShowsPricesInListAndGrid() {
		OfferteSubActivity list = storeOffers();
		assertEquals(2, rows(list));
		View caffe = row(list, 0);
		assertEquals("Caffè macinato 250g", text(caffe, R.id.item_title));
		// Checked with startsWith because more text follows the number in the price.
		assertTrue(text(caffe, R.id.item_value).startsWith("3.49"));
		// The trailing space is part of the expected text.
		assertEquals("Bonus di 100 punti ", text(caffe, R.id.item_points));
		View detersivo = row(list, 1);
		// The old price is struck through, and 7.90 less 30% gives 7.90 × 0.7 = 5.53, the price
		// expected next.
		assertStruck(detersivo.findViewById(R.id.item_money_discounted), "7.90");
		assertTrue(text(detersivo, R.id.item_value).startsWith("5.53"));
		assertEquals("30%", text(detersivo, R.id.item_discount));

		// switchView replaces the list with a GridView under the same android list id; a grid cell
		// joins points and price, as in "100 pti  3.49".
		list.findViewById(R.id.switchView).performClick();
		assertTrue(list.findViewById(android.R.id.list) instanceof GridView);
		assertEquals(2, rows(list));
		assertTrue(text(row(list, 0), R.id.item_value).startsWith("100 pti  3.49"));
	}

	@Test
	public void offerFiltersNarrowTheList() {
		OfferteSubActivity list = storeOffers();
		assertEquals(2, rows(list));
		// select returns the row count once the list has reloaded; going back to position 0 on
		// each spinner brings back both rows.
		assertEquals(1, select(list, R.id.firstFilterSpinner, 1));
		assertEquals(2, select(list, R.id.firstFilterSpinner, 0));
		assertEquals(0, select(list, R.id.secondFilterSpinner, 2));
		assertEquals(2, select(list, R.id.secondFilterSpinner, 0));
		assertEquals(1, select(list, R.id.thirdFilterSpinner, 2));
		assertEquals(2, select(list, R.id.thirdFilterSpinner, 0));
		// With no favourite store the "Negozi" filter empties the list; once store 1 is marked, a
		// second tap shows both offers again.
		tap(list, "Negozi");
		assertEquals(0, rows(list));
		new PuntiVenditaSQLiteHandler(list).setPreferito("1", true);
		tap(list, "Negozi");
		assertEquals(2, rows(list));
		// Store and category filters combine: the category at position 1 leaves one of the two
		// offers.
		assertEquals("preferred stores and a category", 1, select(list, R.id.firstFilterSpinner, 1));
		// "Tutte" drops the store filter but keeps the category, hence one row until the first
		// spinner goes back to 0.
		tap(list, "Tutte");
		assertEquals(1, rows(list));
		assertEquals(2, select(list, R.id.firstFilterSpinner, 0));
		// No offer is a favourite, so "Preferite" empties the list.
		tap(list, "Preferite");
		assertEquals(0, rows(list));

		tap(list, "Vicine");
		// Without a known position, "Vicine" only shows a toast.
		assertEquals("Posizione non disponibile", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offerDetailPagesSharesAndSavesTheOffer() throws MalformedURLException {
		// the app's image cache of this start, as a new process has it
		ImageViewURLResourceHandler.instance = null;
		OfferteSubActivity list = storeOffers();
		// Only waits for the cursor; the count is not needed here.
		rows(list);
		AbsListView lv = list.findViewById(android.R.id.list);
		View first = row(list, 0);
		long firstId = lv.getAdapter().getItemId(0);
		// CursorAdapter.getView moves its cursor, so after building row 1 the cursor no longer
		// sits on position 0 when the click arrives.
		row(list, 1);
		lv.performItemClick(first, 0, firstId);
		OfferteDettaglioActivity detail = next(list);
		assertEquals("Caffè macinato 250g", text(detail, R.id.offerte_title));
		assertEquals("Bonus di 100 punti ", text(detail, R.id.offerte_first));
		assertTrue(text(detail, R.id.offerte_fourth).startsWith("3.49"));
		// Offer dates are shown in day/month/year form.
		assertEquals("Valida dal 15/07/2014 al 31/12/2099", text(detail, R.id.offerte_validity));

		// ">" moves to the next offer and from the last one wraps to the first; "<" moves back.
		tap(detail, ">");
		assertEquals("Detersivo lavatrice 2L", text(detail, R.id.offerte_title));
		assertEquals("-30%", text(detail, R.id.offerte_second));
		assertStruck(detail.findViewById(R.id.offerte_third), "7.90");
		assertTrue(text(detail, R.id.offerte_fourth).startsWith("5.53"));
		tap(detail, ">");
		assertEquals("Caffè macinato 250g", text(detail, R.id.offerte_title));
		tap(detail, "<");
		assertEquals("Detersivo lavatrice 2L", text(detail, R.id.offerte_title));

		tap(detail, "Preferiti");
		assertEquals("Salvato nei preferiti", ShadowToast.getTextOfLatestToast());
		// A new favourites screen should list only the offer saved just before.
		PreferitiActivity preferiti = Robolectric.buildActivity(PreferitiActivity.class).setup().get();
		assertEquals(1, rows(preferiti));
		assertEquals("Detersivo lavatrice 2L", text(row(preferiti, 0), R.id.item_title));

		tap(detail, "Mail");
		// The mail intent comes wrapped in a chooser intent's EXTRA_INTENT.
		Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Detersivo lavatrice 2L", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Facebook.POSTS is static and keeps posts from earlier tests, so it is cleared to make
		// index 0 this tap's post.
		Facebook.POSTS.clear();
		tap(detail, "Facebook");
		assertEquals("Detersivo lavatrice 2L", Facebook.POSTS.get(0).getString("name"));
		assertTrue(Facebook.POSTS.get(0).getString("picture").endsWith("offerta.png"));

		detail.findViewById(R.id.dettaglio_image).performClick();
		ZoomImageActivity zoom = next(detail);
		assertTrue(zoom.getIntent().getStringExtra("url").endsWith("offerta.png"));
		assertTrue(zoom.findViewById(R.id.zoomImage).isShown());
		waitUntil(() -> bitmap(zoom) != null);
		// Deleting the locally saved copy makes the second zoom screen fetch the image again, and
		// it must still get a bitmap.
		new File(NectarApplication.getLocalPath(zoom, zoom.getIntent().getStringExtra("url"))).delete();
		ZoomImageActivity again = Robolectric.buildActivity(ZoomImageActivity.class, zoom.getIntent()).setup().get();
		waitUntil(() -> bitmap(again) != null);

		// The stores button opens the store list and records the shown offer's id, "4", in
		// NectarApplication.
		tap(detail, "Negozi");
		assertEquals(PuntiVenditaActivity.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertEquals("4", NectarApplication.getOffertaID());
	}

	@Test
	public void couponPageLoadsWithTheMobileHeader() {
		HomeActivity home = startApp();
		home.findViewById(R.id.homeTextOfferte).performClick();
		CouponActivity coupon = next(home);
		WebView web = coupon.findViewById(R.id.coupon_webview);
		assertEquals("https://www.loyalty.example/coupon", shadowOf(web).getLastLoadedUrl());
		assertEquals("Mobile", shadowOf(web).getLastAdditionalHttpHeaders().get("X-UI-Device"));
		// The static progress dialog stays open until the page reports it has finished.
		assertTrue(CouponActivity.pd.isShowing());
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertFalse(CouponActivity.pd.isShowing());
	}

	@Test
	public void offersSeenAtAnEarlierStartAreNoLongerNew() {
		startApp();
		// offers() runs startApp a second time, so the offers synced at the first start are no
		// longer new and no count container shows.
		OffertePreActivity pre = offers();
		assertFalse(pre.findViewById(R.id.contenitore_punti).isShown());
		assertFalse(pre.findViewById(R.id.contenitore_bonus).isShown());
		assertFalse(pre.findViewById(R.id.contenitore_sconti).isShown());
		tap(pre, "Punti");
		assertEquals(4, rows(next(pre)));
		assertOpens(pre, "Punti bonus", OfferteMainActivity.class);
		assertOpens(pre, "Sconti", OfferteMainActivity.class);

		Intent intent = new Intent(pre, SponsorDettaglioActivity.class).putExtra("spo_id", "2");
		// Sponsor 2's page shows its points container with a value of 0 and no badge, while its
		// list still holds one offer.
		SponsorDettaglioActivity page = Robolectric.buildActivity(SponsorDettaglioActivity.class, intent).setup().get();
		assertTrue(page.findViewById(R.id.contenitore_punti).isShown());
		assertEquals("0", text(page, R.id.value_punti));
		assertFalse(page.findViewById(R.id.badge_punti).isShown());
		tap(page, "Punti");
		OfferteSubActivity list = next(page);
		assertEquals(1, rows(list));
		// The "Nuove" filter hides that already-seen offer.
		tap(list, "Nuove");
		assertEquals(0, rows(list));
	}

	/** The offers by type, as the quick-action menu opens them once the start has synced. */
	private static OffertePreActivity offers() {
		startApp();
		// Built directly rather than through the menu; startApp above has already synced the data
		// it lists.
		return Robolectric.buildActivity(OffertePreActivity.class).setup().get();
	}

	private static SponsorDettaglioActivity sponsorPage() {
		OffertePreActivity pre = offers();
		tap(pre, "Punti");
		OffertePuntiActivity punti = next(pre);
		// The grid must have its cursor before row 0 can be tapped.
		rows(punti);
		click(punti, 0);
		return next(punti);
	}

	/** The offers of store 1 (Via Torino), opened as its store page opens them. */
	private static OfferteSubActivity storeOffers() {
		HomeActivity home = startApp();
		// off_type is static and keeps whatever a previous test left, so it is cleared before the
		// list opens.
		OfferteSQLiteHandler.off_type = null;
		NectarApplication.startOfferteFromStore(home, "1");
		// pageName is static too and is set to the name this list screen expects.
		NectarListActivity.pageName = "Offerte";
		return next(home);
	}

	private static Bitmap bitmap(ZoomImageActivity zoom) {
		Drawable image = ((ImageView) zoom.findViewById(R.id.zoomImage)).getDrawable();
		// Null until the image has loaded; the drawable is then expected to be a BitmapDrawable.
		return image == null ? null : ((BitmapDrawable) image).getBitmap();
	}

	private static void assertOpens(Activity from, String button, Class<?> screen) {
		tap(from, button);
		assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	private static void assertStruck(View view, String price) {
		CharSequence text = ((TextView) view).getText();
		assertTrue(text.toString().startsWith(price));
		// Exactly one strikethrough span over the whole text marks the old price.
		assertEquals(1, ((Spanned) text).getSpans(0, text.length(), StrikethroughSpan.class).length);
	}

	/** Clicks the button with the given text. */
	private static void tap(Activity activity, String label) {
		Button button = find(activity.getWindow().getDecorView(), label);
		assertNotNull(label, button);
		button.performClick();
	}

	private static Button find(View view, String label) {
		// isShown skips buttons on hidden tabs or containers, so a label that appears twice
		// resolves to the visible one.
		if (view instanceof Button && ((Button) view).getText().toString().equals(label) && view.isShown()) {
			return (Button) view;
		}
		Button found = null;
		// Depth-first in child order, stopping at the first match; it returns null when nothing
		// matches, which tap reports by label.
		for (int i = 0; view instanceof ViewGroup && found == null && i < ((ViewGroup) view).getChildCount(); i++) {
			found = find(((ViewGroup) view).getChildAt(i), label);
		}
		return found;
	}

	/** The list's rows, once its cursor has loaded. */
	private static int rows(Activity activity) {
		AbsListView list = activity.findViewById(android.R.id.list);
		// The adapter may exist before its cursor has loaded in the background, so both are waited
		// for; the cast expects a CursorAdapter.
		waitUntil(() -> list.getAdapter() != null && ((CursorAdapter) list.getAdapter()).getCursor() != null);
		return list.getAdapter().getCount();
	}

	private static View row(Activity activity, int position) {
		AbsListView list = activity.findViewById(android.R.id.list);
		// A null convertView makes the adapter build a fresh view, which is not attached to the
		// list.
		return list.getAdapter().getView(position, null, list);
	}

	private static void click(Activity activity, int position) {
		AbsListView list = activity.findViewById(android.R.id.list);
		list.performItemClick(row(activity, position), position, list.getAdapter().getItemId(position));
	}

	private static int select(Activity activity, int spinner, int position) {
		((Spinner) activity.findViewById(spinner)).setSelection(position);
		// The spinner reports a new selection through a posted callback, so the main looper is
		// advanced before the reloaded rows are counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return rows(activity);
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String html(View web) {
		return shadowOf((WebView) web).getLastLoadDataWithBaseURL().data;
	}
}
