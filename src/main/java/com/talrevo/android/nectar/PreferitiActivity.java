/*
 * Favourites screen with four tabs: offers, stores, rewards and QR codes. actualState selects the
 * column names, the detail activity and the adapter. Each show method saves a stat, swaps
 * sqlHandler for the tab's handler, restricts it to favourites with setPreferitoWhere, updates
 * actualState and only then calls changed, so anything changed triggers sees the new tab. The QR
 * tab replaces the list adapter with QRAdapter, and the other tabs use the superclass adapter.
 */
package com.talrevo.android.nectar;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import com.talrevo.android.nectar.handler.IStats;
import com.talrevo.android.nectar.handler.OfferteSQLiteHandler;
import com.talrevo.android.nectar.handler.PuntiVenditaSQLiteHandler;
import com.talrevo.android.nectar.handler.QRSQLiteHandler;
import com.talrevo.android.nectar.handler.RewardsSQLiteHandler;
import com.talrevo.android.nectar.handler.StatsSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;

public class PreferitiActivity extends NectarListActivity implements IStats {

	private static final int PREFERITI_OFFERTE = 1;
	private static final int PREFERITI_PUNTI_VENDITA = 2;
	private static final int PREFERITI_QRCODE = 3;
	private static final int PREFERITI_PREMI = 4;

	/**
	 * Starts on the offers tab, matching the offers handler created in the constructor.
	 */
	private int actualState = PREFERITI_OFFERTE;

	public PreferitiActivity() {
		// Clears the offer kind left in the shared static field by the offers screens before the
		// favourites handler is built.
		OfferteSQLiteHandler.off_type=null;
		setDBHandler(new OfferteSQLiteHandler(this,0));
		sqlHandler.setPreferitoWhere();
		pageName = "Preferiti";
	}

	@Override
	protected String[] getDataColumnNames() {
		String[] columnNames = null;
		switch (actualState) {
		case PREFERITI_OFFERTE:
			columnNames = new String[] { "off_title", "off_img_file", "off_money","off_img_url" };
			break;
		case PREFERITI_PUNTI_VENDITA:
			columnNames = new String[] { "sto_desc", "spo_img_file", "sto_desc","spo_img_url" };
			break;
		case PREFERITI_PREMI:
			columnNames = new String[] { "rew_title", "rew_img_file", "rew_points_min","rew_img_url" };
			break;
		case PREFERITI_QRCODE:
			// QR rows map only "url" to text; "_id" fills the remaining slots. An unknown state
			// makes this method return null.
			columnNames = new String[] { "url", "_id", "_id","_id" };
			break;
		}
		return columnNames;
	}

	@Override
	protected Class getDettaglioClass() {
		Class dettaglio = null;
		switch (actualState) {
		case PREFERITI_OFFERTE:
			dettaglio = OfferteDettaglioActivity.class;
			break;
		case PREFERITI_PUNTI_VENDITA:
			dettaglio = PuntiVenditaDettaglioActivity.class;
			break;
		case PREFERITI_PREMI:
			dettaglio = RewardsDettaglioActivity.class;
			break;
		case PREFERITI_QRCODE:
			dettaglio = QRActivity.class;
			break;
		}
		return dettaglio;
	}

