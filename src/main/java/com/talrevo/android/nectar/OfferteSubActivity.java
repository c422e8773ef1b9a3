/*
 * Filtered list of offers for the sponsor and store that NectarApplication reports when the
 * activity is constructed. Three spinners (category, money range, points range) report selections
 * back through their adapters' listeners into setFilter. The buttons add the preferred-stores,
 * nearby and new filters. Every filter is pushed into the shared BaseFilteredSQLiteHandler and
 * then announced with changed and a short tag. OfferteListAdapter formats each row's price,
 * discount and points, with different output for list and grid modes.
 */
package com.talrevo.android.nectar;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrevo.android.nectar.UI.FilterCursorAdapter;
import com.talrevo.android.nectar.UI.FilterRangeAdapter;
import com.talrevo.android.nectar.UI.NectarListAdapter;
import com.talrevo.android.nectar.handler.BaseFilteredSQLiteHandler;
import com.talrevo.android.nectar.handler.BaseSQLiteHandler;
import com.talrevo.android.nectar.handler.OfferteSQLiteHandler;
import com.talrevo.android.nectar.handler.StatsSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;

public class OfferteSubActivity extends NectarFilteredListActivity implements NectarFilteredListActivity.NectarFilters {
	

	/**
	 * Filter ids are passed straight to BaseFilteredSQLiteHandler.setFilter, which decides what
	 * each one means.
	 */
	public static final int OFFERTE_FILTER_CATEGORY = 0;
	public static final int OFFERTE_FILTER_MONEY = 1;
	public static final int OFFERTE_FILTER_PREF_STORES = 2;
	public static final int OFFERTE_FILTER_POINTS = 3;
	public static final int OFFERTE_FILTER_NUOVI = 4;
	public static final int OFFERTE_FILTER_NEAR_STORE = 5;
	
	
	public OfferteSubActivity() {
		
		// The sponsor and store ids are read once, when the instance is created. Later changes in
		// NectarApplication do not affect this handler.
		setDBHandler(new OfferteSQLiteHandler(this,NectarApplication.getSponsorID(),NectarApplication.getStoreID()));
	
		
	}
	
	@Override
	protected String[] getDataColumnNames() {
		return new String[] {"off_title","off_img_file","off_money", "off_img_url","off_type"};
	}
	
	@Override
	protected Class getDettaglioClass() {
		return OfferteDettaglioActivity.class;
	}
	@Override
	public String getStatsPageId() {
		return "O2";
	}
	@Override
	protected int getStatsEventId() {
		return StatsSQLiteHandler.EVENT_ID_ITEM_DI_LISTA_OFFERTE;
	}

	@Override
	public String getStatsSpoId() {
		return NectarApplication.getSponsorID()+"";
	}
	
	@Override
	public String getIdField() {
		return "off_id";
	}
	
	@Override
	protected int getRowLayout() {
		// Reads visualizationMode each time it is called, so an adapter built by createNewAdapter
		// after a mode switch gets the matching row layout.
		return (visualizationMode==MODE_LIST)?R.layout.offerte_row:R.layout.message_grid;
	}
	
