package com.talrevo.android.nectar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

	@Test
	public void startReachesHome() {
		HomeActivity home = startApp();
		assertTrue(home.findViewById(R.id.homeTextOfferte).isShown());
	}

	@Test
	public void menuItemStartsItsScreen() {
		BarcodeActivity card = Robolectric.buildActivity(BarcodeActivity.class).setup().get();
		card.findViewById(R.id.header_logo_button).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		ViewGroup items = (ViewGroup) menu.getContentView().findViewById(R.id.tracks);
		assertEquals(11, items.getChildCount());
		items.getChildAt(1).performClick();
		assertEquals(OffertePreActivity.class.getName(),
				shadowOf(card).getNextStartedActivity().getComponent().getClassName());
	}
}
