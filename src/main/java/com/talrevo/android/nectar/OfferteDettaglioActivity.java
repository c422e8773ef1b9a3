/*
 * Offer detail screen that reads its fields from the current row of the DettaglioActivity cursor.
 * updateLayout fills the title, four price, points and discount lines, the HTML description and
 * the validity range, and hides the store button depending on off_spo_id. doPuntiVendita logs the
 * click, opens the stores for this offer's _id and sends an analytics event. Stats use page "O3"
 * and the current sponsor ID.
 */
package com.talrevo.android.nectar;

import android.database.Cursor;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.talrevo.android.nectar.handler.StatsSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;

public class OfferteDettaglioActivity extends DettaglioActivity {

	@Override
	protected String getDettaglioTitle() {
		return "Offerta";
	}

	@Override
	protected String getImageURL() {
		// Joins the image base URL and the file name from the same row.
		Cursor c = actualCursor;
		return c.getString(c.getColumnIndex("off_img_url"))
				+ c.getString(c.getColumnIndex("off_img_file"));
	}

	@Override
	protected int getLayout() {
		return R.layout.offerte_dettaglio;
	}

	@Override
	public String getStatsPageId() {
		return "O3";
	}

	@Override
	public String getStatsSpoId() {
		return "" + NectarApplication.getSponsorID();
	}

	@Override
	public String getIdField() {
		return "off_id";
	}

	@Override
	protected void updateLayout() {
		TextView titolo = (TextView) findViewById(R.id.offerte_title);
		titolo.setText(getStringFromColumn("off_title"));
		String money = getStringFromColumn("off_money");
		String moneyText = "";
		// off_money and off_points must hold parseable numbers, because new Float throws
		// otherwise; a zero amount leaves moneyText empty.
		float iMoney = new Float(money);
		if (iMoney != 0)
			moneyText = money+ "\u20ac";

		String points = getStringFromColumn("off_points");
		float iPoints = new Float(points);
		// Example: points "150" gives "Bonus di 150 punti ".
		String s = iPoints != 0 ? "Bonus di " + points + " punti " : "";

		String off_money_discounted = getStringFromColumn("off_money_discounted");
		Float ioff_money_discounted = new Float(off_money_discounted);
		String disc_perc = getStringFromColumn("off_discount_perc");
		Float idiscount = new Float(disc_perc);

		((TextView) findViewById(R.id.offerte_first)).setText("");
		((TextView) findViewById(R.id.offerte_second)).setText("");
		((TextView) findViewById(R.id.offerte_third)).setText("");
		((TextView) findViewById(R.id.offerte_fourth)).setText("");

		SpannableString string = new SpannableString(moneyText);
		// Example: money 20, discounted 15, discount 25 gives "-25%", a struck-through "20€" on
		// the third line and "15€" on the fourth; with no discounted price the third line is empty
		// and the fourth shows "20€".
		if (ioff_money_discounted > 0)
			string.setSpan(new StrikethroughSpan(), 0, moneyText.length(),
					0);
		((TextView) findViewById(R.id.offerte_first)).setText((iPoints > 0 ? s
				: ""));
		((TextView) findViewById(R.id.offerte_second))
				.setText((idiscount > 0 ? "-" + String.format("%.0f%%", idiscount) : ""));

		((TextView) findViewById(R.id.offerte_third)).setText((ioff_money_discounted > 0 ? (iMoney > 0 ? string
				: "")
				: ""));
		((TextView) findViewById(R.id.offerte_fourth))
				.setText((ioff_money_discounted > 0 ? off_money_discounted+ "\u20ac"
						: (iMoney > 0 ? moneyText : "")));

		WebView webViewDesc = (WebView) findViewById(R.id.offerte_description);
		NectarApplication.insertHTML(webViewDesc,
				getStringFromColumn("off_desc"));

		TextView validity = (TextView) findViewById(R.id.offerte_validity);
		// Both ends of the range go through formatDate before they are inserted.
		validity.setText(String.format("Valida dal %s al %s",
				NectarApplication.formatDate(getStringFromColumn("off_start_validity")),
				NectarApplication.formatDate(getStringFromColumn("off_end_validity"))));
		
		View b = findViewById(R.id.dettaglio_offerte_pv);
		// The button is hidden only when off_spo_id equals "1".
		b.setVisibility(getStringFromColumn("off_spo_id").equals("1") ? View.GONE : View.VISIBLE);
	}

	/*
	 * Button punti vendita da offerta
	 */
	public void doPuntiVendita(View v) {
		// The stats row is saved before navigation starts; the analytics event is sent afterwards.
		saveStats(StatsSQLiteHandler.EVENT_ID_BOTTONE_TROVA_STORES_CON_PROMOZIONE);
		NectarApplication.startPuntiVenditaFromOfferteID(this, getStringFromColumn("_id"));
		super.updateAnalyticsBottone("bottone_vai_a_punto_vendita");
	}
	
	/*
	 * metodi per il bottone FB
	 */
	@Override
	protected String getFBTitle() {
		return getStringFromColumn("off_title");
	}

	@Override
	protected String getFBCaption() {
		return getStringFromColumn("off_desc");
	}
}
