/*
 * Covers the stores screen, found by city or postcode, by device position or from an offer, with
 * its map, filters and detail pages. It also covers the news list with its filters, grid view and
 * detail paging. openStores fixes the network provider's last known location before Home opens the
 * stores screen, so the screen starts either with a position or with the city dialog. Store names
 * are compared as sorted sets, ignoring row order, while news titles are compared as lists, where
 * order matters.
 */
package com.talrevo.android.nectar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.talrevo.android.nectar.UI.CitySelectionDialog;
import com.talrevo.android.nectar.utility.NectarApplication;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

public class StoresNewsTest extends AppTest {

	/** Opens the stores screen from Home, the network provider giving the position when one is given. */
	private static PuntiVenditaActivity openStores(double... latLng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled even when no position is given, so it is the null last location
		// that makes the screen ask for a city.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location here = null;
		if (latLng.length > 0) {
			here = new Location(LocationManager.NETWORK_PROVIDER);
			here.setLatitude(latLng[0]);
			here.setLongitude(latLng[1]);
		}
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		HomeActivity home = startApp();
		home.findViewById(R.id.homeTextPuntiVendita).performClick();
		return next(home);
	}

	/** The position is kept in NectarApplication's static fields: the next test starts without one. */
	@After
	public void forgetPosition() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		NectarApplication.startLookingForPosition(app);
	}

	private static void searchCity(String city) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.city_dialog_edit_text)).setText(city);
		d.findViewById(R.id.city_dialog_ok_button).performClick();
	}

	/** The column's values in the order of the list's rows. */
	private static List<String> rows(AdapterView<?> list, String column) {
		// Reads the adapter's cursor rather than row views, so nothing has to be laid out.
		// getColumnIndexOrThrow fails at once if the query lacks the column.
		Cursor c = ((CursorAdapter) list.getAdapter()).getCursor();
		List<String> r = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			c.moveToPosition(i);
			r.add(c.getString(c.getColumnIndexOrThrow(column)));
		}
		return r;
	}

	private static TreeSet<String> stores(Activity pv) {
		// A TreeSet drops order and duplicates, so two rows with the same name count once.
		return new TreeSet<>(rows((ListView) pv.findViewById(R.id.listaPuntiVendita), "sto_desc"));
	}

	private static TreeSet<String> set(String... s) {
		return new TreeSet<>(Arrays.asList(s));
	}

	private static void select(Activity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		waitUntil(() -> true);
	}

	private static void click(Activity a, String text) {
		ArrayList<View> found = new ArrayList<>();
		// Searches the whole decor view, not only the content area, and clicks the first view
		// whose text contains the given text, ignoring case.
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void storesByCityOrPostcode() {
		PuntiVenditaActivity pv = openStores();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.city_dialog_ok_button).performClick();
		assertEquals(pv.getString(R.string.scegli_citta), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		// Lowercase "milano" still finds the three stores, each with a map marker. The centre is
		// checked to within 10 millionths of a degree.
		searchCity("milano");
		assertFalse(dialog.isShowing());
		assertEquals(set("Aurora Milano Centro", "Energia Verde Manzoni", "Libreria Dante Milano"), stores(pv));
		MapView map = pv.findViewById(R.id.mapview);
		ItemizedOverlay<?> markers = (ItemizedOverlay<?>) map.getOverlays().get(0);
		assertEquals(3, markers.size());
		assertEquals(45465800, map.getMapCenter().getLatitudeE6(), 10);
		assertEquals(9188400, map.getMapCenter().getLongitudeE6(), 10);
		assertEquals(15, map.getZoomLevel());
		assertEquals(View.GONE, pv.findViewById(R.id.FilterContainerDistance).getVisibility());
		assertEquals(R.id.segmentedButtonCity, ((RadioGroup) pv.findViewById(R.id.mapRadioGroup)).getCheckedRadioButtonId());

		pv.findViewById(R.id.segmentedButtonCity).performClick();
		// A postcode is accepted in the same field as a city name.
		searchCity("00186");
		assertEquals(set("Aurora Roma Corso"), stores(pv));
		assertEquals(41899400, map.getMapCenter().getLatitudeE6(), 10);

		pv.findViewById(R.id.segmentedButtonCity).performClick();
		searchCity("Napoli");
		assertEquals(pv.getString(R.string.errore_ricerca_negozi), ShadowToast.getTextOfLatestToast());
		// markers is the overlay fetched after the first search, so its size dropping to 0 shows
		// that overlay is reused and emptied when a search finds nothing.
		assertEquals(0, markers.size());

		pv.findViewById(R.id.segmentedButtonPosition).performClick();
		assertEquals(pv.getString(R.string.errore_posizione), ShadowToast.getTextOfLatestToast());
		assertEquals(R.id.segmentedButtonCity, ((RadioGroup) pv.findViewById(R.id.mapRadioGroup)).getCheckedRadioButtonId());
	}

	@Test
	public void storesByPosition() {
		PuntiVenditaActivity pv = openStores(45.4621, 9.1864);
		// From this position two stores are listed at first, and picking entry 1 of the distance
		// selector lists all three.
		assertEquals(set("Aurora Milano Centro", "Libreria Dante Milano"), stores(pv));
		assertTrue(pv.findViewById(R.id.FilterContainerDistance).isShown());
		assertEquals(R.id.segmentedButtonPosition, ((RadioGroup) pv.findViewById(R.id.mapRadioGroup)).getCheckedRadioButtonId());

		select(pv, R.id.mapDistanceSelector, 1);
		assertEquals(set("Aurora Milano Centro", "Energia Verde Manzoni", "Libreria Dante Milano"), stores(pv));

		// Calling startLookingForPosition again must not add a second listener to the location
		// manager.
		NectarApplication.startLookingForPosition(pv);
		LocationManager lm = (LocationManager) pv.getSystemService(Context.LOCATION_SERVICE);
		assertEquals("one listener for the position", 1, shadowOf(lm).getLocationUpdateListeners().size());
	}

	@Test
	public void sponsorAndOffersFiltersAndMapListSwitch() {
		PuntiVenditaActivity pv = openStores();
		searchCity("Milano");
		waitUntil(() -> true);
		// Sponsor filter 2 keeps one of the three stores. It is reset to 0 before the next search
		// so it does not narrow the Turin results, and offers filter 1 then keeps one of those
		// two.
		select(pv, R.id.mapSponsorFilter, 2);
		assertEquals(set("Libreria Dante Milano"), stores(pv));
		select(pv, R.id.mapSponsorFilter, 0);
		pv.findViewById(R.id.segmentedButtonCity).performClick();
		searchCity("Torino");
		assertEquals(set("Libreria Dante Torino", "Energia Verde Torino"), stores(pv));
		select(pv, R.id.mapOfferteFilter, 1);
		assertEquals(set("Libreria Dante Torino"), stores(pv));

		ViewSwitcher switcher = pv.findViewById(R.id.switcher);
		assertEquals(R.id.mapview, switcher.getCurrentView().getId());
		pv.findViewById(R.id.switchButton).performClick();
		assertEquals(R.id.listaPuntiVendita, switcher.getCurrentView().getId());
		pv.findViewById(R.id.switchButton).performClick();
		assertEquals(R.id.mapview, switcher.getCurrentView().getId());
	}

	@Test
	public void storeDetailFromListOrMarker() {
		PuntiVenditaActivity pv = openStores(45.4642, 9.19);
		MapView map = pv.findViewById(R.id.mapview);
		// A tap on the first overlay near a marker's E6 point opens that store's detail, just as
		// the list row click below does.
		map.getOverlays().get(0).onTap(new GeoPoint(45466000, 9184000), map);
		PuntiVenditaDettaglioActivity detail = next(pv);
		assertEquals("Libreria Dante Milano", text(detail, R.id.pv_dettaglio_titolo));

		ListView list = pv.findViewById(R.id.listaPuntiVendita);
		int pos = rows(list, "sto_desc").indexOf("Aurora Milano Centro");
		// populateItems lays out the list's children so getChildAt(pos) returns the row that rows
		// placed at that index.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
		detail = next(pv);
		assertEquals("Aurora Milano Centro", text(detail, R.id.pv_dettaglio_titolo));
		assertEquals("Parcheggio, bancomat", text(detail, R.id.pv_dettaglio_descrizione));
		assertEquals("Via Torino 12", text(detail, R.id.pv_dettaglio_indirizzo).trim());
		assertEquals(" 20121", text(detail, R.id.pv_dettaglio_cap));
		assertEquals(" Milano (MI)", text(detail, R.id.pv_dettaglio_provincia));
		assertEquals("Lun: 8:00-20:00", text(detail, R.id.pv_dettaglio_open_mon));
		assertEquals("Dom: 9:00-13:00", text(detail, R.id.pv_dettaglio_open_sun));
		assertEquals("02 1234567", text(detail, R.id.pv_dettaglio_telefono));
		assertTrue(detail.findViewById(R.id.distanceBlock).isShown());
		// The expected text uses String.format with the default locale, so its decimal separator
		// follows that locale. The store is 0.46 km from the position given to openStores.
		assertEquals(String.format("%.2f km dalla tua posizione", 0.46), text(detail, R.id.pv_dettaglio_distanza));

		click(detail, "Naviga");
		Intent nav = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, nav.getAction());
		// The address is percent-encoded into the navigation URI, with spaces as %20, the trailing
		// one included.
		assertEquals("google.navigation:q=Via%20Torino%2012%20", nav.getData().toString());
		click(detail, "Offerte");
		assertEquals(OfferteSubActivity.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", NectarApplication.getStoreID());
	}

	@Test
	public void storesOfAnOffer() {
		HomeActivity home = startApp();
		// Starting from an offer id skips the city dialog. None of the dialogs shown is a
		// CitySelectionDialog, and only that offer's two stores are listed, with no distance
		// filter.
		NectarApplication.startPuntiVenditaFromOfferteID(home, "1");
		PuntiVenditaActivity pv = next(home);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d instanceof CitySelectionDialog);
		}
		assertEquals(set("Aurora Milano Centro", "Aurora Roma Corso"), stores(pv));
		assertEquals(View.GONE, pv.findViewById(R.id.FilterContainerDistance).getVisibility());
	}

	private static NewsActivity openNews() {
		HomeActivity home = startApp();
		home.findViewById(R.id.homeTextNews).performClick();
		NewsActivity news = next(home);
		waitUntil(() -> news.getListView().getCount() > 0);
		return news;
	}

	private static List<String> news(NewsActivity news) {
		AbsListView list = news.findViewById(android.R.id.list);
		// AbsListView covers both the list and the grid layout, so this helper still works after
		// the view switch.
		waitUntil(() -> ((CursorAdapter) list.getAdapter()).getCursor() != null);
		return rows(list, "news_title");
	}

	@Test
	public void newsFiltersAndGrid() {
		NewsActivity news = openNews();
		assertEquals(set("Benvenuto nella nuova app", "Nuovi premi nel catalogo"), new TreeSet<>(news(news)));
		ListView list = news.getListView();
		// Rows are laid out so each row's date label can be read from the children.
		shadowOf(list).populateItems();
		List<String> dates = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			dates.add(((TextView) list.getChildAt(i).findViewById(R.id.item_value)).getText().toString());
		}
		assertTrue(dates.contains("15/07/2014"));

		// "Recenti" keeps one item, and "Non letti" shows both while neither has been read.
		click(news, "Recenti");
		assertEquals(Arrays.asList("Nuovi premi nel catalogo"), news(news));
		click(news, "Non letti");
		assertEquals(2, news(news).size());

		click(news, "Vista");
		// "Vista" puts a GridView under the same android.R.id.list id, still with two items.
		assertTrue(news.findViewById(android.R.id.list) instanceof android.widget.GridView);
		assertEquals(2, news(news).size());
	}

	@Test
	public void newsDetailMarksReadAndPages() {
		NewsActivity news = openNews();
		ListView list = news.getListView();
		int pos = news(news).indexOf("Benvenuto nella nuova app");
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
		NewsDettaglioActivity detail = next(news);
		assertEquals("Benvenuto nella nuova app", text(detail, R.id.news_dettaglio_titolo));
		assertEquals("15/07/2014", text(detail, R.id.news_dettaglio_date));
		WebView body = detail.findViewById(R.id.news_dettaglio_description);
		// The body is loaded as HTML data, so the shadow's last loadDataWithBaseURL is searched.
		assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Offerte, premi e negozi sempre con te."));
		// Opening the detail marks that news item read, so the news screen behind, clicked
		// directly, lists only the other unread item.
		click(news, "Non letti");
		assertEquals(Arrays.asList("Nuovi premi nel catalogo"), news(news));

		// ">" and "<" page through the news inside the detail without returning to the list.
		click(detail, ">");
		assertEquals("Nuovi premi nel catalogo", text(detail, R.id.news_dettaglio_titolo));
		click(detail, "<");
		assertEquals("Benvenuto nella nuova app", text(detail, R.id.news_dettaglio_titolo));
	}
}
