package com.talrevo.android.nectar;

import android.webkit.WebView;
import android.widget.TextView;

import com.talrevo.android.nectar.handler.NewsSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;

/**
 * Dettaglio della news
 */
public class NewsDettaglioActivity extends DettaglioActivity {

	@Override
	protected int getLayout() {
		return R.layout.news_dettaglio;
	}

	@Override
	protected String getDettaglioTitle() {
		return "NEWS";
	}

	/**
	 * Metodi abstract IStats
	 */
	@Override
	public String getStatsPageId() {
		return "N2";
	}

	@Override
	public String getStatsSpoId() {
		return "";
	}

	@Override
	public String getIdField() {
		return "news_id";
	}

	@Override
	protected String getImageURL() {

		// The full image address is the base URL followed by the file name; a null in either
		// column yields a string containing "null".
		return getStringFromColumn("news_img_url")
				+ getStringFromColumn("news_img_file");
	}

	protected String getPubDate() {

		return NectarApplication.formatDate(getStringFromColumn("news_pub_date"));
	}

	/**
	 * Ritorna news_title
	 * 
	 * @return news_title
	 */
	protected String getNewsTitle() {

		return getStringFromColumn("news_title");
	}

	/**
	 * Metodo abstract di DettaglioActivity
	 */
	@Override
	protected void updateLayout() {
		// Mi salvo che ho letto la news
		new NewsSQLiteHandler(this).setLetto(getStringFromColumn("_id"));

		// Imposto la data di pubblicazione news_pub_date
		TextView date = (TextView) findViewById(R.id.news_dettaglio_date);
		date.setText(getPubDate());

		// Imposto titolo news_title
		TextView titolo = (TextView) findViewById(R.id.news_dettaglio_titolo);
		titolo.setText(getNewsTitle());

		// Imposto testo news_description
		String testo = getStringFromColumn("news_description");
		WebView webViewTesto = (WebView) findViewById(R.id.news_dettaglio_description);
		NectarApplication.insertHTML(webViewTesto, testo);
	}

	/**
	 * Metodi per il bottone share FB
	 */
	@Override
	protected String getFBTitle() {
		return getStringFromColumn("news_title");
	}

	@Override
	protected String getFBCaption() {
		return getStringFromColumn("news_description");
	}

}
