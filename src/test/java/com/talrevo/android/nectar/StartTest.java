/*
 * Checks that start-up reaches Home and that the header menu's items start the right screens.
 * openMenu clicks the header logo, takes the latest popup and returns its row container. The tests
 * pick menu items by child index, from a menu expected to hold 11 items, so reordering the menu
 * breaks these indexes.
 */
package com.talrevo.android.nectar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.talrevo.android.nectar.utility.NectarApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

	@Test
	public void startReachesHome() {
		HomeActivity home = startApp();
		assertTrue(home.findViewById(R.id.homeTextOfferte).isShown());
		openMenu(home).getChildAt(10).performClick();
		assertEquals(CreditsActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	private static ViewGroup openMenu(Activity screen) {
		screen.findViewById(R.id.header_logo_button).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		return (ViewGroup) menu.getContentView().findViewById(R.id.tracks);
	}

	@Test
	public void menuItemStartsItsScreen() {
		// The menu is opened from a card screen built directly, without the start-up flow, to show
		// it works away from Home.
		BarcodeActivity card = Robolectric.buildActivity(BarcodeActivity.class).setup().get();
		ViewGroup items = openMenu(card);
		assertEquals(11, items.getChildCount());
		items.getChildAt(1).performClick();
		assertEquals(OffertePreActivity.class.getName(),
				shadowOf(card).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuCardNeedsLoginShopsAndScanGoTheirOwnWay() {
		BarcodeActivity card = Robolectric.buildActivity(BarcodeActivity.class).setup().get();
		// Item 5 starts nothing while logged out. Item 4 opens the stores screen and sets the
		// offer id to "0", and item 7 sends the scan action instead of naming a screen.
		openMenu(card).getChildAt(5).performClick();
		assertNull("card item while logged out", shadowOf(card).getNextStartedActivity());
		openMenu(card).getChildAt(4).performClick();
		assertEquals(PuntiVenditaActivity.class.getName(),
				shadowOf(card).getNextStartedActivity().getComponent().getClassName());
		assertEquals("0", NectarApplication.getOffertaID());
		openMenu(card).getChildAt(7).performClick();
		assertEquals("com.google.zxing.client.android.SCAN", shadowOf(card).getNextStartedActivity().getAction());
	}
}