	@Override
	protected int getLayout() {
		return R.layout.offerte;
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		

		
		//Categorie
		final Spinner s = (Spinner) findViewById(R.id.firstFilterSpinner);
		// The category spinner is backed by a cursor of all categories, shown through the
		// "off_category" column, and reports under OFFERTE_FILTER_CATEGORY.
		final FilterCursorAdapter sca = new FilterCursorAdapter(this, ((OfferteSQLiteHandler)sqlHandler).getAllCategories(),"off_category");
				s.setOnItemSelectedListener(sca.createOnItemSelectedListener(OFFERTE_FILTER_CATEGORY, this, StatsSQLiteHandler.EVENT_ID_FILTRO_CATEGORIE));
				
		//Soldi
		final Spinner ss = (Spinner) findViewById(R.id.secondFilterSpinner);
		// "Tutti" sits at position 0, ahead of the ranges; the adapter turns the selected position
		// into constraints for OFFERTE_FILTER_MONEY.
		final FilterRangeAdapter scas = new FilterRangeAdapter(this, new String[] {"Tutti","0 - 20","20 - 40","40 - 100","100 - 200","200 - 500","> 500"},true);
				ss.setOnItemSelectedListener(scas.createOnItemSelectedListener(OFFERTE_FILTER_MONEY, this, StatsSQLiteHandler.EVENT_ID_FILTRO_PREZZO));
		//punti
			final Spinner ssp = (Spinner) findViewById(R.id.thirdFilterSpinner);
			final FilterRangeAdapter scasp = new FilterRangeAdapter(this, new String[] {"Tutti","0 - 100","100 - 200","200 - 300","300 - 400","400 - 500","500 - 1000","> 1000"},true);
				ssp.setOnItemSelectedListener(scasp.createOnItemSelectedListener(OFFERTE_FILTER_POINTS, this, StatsSQLiteHandler.EVENT_ID_FILTRO_PUNTI));	
			
			// The adapters are set on the Android UI thread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					s.setAdapter(sca);
					ss.setAdapter(scas);
					ssp.setAdapter(scasp);
				}
			});
			
	}

	@Override
	protected OfferteListAdapter createNewAdapter() {
		
			// A new adapter is built on each call, so it carries the current row layout and column
			// mapping.
			return new OfferteListAdapter(sqlHandler,this, getRowLayout(), getDataColumnNames(), getDataIDs());
	}
	
	@Override
	public void setFilter(int filterID, String[] constraints) {
		((BaseFilteredSQLiteHandler)sqlHandler).setFilter(filterID, constraints);
		// The tag is "vicine" for the nearby filter, "nuove" for new offers, and an empty string
		// for the spinner filters.
		String f = "";
		if(filterID == OFFERTE_FILTER_NEAR_STORE){
			f= "vicine";	
		}
		if(filterID == OFFERTE_FILTER_NUOVI){
			f= "nuove";	
		
		}
		changed(f);
	}
	
	/**
	 * setta il filtro per le offerte dei negozi preferiti
	 * @param view
	 */
	public void showPreferitiDaNegozi(final View view){
		StatsSQLiteHandler stats = new StatsSQLiteHandler(this);
		stats.saveClick(getStatsPageId(), StatsSQLiteHandler.EVENT_ID_FILTRO_NEGOZI, NectarApplication.getSponsorID()+"", "", "");
		
		((BaseFilteredSQLiteHandler)sqlHandler).setFilter(OFFERTE_FILTER_PREF_STORES,null);
		changed("negozi");
		
	}
	public void showVicini(final View  view) {
		
		StatsSQLiteHandler stats = new StatsSQLiteHandler(this);
		stats.saveClick(getStatsPageId(), 17, NectarApplication.getSponsorID()+"", "", "");
				
		// Both a position provider and a current position are required. Otherwise an alert is
		// shown and the current filter stays as it is.
		if(NectarApplication.isPositionProviderAvailable()&&NectarApplication.isPositionAvailable()){
					final SharedPreferences preferences = getSharedPreferences("NectarPrefs",MODE_PRIVATE);
					Location mLocation = NectarApplication.getLocation();
					// coordinates scaled by the earth radius in km
					String[] constraints = new String[]{Double.toString(((mLocation.getLatitude()*6371.0*Math.PI) / 180)),Double.toString(((mLocation.getLongitude()*6371.0*Math.PI) / 180)), preferences.getString("offerteDistance", NectarApplication.PREF_DEFAULT_NEAR)};
					this.setFilter(OFFERTE_FILTER_NEAR_STORE,constraints);
					
		}else{
			NectarApplication.showAlert(this, getString(R.string.errore_posizione));
		}
				
	}
	@Override
	public void showNuovi(View view) {
		StatsSQLiteHandler stats = new StatsSQLiteHandler(this);
		stats.saveClick(getStatsPageId(), StatsSQLiteHandler.EVENT_ID_FILTRO_NUOVE, NectarApplication.getSponsorID()+"", "", "");
		
		// Goes through setFilter with no constraints, so the list change is announced as "nuove".
		this.setFilter(OFFERTE_FILTER_NUOVI,null);
		
	}
	
	private class OfferteListAdapter extends NectarListAdapter {
		
		public OfferteListAdapter(BaseSQLiteHandler sql, Context context,int layout, String[] columnNames, int[] mTo) {
			super(sql, context, layout, columnNames,mTo);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			super.bindView(view, context, cursor);
			
			final String money = cursor.getString(cursor.getColumnIndexOrThrow("off_money"));
			// new Float throws NumberFormatException on a non-numeric string. The same applies to
			// off_points, off_money_discounted and off_discount_perc below.
			final float iMoney = new Float(money).floatValue();
			String plus_money = "";
			final String points = cursor.getString(cursor.getColumnIndexOrThrow("off_points"));
			final float iPoints = new Float(points).floatValue();
			String plus_points = "";
			
			// The euro suffix is added only for a positive amount: "12.5" becomes "12.5€", while 0
			// leaves the string empty.
			if (iMoney > 0) plus_money = money+"\u20ac";
			if(iPoints!=0){
			
				// For 50 points, list mode shows "Bonus di 50 punti " and grid mode shows "50 pti
				// ". Zero points shows nothing.
				if(visualizationMode==MODE_LIST){plus_points = "Bonus di "+points+" punti ";}else{plus_points = points+" pti ";};
						
			}
			//nuovi prezzi
			String off_money_discounted = cursor.getString(cursor.getColumnIndexOrThrow("off_money_discounted"));
			float discounted = new Float(off_money_discounted).floatValue();
			String off_discount_perc = cursor.getString(cursor.getColumnIndexOrThrow("off_discount_perc"));
			float ioff_discount_perc = new Float(off_discount_perc).floatValue();
			
			if(visualizationMode == MODE_GRID){
				final TextView offerValue = (TextView) view.findViewById(R.id.item_value);
				// A positive discounted price replaces the normal one. For example, 50 points,
				// money 20 and discounted 15 give "50 pti  15€".
				offerValue.setText(plus_points+" "+((discounted>0)?off_money_discounted+"\u20ac":plus_money));
			}else{
			
				
				// The original price is struck through and shown only when a discounted price
				// exists. Otherwise item_money_discounted is emptied and item_value shows the
				// plain price.
				SpannableString s = new SpannableString(plus_money);
				if(discounted>0){
					s.setSpan(new StrikethroughSpan(), 0, plus_money.length(), 0);
				}
				final TextView money_discounted_value = (TextView) view.findViewById(R.id.item_money_discounted);
				money_discounted_value.setText((discounted>0)?s:"");
				final TextView offerValue = (TextView) view.findViewById(R.id.item_value);
				offerValue.setText((discounted>0)?off_money_discounted+"\u20ac":plus_money);
				offerValue.setTypeface(NectarApplication.getNectarBoldTypeface(context));
				final TextView discountValue = (TextView) view.findViewById(R.id.item_discount);
				// A percentage of 25.0 is shown as "25%". Zero or a negative value leaves the
				// field empty.
				discountValue.setText((ioff_discount_perc>0)?String.format("%.0f%%", ioff_discount_perc):"");
				final TextView pointsValue = (TextView) view.findViewById(R.id.item_points);
				pointsValue.setText(plus_points);
			}
		}
	}

	

}