	@Override
	public void setAdapter() {
		switch (actualState) {
		case PREFERITI_QRCODE:
			// Closes the current handler; QRAdapter opens its own QRSQLiteHandler cursor. A click
			// opens the viewer with the URL stored in the row's tag.
			sqlHandler.close();
			((AdapterView) dataContainer).setAdapter(new QRAdapter(this));
			this.dataContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					NectarApplication.startQRCodeViewerFromURL(
							PreferitiActivity.this,
							(String) view.getTag());

				}
			});
			this.getListView().setItemsCanFocus(true);
			
			break;
		default:
			super.setAdapter();
			break;
		}
	}

	public void showOfferte(final View view) {
		saveStats(StatsSQLiteHandler.EVENT_ID_FILTRO_PREFERITI_OFFERTE);
		this.setDBHandler(new OfferteSQLiteHandler(this));
		sqlHandler.setPreferitoWhere();
		actualState = PREFERITI_OFFERTE;
		changed("offerte");
		this.getListView().setItemsCanFocus(true);
	}

	public void showPuntiVendita(final View view) {
		saveStats(StatsSQLiteHandler.EVENT_ID_FILTRO_PREFERITI_STORES);
		this.setDBHandler(new PuntiVenditaSQLiteHandler(this));
		sqlHandler.setPreferitoWhere();
		actualState = PREFERITI_PUNTI_VENDITA;
		changed("punti_vendita");
		this.getListView().setItemsCanFocus(true);
	}

	public void showPremi(final View view) {
		saveStats(StatsSQLiteHandler.EVENT_ID_FILTRO_PREFERITI_PREMI);
		this.setDBHandler(new RewardsSQLiteHandler(this));
		sqlHandler.setPreferitoWhere();
		actualState = PREFERITI_PREMI;
		changed("premi");
		this.getListView().setItemsCanFocus(true);
	}

	public void showQRCode(final View view) {
		this.setDBHandler(new QRSQLiteHandler(this));
		actualState = PREFERITI_QRCODE;
		changed("qrcode");
		this.getListView().setItemsCanFocus(true);
	}

	private class QRAdapter extends SimpleCursorAdapter {
		public QRAdapter(Context context) {
			super(context, R.layout.qrcode_row, new QRSQLiteHandler(context)
					.getAll(), new String[] { "url" },
					new int[] { R.id.qrcode_row_url });
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Column 1 is the URL. The tag is set on every bind, so the click listener always
			// reads the URL of the row it belongs to.
			String url = cursor.getString(1);
			view.setTag(url);
			super.bindView(view, context, cursor);
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.preference;
	}

	@Override
	protected int getRowLayout() {

		return R.layout.preferiti_row;
	}

	public void removePreferito(View v) {
		saveStats(StatsSQLiteHandler.EVENT_ID_BOTTONE_ELIMINA_PREFERITO);
		ViewGroup vg = (ViewGroup) v.getParent();
		
		// The row id is read from the tag of the button's direct parent, so the button must sit
		// directly inside the tagged row.
		String _id = (String) vg.getTag();
		Log.i("PreferitiActivity", "remove _id: " + _id);
		Log.i("PreferitiActivity", "stato: " + actualState);
		// QR codes are deleted outright, while the other tabs only clear the favourite flag.
		if (actualState != PREFERITI_QRCODE)
			sqlHandler.setPreferito(_id, false);
		else
			((QRSQLiteHandler) sqlHandler).removeQrCode(_id);

		changed("");// Officia il cambiamento
		// Carichiamo la traccia dello STATE
		String tab = "";
		switch (actualState) {
		case PREFERITI_OFFERTE:
			tab = "offerte";
			break;
		case PREFERITI_PREMI:
			tab = "premi";
			break;
		case PREFERITI_PUNTI_VENDITA:
			tab = "punti_vendita";
			break;
		case PREFERITI_QRCODE:
			tab = "qr_code";
			break;
		}

		tr.trackevent("preferiti", "cancella", tab, 0);
	}

	/**
	 * Every stat from this screen uses page "P1" with an empty sponsor id and id field.
	 */
	private void saveStats(int eventId) {
		StatsSQLiteHandler stats = new StatsSQLiteHandler(this);
		stats.saveClick(this.getStatsPageId(), eventId,
				this.getStatsSpoId(), "", this.getIdField());
	}

	@Override
	public String getStatsPageId() {
		return "P1";
	}

	@Override
	public String getStatsSpoId() {
		return "";
	}

	@Override
	public String getIdField() {
		return "";
	}

	@Override
	protected int getStatsEventId() {
		return StatsSQLiteHandler.EVENT_ID_ITEM_DI_LISTA_PREFERITI;
	}

}
