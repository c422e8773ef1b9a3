/*
 * Sponsor grid screen. The constructor installs a SponsorSQLiteHandler and sets the shared
 * pageName from the static p_name. onCreate calls doSwitch once, which inflates the grid layout,
 * builds the adapter and clears mNeedUpdate, so onStart does not rebuild it. Each bound row
 * queries how many offers of type off_type the sponsor has, and a click logs the sponsor and opens
 * its offers.
 */
package com.talrevo.android.nectar;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.talrevo.android.nectar.UI.NectarListAdapter;
import com.talrevo.android.nectar.handler.BaseSQLiteHandler;
import com.talrevo.android.nectar.handler.OfferteSQLiteHandler;
import com.talrevo.android.nectar.handler.SponsorSQLiteHandler;
import com.talrevo.android.nectar.handler.StatsSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;

/**
 * Lista degli Sponsor
 */
public class OfferteMainActivity extends NectarListActivity {
	/**
	 * Static, so it is shared by every instance; bindView resets an empty value to "punti".
	 */
	public static String off_type = "punti";
	/**
	 * Read only in the constructor, so set_p_name affects only screens created afterwards.
	 */
	private static String p_name = "Sponsor";
	Context c;

	public OfferteMainActivity() {
		sqlHandler = new SponsorSQLiteHandler(this);
		pageName = p_name;
	}

	@Override
	protected String[] getDataColumnNames() {
		return new String[] { "spo_name", "spo_img_file", "count", "spo_img_url" };
	}

	@Override
	public String getStatsPageId() {
		return "O1";
	}

	@Override
	protected int getStatsEventId() {
		return StatsSQLiteHandler.EVENT_ID_ITEM_SPONSOR_PER_FILTRO_OFFERTE;
	}

	@Override
	public String getStatsSpoId() {
		return "";
	}

	@Override
	public String getIdField() {
		return "";
	}

	/**
	 * Records the sponsor click through saveClickOnSponsor instead of the base class's generic
	 * click record.
	 */
	public void saveStats(String _id) {
		new StatsSQLiteHandler(this).saveClickOnSponsor(_id);
	}

	@Override
	protected AdapterView.OnItemClickListener createOnItemClickListener() {
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int pos,
					long id) {

				// Column 0 of the clicked row is the sponsor id; new Integer throws if it is not
				// an integer.
				String _id = ((Cursor) dataContainer
						.getItemAtPosition(pos)).getString(0);

				saveStats(_id);
				NectarApplication.startOfferteFromSponsorID(
						OfferteMainActivity.this, new Integer(_id));
			}

		};
	}

	@Override
	protected SponsorAdapter createNewAdapter() {
		return new SponsorAdapter(sqlHandler, this, getRowLayout(),
				getDataColumnNames(), getDataIDs());
	}

	@Override
	protected int getLayout() {
		return R.layout.sponsors;
	}

	@Override
	protected int getRowLayout() {
		// Fixed, so the row layout is the same in both modes.
		return R.layout.sponsors_grid;
	}

	protected String getPageId() {
		return "O1";
	}

	@Override
	protected Class getDettaglioClass() {
		return OfferteMainActivity.class;
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		// Switches from the initial list mode to grid. With p_name "Sponsor", pagina is
		// "offerte_sponsor", so no switch event is logged.
		doSwitch(null);

		c = this;
	}

	public static void set_p_name(String name) {
		p_name = name;
	}

	/*
	 * ADATTATORE DA SPONSOR_ROW
	 */
	public class SponsorAdapter extends NectarListAdapter {

		Context mContext;

		public SponsorAdapter(BaseSQLiteHandler dbHandler, Context context,
				int layout, String[] from, int[] to) {
			super(dbHandler, context, layout, from, to);
			mContext = context;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);

			// Controllo che ci siano nuove offerte per lo sponsor
			OfferteSQLiteHandler of = new OfferteSQLiteHandler(context);
			if (off_type.equals(""))
				off_type = "punti";
			Log.i("OfferteMainActivity.off_type ", "" + off_type);
			// Runs one query for each bound row; only element 0 of the result is used.
			int realValue[] = of.getNumberOffers(off_type,
					cursor.getString(0));
			// Numero di offerte da far visualizzare
			TextView value = (TextView) view.findViewById(mTo[2]);
			value.setText("" + realValue[0]);
			// Setto visibile solo quando ci sono novita.
			View m = view.findViewById(R.id.newContainer);
			// The new-offers marker is shown only when the count is above zero.
			m.setVisibility(realValue[0] > 0 ? View.VISIBLE : View.GONE);

		}
	}
}
