/*
 * Abstract base for list screens that show rows from a SQLite handler supplied by a subclass.
 * onCreate sets the layout, starts the Tracker, logs a page view derived from the static pageName
 * and finds the list view; onStart then builds the adapter once, because setAdapter clears
 * mNeedUpdate. doSwitch swaps the list and grid layouts in place and rebuilds the adapter, and
 * changed logs a tab and rebuilds it as well. An item click records a stats click and opens the
 * subclass's detail screen with the adapter's cursor.
 */
package com.talrevo.android.nectar;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.talrevo.android.nectar.UI.NectarListAdapter;
import com.talrevo.android.nectar.handler.BaseSQLiteHandler;
import com.talrevo.android.nectar.handler.IStats;
import com.talrevo.android.nectar.handler.SponsorSQLiteHandler;
import com.talrevo.android.nectar.handler.StatsSQLiteHandler;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.Tracker;

public abstract class NectarListActivity extends ListActivity implements
		IStats {

	/**
	 * Static, so every subclass shares it and the last constructor to run decides its value; it
	 * must be non-null before onCreate, because updateAnalytics dereferences it.
	 */
	public static String pageName = null;
	/**
	 * True only until the first setAdapter call, so returning to the screen does not rebuild the
	 * list; later rebuilds come from doSwitch or changed.
	 */
	private boolean mNeedUpdate = true;
	protected Tracker tr;
	/**
	 * Either the lowercased pageName or an override set in updateAnalytics; changed uses it as a
	 * path segment and updateAnalyticsDoSwitch as the event category.
	 */
	private String pagina;

	protected static final int MODE_LIST = 0;
	protected static final int MODE_GRID = 1;
	/**
	 * Decides both the row layout and which root layout doSwitch removes.
	 */
	protected int visualizationMode = MODE_LIST;
	protected BaseSQLiteHandler sqlHandler = null;
	protected String[] dataColumnNames = null;
	protected AbsListView dataContainer = null;

	/**
	 * Passed unchanged to startDettaglio on every item click.
	 */
	protected int dettaglioType = 0;

	protected abstract Class getDettaglioClass();

	/**
	 * Paired by position with the column names in the adapter's constructor.
	 */
	int[] getDataIDs() {
		return new int[] { R.id.item_title, R.id.product_image,
				R.id.item_value };
	}

	abstract String[] getDataColumnNames();

	/**
	 * Depends on the current mode, so the adapter must be recreated after the mode changes.
	 */
	int getRowLayout() {
		return visualizationMode == MODE_LIST ? R.layout.message_row
				: R.layout.message_grid;
	}

	protected int getLayout() {
		return R.layout.sqlite;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayout());

		// Start tracking analytics data
		tr = Tracker.getInstance(this);

		// Must run after tr is assigned on the line above.
		updateAnalytics();

		NectarApplication.manageApplicationHeader(this, pageName,
				getStatsPageId());

		dataContainer = (AbsListView) findViewById(android.R.id.list);
	}

	/**
	 * Recupero i dati presenti sull'SQLite e li metto in lista
	 */
	@Override
	public void onStart() {
		super.onStart();

		// se serve aggiornare la lista
		if (mNeedUpdate)
			setAdapter();
	}

	protected void setDBHandler(BaseSQLiteHandler bsh) {
		sqlHandler = bsh;
	}

	/* CAMBIO VISUALIZZAZIONE LISTA/GRIGLIA */
	public void doSwitch(View view) {

		// In list mode the list root is removed, in grid mode the grid root; the layout must
		// contain that id.
		LinearLayout l = (LinearLayout) findViewById(visualizationMode == MODE_LIST ? R.id.lista_root_id
				: R.id.griglia_root_id);
		ViewGroup parent = (ViewGroup) l.getParent();
		// The index is kept so that the new layout goes back into the same slot among its
		// siblings.
		int index = parent.indexOfChild(l);
		parent.removeView(l);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the fill-parent, weight 1 params are set by hand before it
		// is inserted.
		LinearLayout newLayout = (LinearLayout) inflater.inflate(
				visualizationMode == MODE_LIST ? R.layout.griglia
						: R.layout.lista, null);
		newLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
		parent.addView(newLayout, index);
		// The mode flips only after the swap, so getRowLayout returns the new row layout for
		// setAdapter below.
		visualizationMode = visualizationMode == MODE_LIST ? MODE_GRID
				: MODE_LIST;

		// The old container has been removed from the hierarchy, so the new view's list and empty
		// view replace it.
		dataContainer = (AbsListView) newLayout
				.findViewById(android.R.id.list);
		dataContainer
				.setEmptyView(newLayout.findViewById(android.R.id.empty));

		// Cambio l'immagine del tasto
		View succ = findViewById(R.id.switchView);

		// List mode shows ic_grid and grid mode shows ic_grid_list.
		if (succ != null)
			succ.setBackgroundResource(visualizationMode == MODE_LIST ? R.drawable.ic_grid
					: R.drawable.ic_grid_list);
		setAdapter();

		updateAnalyticsDoSwitch();

	}

	/**
	 * Metodi abstract
	 */
	protected abstract int getStatsEventId();

	protected NectarListAdapter createNewAdapter() {
		return new NectarListAdapter(sqlHandler, this, getRowLayout(),
				getDataColumnNames(), getDataIDs());
	}

	/**
	 * Logs the click with the subclass's page, event, sponsor and id-field values plus the row's
	 * column 0.
	 */
	private void saveStats(String idValue) {
		new StatsSQLiteHandler(this).saveClick(getStatsPageId(),
				getStatsEventId(), getStatsSpoId(), idValue, getIdField());
	}

	/**
	 * Replaced on every setAdapter call; the click listener always reads the current one's cursor.
	 */
	private NectarListAdapter adapter;

	protected AdapterView.OnItemClickListener createOnItemClickListener() {
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> list, View view, int position,
					long id) {
				// Column 0 of the clicked row is the id saved with the click; the cursor is moved
				// there first, since binding other rows moves it.
				adapter.getCursor().moveToPosition(position);
				saveStats(adapter.getCursor().getString(0));

				NectarApplication.startDettaglio(getDettaglioClass(),
						NectarListActivity.this, adapter.getCursor(), dettaglioType, sqlHandler);
			}
		};
	}

	/**
	 * Closes the handler, then builds a fresh adapter from it, so every call reloads the data
	 * under the current filter and row layout.
	 */
	void setAdapter() {
		sqlHandler.close();

		adapter = createNewAdapter();

		((AdapterView) dataContainer).setAdapter(adapter);
		// Attached again each time, because doSwitch may have swapped in a new container.
		dataContainer.setOnItemClickListener(createOnItemClickListener());

		mNeedUpdate = false;
	}

	/**
	 * tab must be non-null; an empty tab skips tracking but still rebuilds. Example: for pageName
	 * "News" with tab "recenti", the last branch tracks "/offerte/news/<sponsor>/recenti".
	 */
	public void changed(String tab) {
		if (!tab.equals("")) {
			SponsorSQLiteHandler sqlHandlerSponsor = new SponsorSQLiteHandler(
					this);
			if (pageName.toLowerCase().equalsIgnoreCase("offerte")) {
				tr.trackPage("/"
						+ pagina
						+ "/"
						+ sqlHandlerSponsor.getSponsorById(NectarApplication
								.getSponsorID()) + "/" + tab);
			} else if (pageName.toLowerCase().equalsIgnoreCase("premi")){
				tr.trackPage("/"
						+ pagina
						+ "/"
						+ RewardsActivity.getTypePage()+ "/"+
						RewardsActivity.getName()+"/" + tab
						);
			}
			else {
				tr.trackPage("/offerte"
						+ "/"
						+ pagina
						+ "/"
						+ sqlHandlerSponsor.getSponsorById(NectarApplication
								.getSponsorID()) + "/" + tab);

			}
		}
		setAdapter();
	}

	public void showMenu(View view) {
		NectarApplication.showMenu(this);
	}

	/**
	 * ACTIVITY RESULT (for scanner))
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only results that carry a format name open the viewer; anything else is ignored.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(
				requestCode, resultCode, intent);
		if (scanResult != null && scanResult.getFormatName() != null) {
			Log.i("SCAN RESULT", scanResult.getFormatName() + ": "
					+ scanResult.getContents());
			NectarApplication.startQRCodeViewerFromURL(this,
					scanResult.getContents());
		}
	}

	/**
	 * Example: "Sponsor" sets pagina to "offerte_sponsor" and tracks "/offerte_sponsor"; "Punti
	 * bonus" tracks "/offerte/punti bonus/<sponsor>/tutti" when a sponsor is found and
	 * "/offerte/punti bonus" otherwise. "premi" tracks nothing.
	 */
	public void updateAnalytics() {
		pagina = pageName.toLowerCase();
		if (pageName.toLowerCase().equalsIgnoreCase("sponsor")) {
			pagina = "offerte_sponsor";
			tr.trackPage("/" + pagina);
		} else if (pageName.toLowerCase().equalsIgnoreCase("offerte")) {
			SponsorSQLiteHandler sqlHandlerSponsor = new SponsorSQLiteHandler(
					this);
			tr.trackPage("/offerte"
					+ "/"
					+ sqlHandlerSponsor.getSponsorById(NectarApplication
							.getSponsorID()) + "/" + "tutti");
		} else if (pageName.toLowerCase().equalsIgnoreCase("preferiti")) {
			pagina = "preferiti";
			tr.trackPage("/" + pagina + "/offerte");
		} else if (pageName.toLowerCase().equalsIgnoreCase("premi")) {
		} else if (pageName.toLowerCase().equalsIgnoreCase("news")) {
			tr.trackPage("/" + pagina + "/tutti");
		} else if (pageName.toLowerCase().equalsIgnoreCase("sconti")
				|| pageName.toLowerCase().equalsIgnoreCase("punti")
				|| pageName.toLowerCase().equalsIgnoreCase("punti bonus")) {
			SponsorSQLiteHandler sqlHandlerSponsor = new SponsorSQLiteHandler(
					this);
			if (sqlHandlerSponsor
					.getSponsorById(NectarApplication.getSponsorID()) != null) {
				tr.trackPage("/offerte"
						+ "/"
						+ pagina
						+ "/"
						+ sqlHandlerSponsor.getSponsorById(NectarApplication
								.getSponsorID()) + "/" + "tutti");
			} else {
				tr.trackPage("/" + "offerte" + "/" + pagina);
			}
		} else {
			tr.trackPage("/" + pagina);
		}

	}

	public void updateAnalyticsDoSwitch() {
		String visualizationModeString = "";
		// Reads the mode after doSwitch has flipped it, so grid means the switch went from
		// list to icons.
		if (visualizationMode == MODE_GRID) {
			visualizationModeString = "lista -> icone";
		}

		if (visualizationMode == MODE_LIST) {
			visualizationModeString = "icone -> lista";
		}
		// No switch event is sent for "offerte_sponsor" pages.
		if (pagina.equalsIgnoreCase("offerte_sponsor")) {
		} else {
			tr.trackevent(pagina, "switch", visualizationModeString, 0);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops the tracker that onCreate started.
		tr.stop();
	}

}
