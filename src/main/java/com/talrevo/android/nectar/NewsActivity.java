/*
 * News list screen. The constructor installs a NewsSQLiteHandler and sets the shared pageName to
 * "News" before onCreate reads it. The adapter formats the value field as a date. The two filter
 * buttons log a click, set a filter on the handler and call changed, which tracks the tab and
 * reloads the list.
 */
package com.talrevo.android.nectar;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.talrevo.android.nectar.UI.NectarListAdapter;
import com.talrevo.android.nectar.handler.BaseFilteredSQLiteHandler;
import com.talrevo.android.nectar.handler.BaseSQLiteHandler;
import com.talrevo.android.nectar.handler.NewsSQLiteHandler;
import com.talrevo.android.nectar.handler.StatsSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;

/**
 * Lista delle News
 */
public class NewsActivity extends NectarFilteredListActivity {

	/**
	 * Filtri della lista delle news
	 */
	public static final int NEWS_FILTER_LETTI = 1;
	/**
	 * Filter codes handed to the handler's setFilter; showNonLetti uses NEWS_FILTER_LETTI.
	 */
	public static final int NEWS_FILTER_RECENTI = 2;

	public NewsActivity() {
		// Assigned in the constructor so that sqlHandler is ready before onStart calls setAdapter.
		sqlHandler = new NewsSQLiteHandler(this);
		pageName = "News";
	}

	@Override
	protected int getLayout() {
		return R.layout.news;
	}

	@Override
	protected String[] getDataColumnNames() {
		return new String[] { "news_title", "news_img_file", "news_pub_date",
				"news_img_url" };
	}

	@Override
	protected Class getDettaglioClass() {
		return NewsDettaglioActivity.class;
	}

	/**
	 * Metodi abstract IStats
	 */
	@Override
	public String getStatsPageId() {
		return "N1";
	}

	@Override
	protected int getStatsEventId() {
		return StatsSQLiteHandler.EVENT_ID_ITEM_DI_LISTA_NEWS;
	}

	@Override
	public String getStatsSpoId() {
		return "";
	}

	@Override
	public String getIdField() {
		return "news_id";
	}

	/**
	 * Creo l'adattatore
	 */
	@Override
	protected NewsListAdapter createNewAdapter() {
		// Overrides the base adapter only so that the value field is shown through formatDate.
		return new NewsListAdapter(sqlHandler, this, getRowLayout(),
				getDataColumnNames(), getDataIDs());
	}

	private class NewsListAdapter extends NectarListAdapter {

		public NewsListAdapter(BaseSQLiteHandler sql, Context context,
				int layout, String[] columnNames, int[] mTo) {
			super(sql, context, layout, columnNames, mTo);
		}

		@Override
		protected void setValue(TextView value, Cursor c) {
			// Rows whose layout has no value view are skipped; getColumnIndexOrThrow throws if the
			// column is missing from the cursor.
			if (value != null) {
				value.setText(NectarApplication.formatDate(c.getString(c
						.getColumnIndexOrThrow(mFrom[NLA_VALUE_FIELD]))));
			}
		}
	}

	/**
	 * Metodi per i filtri attivati al click del buttone della top_bar in alto a
	 * dx
	 */
	public void showNonLetti(View view) {
		// Both filters are logged with an empty id value and field.
		new StatsSQLiteHandler(this).saveClick(getStatsPageId(), StatsSQLiteHandler.EVENT_ID_FILTRO_NON_LETTE,
				getStatsSpoId(), "", "");
		((BaseFilteredSQLiteHandler) sqlHandler).setFilter(NEWS_FILTER_LETTI,
				null);
		// Because pagina is "news", changed tracks "/offerte/news/<sponsor>/non_letti" and then
		// rebuilds the adapter with the new filter.
		changed("non_letti");
	}

	/**
	 * Same steps as showNonLetti, with the recent filter and the tab "recenti".
	 */
	public void showRecenti(View view) {
		new StatsSQLiteHandler(this).saveClick(getStatsPageId(), StatsSQLiteHandler.EVENT_ID_FILTRO_RECENTI,
				getStatsSpoId(), "", "");
		((BaseFilteredSQLiteHandler) sqlHandler).setFilter(
				NEWS_FILTER_RECENTI, null);
		changed("recenti");
	}

}
