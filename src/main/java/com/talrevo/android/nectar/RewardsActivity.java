/*
 * Shows a list of rewards filtered either by one category or by a points range, taken from the
 * "categorie", "punti" and "namePage" extras of the launching intent. onCreate turns those extras
 * into a filter type and a constraint array kept in static fields, passes them to a
 * RewardsSQLiteHandler and registers that handler with setDBHandler. A four-entry spinner then
 * switches the list through doResetFiltering, showPreferiti, showVicini or showRichiedibili; the
 * last two route through setFilter, which updates the handler and calls changed. The private
 * RewardsAdapter writes each row's price text and, for a logged-in user, shows a redeemability
 * icon when enough points are held.
 */
package com.talrevo.android.nectar;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.talrevo.android.nectar.UI.FilterRangeAdapter;
import com.talrevo.android.nectar.UI.NectarListAdapter;
import com.talrevo.android.nectar.handler.BaseSQLiteHandler;
import com.talrevo.android.nectar.handler.RewardsSQLiteHandler;
import com.talrevo.android.nectar.handler.StatsSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.Tracker;

public class RewardsActivity extends NectarFilteredListActivity implements
		NectarFilteredListActivity.NectarFilters {
	
	private Spinner filterSpinner;
	/**
	 * Static so getSizeList can reach the list without an instance; onDestroy sets it back to
	 * null.
	 */
	private static ListView listView;
	private Tracker tracker;
	private String[] categorie;
	private String[] punti;
	/**
	 * These four fields are static, so the most recently created RewardsActivity decides what
	 * getName, getTypePage, getFilterId and getFilterConstrs return to every caller.
	 */
	private static String namePage;
	private static String typePage;
	private static int filterId;
	private static String[] filterConstrs;

	private RadioGroup mTopFilterGroup;
	/**
	 * Holds the constraint of the last category filter passed to setFilter; null until one is set.
	 */
	private String mCategory			= null;
	private static TextView empty;
	
	
	public static String getName() {
		return namePage;
	}
	
	public static String getTypePage() {
		return typePage;
	}
	
	public RewardsActivity()
	{
		// Sets the inherited pageName in the constructor, before onCreate runs.
		pageName	="premi"; 
	}
	
	/* (non-Javadoc)
	 * @see com.talrevo.android.nectar.NectarFilteredListActivity#getDataColumnNames()
	 */
	@Override
	protected String[] getDataColumnNames() {
		// Passed together with getDataIDs() to the adapter built in createNewAdapter.
		return new String[] {	
			"rew_desc", 
			"rew_img_file",
			"rew_points_min",
			"rew_img_url",
		};
	}

	/* (non-Javadoc)
	 * @see com.talrevo.android.nectar.NectarFilteredListActivity#getDettaglioClass()
	 */
	@Override
	protected Class getDettaglioClass() {
		return RewardsDettaglioActivity.class;
	}
		
	/* (non-Javadoc)
	 * @see com.talrevo.android.nectar.NectarFilteredListActivity#getLayout()
	 */
	@Override
	protected int getLayout() {
		return R.layout.rewards;
	}

	/* (non-Javadoc)
	 * @see com.talrevo.android.nectar.NectarFilteredListActivity#getStatsPageId()
	 */
	@Override
	public String getStatsPageId() {
		return "R1";
	}

	/* (non-Javadoc)
	 * @see com.talrevo.android.nectar.NectarFilteredListActivity#getStatsEventId()
	 */
	@Override
	protected int getStatsEventId() {
		return StatsSQLiteHandler.EVENT_ID_ITEM_DI_LISTA_PREMI;
	}

	/* (non-Javadoc)
	 * @see com.talrevo.android.nectar.NectarFilteredListActivity#getStatsSpoId()
	 */
	@Override
	public String getStatsSpoId() {
		return "";
	}
	
	/* (non-Javadoc)
	 * @see com.talrevo.android.nectar.NectarFilteredListActivity#getIdField()
	 */
	@Override
	public String getIdField() {
		return "rew_id";
	}

	/* (non-Javadoc)
	 * @see com.talrevo.android.nectar.NectarFilteredListActivity#getRowLayout()
	 */
	@Override
	protected int getRowLayout() {
		// Stays 0 when visualizationMode is neither MODE_GRID nor MODE_LIST, so the caller gets
		// no valid row layout.
		int layout=0;
		
		switch (visualizationMode) {
			case MODE_GRID:
				layout = R.layout.rewards_grid;
				break;
			case MODE_LIST:
				layout = R.layout.rewards_row;
				break;
		}
		return layout;
	}

	@Override
	protected RewardsAdapter createNewAdapter() {
		// The row layout is read from visualizationMode at the moment the adapter is built, so a
		// mode change only shows after a new adapter is created.
		return new RewardsAdapter(sqlHandler, this, getRowLayout(), getDataColumnNames(), getDataIDs());
	}

	/**
	 * @return the filterId
	 */
	protected static int getFilterId() {
		return filterId;
	}

	/**
	 * @return the filterConstrs
	 */
	protected static String[] getFilterConstrs() {
		return filterConstrs;
	}

	/* (non-Javadoc)
	 * @see com.talrevo.android.nectar.NectarFilteredListActivity#onCreate(android.os.Bundle)
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras =getIntent().getExtras(); 
        // Both launcher activities put "categorie" and "punti", with one of them set to an empty
        // string; a non-empty "categorie" wins over "punti".
        String pointsabs = extras.getString("punti");
        String cateabs = extras.getString("categorie");
        // Null when launched from RewardsPrePuntiActivity, which sends no "namePage"; the points
        // branch below replaces it with the range text.
        namePage =extras.getString("namePage");
        
        empty=(TextView)findViewById(android.R.id.empty);
        empty.setText(" ");
        listView=(ListView)findViewById(android.R.id.list);
        // When both extras are empty neither branch runs, so filterId and filterConstrs keep
        // whatever an earlier RewardsActivity left in the static fields.
        if(!cateabs.equals("")){
         // prendo le categorie 	
        	typePage="categorie";
        	filterId=RewardsSQLiteHandler.REWARDS_FILTER_CATEGORIA;
        	// The category filter uses a one-element constraint array holding the category id.
        	categorie = new String [1];
        	categorie[0]=cateabs;
        	filterConstrs=categorie;
        }else if(!pointsabs.equals("")){
             //prendo i punti	
        	typePage="punti";
        	// The open-ended top range is turned into a two-element lower and upper bound, the
        	// same shape the other ranges produce.
        	if (pointsabs.equals("> 10000")){
        		punti=new String[2];
        		punti[0]="10000";
        		punti[1]="9999999999";
        	}else {
        		// split keeps the spaces around the dash, so "1000 - 1999" yields "1000 " and "
        		// 1999".
        		punti=pointsabs.split("-");
        	}    
        	namePage=pointsabs;
        	filterId=RewardsSQLiteHandler.REWARDS_FILTER_PUNTI;
        	filterConstrs=punti;
        }
        
        
	    NectarApplication.manageApplicationHeader(this, ""+namePage,"R");
        
        RewardsSQLiteHandler SQLHandler = new RewardsSQLiteHandler(this);
        SQLHandler.setFilter(getFilterId(), getFilterConstrs());
        setDBHandler(SQLHandler);
                
        // The content root is captured once as final so the spinner listener can pass it to the
        // filter methods.
        final View view = getWindow().getDecorView().findViewById(android.R.id.content);
        tracker = Tracker.getInstance(this);
        
        mTopFilterGroup = (RadioGroup) findViewById(R.id.topFilterGroup);
        
        filterSpinner = (Spinner) findViewById(R.id.filterSpinner);
        // The label order must match the positions handled in onItemSelected: 0 resets, 1 to 3
        // call showPreferiti, showVicini and showRichiedibili.
        FilterRangeAdapter filterAdapter = new FilterRangeAdapter( this, new String[]{ "Tutti", "Preferiti","Vicini", "Richiedibili"} );
        
        filterSpinner.setAdapter( filterAdapter );
        
        filterSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
 
        	/* (non-Javadoc)
        	 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
        	 */
        	@Override
			public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
        		switch( position ) {
        			case 0:
        				doResetFiltering(view);
        				break;
        				
        			case 1:
        				showPreferiti(view);
        				break;
        				
        			case 2:
        				showVicini(view);
        				break;
        				
        			case 3:
        				showRichiedibili(view);
        				break;
        		}
        		
        	}
 
            /* (non-Javadoc)
             * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
             */
            @Override
			public void onNothingSelected(AdapterView<?> arg0) {
            	
            }
        });   
        
    }

	
	
	/* (non-Javadoc)
	 * @see com.talrevo.android.nectar.NectarFilteredListActivity.NectarFilters#setFilter(int, java.lang.String[])
	 */
	@Override
	public void setFilter(int filterType, String[] filterConstrs) {
		// Only the category filter is remembered locally. Other types go straight to the handler.
		switch(filterType) {
			case RewardsSQLiteHandler.REWARDS_FILTER_CATEGORIA:
				mCategory	= filterConstrs[0];
				break;
		}
		
		// Assumes sqlHandler is the RewardsSQLiteHandler registered in onCreate.
		RewardsSQLiteHandler sSQLHandler = (RewardsSQLiteHandler) sqlHandler;
		sSQLHandler.setFilter(filterType, filterConstrs);
		changed("");
	}

	public void showVicini( View view )  
	{
		// Without a login the spinner goes back to position 0 and filtering is reset, instead of
		// filtering by location.
		if( !NectarApplication.isLogged() ) {
			NectarApplication.showAlert( this, getString( R.string.avviso_loggato ) );
			filterSpinner.setSelection(0);
			doResetFiltering(view);
		} else {
			// A null constraint is accepted on this side, since setFilter only reads
			// filterConstrs[0] for the category type.
			setFilter(RewardsSQLiteHandler.REWARDS_FILTER_VICINI, null);
			// Runs after setFilter's own changed("") call, this time with the filter label.
			changed("vicini");
		}		
	}
	
	
	public void showRichiedibili( View view )  
	{
		if( !NectarApplication.isLogged() ) {
			NectarApplication.showAlert( this, getString( R.string.avviso_loggato ) );
			// Only the spinner is moved back to position 0 here; doResetFiltering is not called
			// directly as in showVicini.
			filterSpinner.setSelection(0);
		} else {
			setFilter(RewardsSQLiteHandler.REWARDS_FILTER_RICHIEDIBILI, null);
			changed("richiedibili");
		}
	}
	
	/* (non-Javadoc)
	 * @see com.talrevo.android.nectar.NectarFilteredListActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		tracker.stop();
		// the views of this screen are let go with it
		listView = null;
		empty = null;
	}
	
	
	public static int getSizeList() {
		// getChildCount counts the row views currently attached to the ListView, that is, the
		// visible rows, not all rows in the adapter.
		return listView.getChildCount();
	}
	
	
	/**
	 * Cursor-backed adapter that adds reward price formatting and a redeemability icon on top of
	 * NectarListAdapter's binding.
	 */
	private class RewardsAdapter extends NectarListAdapter {
		private Context mContext;
		
		/**
		 * @param sql
		 * @param context
		 * @param layout
		 * @param columnNames
		 * @param mTo
		 */
		public RewardsAdapter(BaseSQLiteHandler sql, Context context, int layout, String[] columnNames, int[] mTo ) {
			super( sql, context, layout, columnNames, mTo );
			mContext = context;
		}

		/* (non-Javadoc)
		 * @see com.talrevo.android.nectar.UI.NectarListAdapter#setValue(android.widget.TextView, android.database.Cursor)
		 */
		@Override
		protected void setValue(TextView value, Cursor cursor) {
			if( value != null ) {
				// Both minimums are parsed from strings with new Integer, which throws
				// NumberFormatException on text that isn't a whole number; "rew_money_min" must be
				// in the cursor though it isn't among getDataColumnNames.
				int points	= new Integer( cursor.getString( cursor.getColumnIndex( "rew_points_min" ) ) );
				int money	= new Integer( cursor.getString( cursor.getColumnIndex( "rew_money_min" ) ) );
				
				value.setTypeface( NectarApplication.getNectarTypeface( mContext ) );
				
				// Zero parts are left out: 500 points and 10 money give "da 500 pti + 10€", 0 and
				// 10 give "10€", and 0 and 0 give an empty text.
				String pointsMsg	= points == 0 ? "" : ( "da " + points + " pti" );
				String moneyMsg		= money  == 0 ? "" : ( money + "\u20ac" );
				String formattedMsg	= ( points != 0 && money != 0 ) ? " + " : "";
				
				value.setText( pointsMsg + formattedMsg + moneyMsg );
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The base binding runs first; the icon is only adjusted on layouts that contain
			// rewards_row_redimibility.
			super.bindView(view, context, cursor);
			
			ImageView redimibilityView = (ImageView) view.findViewById(R.id.rewards_row_redimibility);
			if (NectarApplication.isLogged() && redimibilityView != null) {
				// Compares the minimum points with the user's held points: a minimum of 800 with
				// 1000 held shows the icon, with 700 held hides it.
				int int_points	= new Integer( cursor.getString( cursor.getColumnIndex( "rew_points_min" ) ) );
				int int_puntiPosseduti	= new Integer( NectarApplication.getPoints());
				boolean is_redimibile = (int_points <= int_puntiPosseduti)?true:false;
				Log.i("bindView",""+int_points+" "+int_puntiPosseduti+" "+is_redimibile);
				redimibilityView.setVisibility((is_redimibile)?ImageView.VISIBLE:ImageView.GONE);
			}
		}
	}
}
