/*
 * Shows stores on a map and in a list, and lets the user narrow them by sponsor, city, distance
 * from the current position or offers. The filter paths go through setFilter or
 * filterFromDistance, which pass constraints to the SQLite handler, and then call changed().
 * changed() re-queries and puts the new cursor into both the list adapter and the map overlay. It
 * then recentres the map and updates the filter controls. mChooseState records whether city, GPS
 * or offer mode is active and decides which controls are shown. Tapping a list row or a map marker
 * opens the store detail activity for that cursor row.
 */
package com.talrevo.android.nectar;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.talrevo.android.nectar.UI.CitySelectionDialog;
import com.talrevo.android.nectar.UI.FilterCursorAdapter;
import com.talrevo.android.nectar.UI.FilterRangeAdapter;
import com.talrevo.android.nectar.UI.NectarListAdapter;
import com.talrevo.android.nectar.handler.IStats;
import com.talrevo.android.nectar.handler.PuntiVenditaSQLiteHandler;
import com.talrevo.android.nectar.handler.SponsorSQLiteHandler;
import com.talrevo.android.nectar.handler.StatsSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.Tracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class PuntiVenditaActivity extends MapActivity implements NectarFilteredListActivity.NectarFilters, IStats{

	/**
	 * Filter IDs passed to setFilter by the spinners and the city dialog. setFilter handles CITTA
	 * and POSITION itself and forwards any other ID, such as SPONSOR or OFFERTE, straight to the
	 * handler.
	 */
	public static final int PV_FILTER_SPONSOR = 1;
	public static final int PV_FILTER_CITTA = 2;
	public static final int PV_FILTER_POSITION= 4;

	public static final int PV_FILTER_OFFERTE = 3;
	/**
	 * Values for mChooseState, the mode the current results were chosen by. changed() hides the
	 * distance selector unless the mode is GPS, and updateCheckedFilter ticks the city button only
	 * in city mode.
	 */
	public static final int PV_CITTA_STATE= 1;
	public static final int PV_GPS_STATE= 2;
	public static final int PV_OFFERTA_STATE= 3;

	/**
	 * The two ViewSwitcher pages are stored as booleans, so showPuntiVendita can switch between
	 * them with a single negation.
	 */
	private static final boolean STATE_MAP = false;;
	private static final boolean STATE_LIST = true;

	private  boolean mViewState = STATE_MAP;
	private int mChooseState;

	private final int COORD_FIELD_NUM = 4;

	/**
	 * Radius last picked in the distance spinner. It is kept so that doGPS reuses it when the
	 * position button is pressed again, and it starts at 1 km.
	 */
	private String mChooseDistance = "1.0";

	private PuntiVenditaSQLiteHandler _sqlHandler;
	private MapView _mapView;

	private NectarItemizedOverlay _overlay;
	/**
	 * Stays null until the first changed(), so the list and the map start empty.
	 */
	private Cursor _cursor=null;

	protected ViewSwitcher _viewSwitcher;
	private int _dettaglioType;

	private Tracker tr;

	protected int getLayout(){
		return R.layout.maps;
	}

	/**
	 * Moves the shared cursor to the tapped row before handing it over, so the detail screen reads
	 * that row's columns.
	 */
	public void doDettaglio(Cursor cursor, int position) {
		cursor.moveToPosition(position);

		NectarApplication.startDettaglio(PuntiVenditaDettaglioActivity.class,this,cursor, 
				_dettaglioType, _sqlHandler);
	}


	protected AdapterView.OnItemClickListener createOnItemClickListener(){

		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long id) {

				// The clicked list's adapter owns the current cursor, which after changed() is the
				// same cursor the overlay holds.
				Cursor cursor=((ResourceCursorAdapter) adapter.getAdapter()).getCursor();

				Log.i("onItemClick","I'm here");
				doDettaglio(cursor, position);			
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayout());

		tr= Tracker.getInstance(this);
		tr.trackPage("/punti_vendita");


		_sqlHandler=new  PuntiVenditaSQLiteHandler(this,NectarApplication.getOffertaID());
		
		NectarApplication.manageApplicationHeader( this ,"Punti vendita", "S1");
		
		_viewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);

		initMap();
		initList();

		Spinner s = (Spinner) findViewById(R.id.mapSponsorFilter);
		FilterCursorAdapter adapter = new  FilterCursorAdapter(this,	new SponsorSQLiteHandler(this).getAllSponsorsWithStores(), "spo_name");
		s.setOnItemSelectedListener(adapter.createOnItemSelectedListener(PuntiVenditaActivity.PV_FILTER_SPONSOR,this, StatsSQLiteHandler.EVENT_ID_FILTRO_SPONSOR));

		Spinner sD = (Spinner) findViewById(R.id.mapDistanceSelector);
		FilterRangeAdapter adapterD = new  FilterRangeAdapter(this,	new String[] { "0 - 1", "0 - 2", "0 - 5", "0 - 10", "0 - 20", "0 - 50", "0 - 100"}, false);
		sD.setOnItemSelectedListener(adapterD.createOnItemSelectedListener(PuntiVenditaActivity.PV_FILTER_POSITION, this, StatsSQLiteHandler.EVENT_ID_FILTRO_DISTANZA));
		
		Spinner sO = (Spinner) findViewById(R.id.mapOfferteFilter);
		FilterOfferteAdapter adapterO = new  FilterOfferteAdapter(this, this);
		sO.setOnItemSelectedListener(adapterO.createOnItemSelectedListener(PuntiVenditaActivity.PV_FILTER_OFFERTE, this, StatsSQLiteHandler.EVENT_ID_FILTRO_OFFERTE));
		
		// Adapters are attached after their listeners are set. The offer listener ignores the
		// first selection report, so the initial selection does not apply a filter or log a click.
		s.setAdapter(adapter);		
		sD.setAdapter(adapterD);
		sO.setAdapter(adapterO);
		
		// Picks the starting mode. An offer ID other than "0" shows that offer's stores at once.
		// Otherwise a known position filters by distance. Otherwise the user must pick a city, and
		// the dialog's choice comes back through setFilter.
		if(!NectarApplication.getOffertaID().equals("0")) { 
			mChooseState = PV_OFFERTA_STATE;
			changed();
		} else 
			if(NectarApplication.isPositionAvailable()){
				Log.i("PuntiVenditaActivity", "POSIZIONE TROVATA");
				mChooseState = PV_GPS_STATE;
				doGPS(null);
			} else {
				mChooseState = PV_CITTA_STATE;
				showCityDialog(null);
			}
	}
	
	private void initMap() {
		_mapView = (MapView) findViewById(R.id.mapview);
		_mapView.setBuiltInZoomControls(true);

		// Add the store marker overlay to the map
		List<Overlay> mapOverlays = _mapView.getOverlays();
		// Built with the still-null cursor, so size() is 0 and no markers appear until changed()
		// supplies a cursor.
		_overlay = new NectarItemizedOverlay(this.getResources().getDrawable(R.drawable.map_marker), this, _cursor);

		mapOverlays.add(_overlay);
	}

	private void initList() {
		ListView lv=(ListView)this.findViewById(R.id.listaPuntiVendita);

		lv.setAdapter(
				new NectarListAdapter(_cursor,
						this,
						R.layout.message_row,
						new String[] {"sto_desc","spo_img_file","sto_address","spo_img_url"},
						new int[] {R.id.item_title, R.id.product_image,  R.id.item_value}));

		lv.setOnItemClickListener(createOnItemClickListener());
	}

	@Override
	public String getStatsPageId() {
		Log.i("STATS DEBUG", "#### i'm here #####");
		return "S1";
	}

	@Override
	public String getIdField() {
		return "spo_id";
	}

	@Override
	public String getStatsSpoId() {
		return "";
	}

	public int getStatsEventId() {
		return 0;
	}
	
	/**
	 * For PV_FILTER_POSITION, constraints[1] is read as the radius, and the query is rebuilt from
	 * the current location rather than from the other constraints. Every branch ends in changed()
	 * to re-query.
	 */
	@Override
	public void setFilter(int filterType, String[] constraints) {

		switch(filterType){
		case PV_FILTER_CITTA:
			mChooseState = PV_CITTA_STATE;
			_sqlHandler.setFilter(filterType, constraints);
			changed();
			break;
		case PV_FILTER_POSITION:
			mChooseState = PV_GPS_STATE;
			Location position = NectarApplication.getLocation();
			mChooseDistance = constraints[1];
			filterFromDistance(position,constraints[1]);
			changed();
			break;
		default:			
			_sqlHandler.setFilter(filterType, constraints);			
			changed();
		}
	}


	/**
	 * The list and the map get the same cursor, so a row position in the list matches a marker
	 * position on the map, which onTap relies on.
	 */
	public void changed() {
		Cursor c = _sqlHandler.getAll();

		ListView lv = ((ListView)this.findViewById(R.id.listaPuntiVendita));
		((NectarListAdapter) lv.getAdapter()).changeCursor(c);
		_overlay.changeCursor(c);
		_mapView.invalidate();


		MapController mc =_mapView.getController();
		GeoPoint center=_overlay.getCenter();

		Log.i("PuntiVenditaActivity", ""+center);

		// Zooms to fit all markers, then caps the zoom at level 15 so a single store or a tight
		// cluster is not shown at maximum zoom. If the overlay reports no center, an error alert
		// is shown instead.
		if(center!=null){
			mc.setCenter(center);
			mc.zoomToSpan(_overlay.getLatSpanE6(), _overlay.getLonSpanE6());
			int zoomLev=_mapView.getZoomLevel();
			if(zoomLev>15) mc.setZoom(15);
		}else{
			NectarApplication.showAlert(this, getString(R.string.errore_ricerca_negozi) );
		}

		// The distance range applies only in GPS mode, so its container is hidden in city and
		// offer modes.
		this.findViewById(R.id.FilterContainerDistance).setVisibility(
				mChooseState != PV_CITTA_STATE &&
				mChooseState != PV_OFFERTA_STATE ?
						View.VISIBLE: View.GONE);

		NectarApplication.removeLoading();
		updateCheckedFilter();
	}

	private void updateCheckedFilter(){

		RadioGroup rg = ((RadioGroup)this.findViewById(R.id.mapRadioGroup));

		// GPS mode and offer mode both check the position button.
		rg.check(mChooseState == PV_CITTA_STATE ? R.id.segmentedButtonCity : R.id.segmentedButtonPosition);


	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}


	/**
	 * Always steps back to the map page and resets the state and the icon, whatever page is
	 * showing.
	 */
	public void showMappa(View view) {
		_viewSwitcher.showPrevious();
		mViewState = STATE_MAP;
		findViewById(R.id.switchButton).setBackgroundResource(R.drawable.ic_grid_list);
	}

	/**
	 * The state is toggled before the icon is set, so the icon shows the page the button switches
	 * to: on the map page it shows the list icon.
	 */
	public void showPuntiVendita(View view) {

		mViewState = !mViewState;

		findViewById(R.id.switchButton).setBackgroundResource(mViewState == STATE_MAP ? R.drawable.ic_grid_list:R.drawable.ic_grid_map);

		_viewSwitcher.showNext();

		String tipoVisualizzazione=(mViewState==STATE_LIST)?"mappa -> lista" :"lista -> mappa";
		tr.trackevent("punti_vendita","switch",tipoVisualizzazione,0);
	}

	public void showCityDialog(View view) {
		CitySelectionDialog csd=new CitySelectionDialog(this, this);
		csd.show();
		tr.trackevent("punti_vendita","bottone","cambia citt\u221a\u2020",0);
	}

	/**
	 * view is null when called from onCreate, so only real button presses are tracked. Without a
	 * provider or a fix, the radio group is reset to match the unchanged mode and an alert is
	 * shown.
	 */
	public void doGPS(View view) {
		if(view != null) {
			tr.trackevent("punti_vendita","bottone","usa posizione",0);
		}
			
		if(NectarApplication.isPositionProviderAvailable() && NectarApplication.isPositionAvailable()){
			Location position = NectarApplication.getLocation();
			mChooseState = PV_GPS_STATE;
			filterFromDistance(position, mChooseDistance);
			changed();
		} else {
			updateCheckedFilter();
			NectarApplication.showAlert(this, getString(R.string.errore_posizione));
		}
	}

	/**
	 * Converts degrees to kilometres along a sphere of radius 6371 km, about 111.19 km per degree,
	 * so latitude 45.0 becomes about 5003.8. The handler receives both values in km plus the
	 * radius string.
	 */
	private void filterFromDistance(Location l, String distance) {
		String[] constraints = new  String[3];

		//conversioni
		Double lat= l.getLatitude()*6371.0f*Math.PI/180.0f;
		Double lon= l.getLongitude()*6371.0f*Math.PI/180.0f;

		constraints[0] = Double.toString(lat);
		constraints[1] = Double.toString(lon);
		constraints[2] = distance;

		_sqlHandler.setFilter(PV_FILTER_POSITION, constraints);
	}

	public void showMenu(View view) {
		NectarApplication.showMenu(this);	
	}

	/**
	 * Map markers drawn from the store cursor. ItemizedOverlay.populate() asks size() for the
	 * count and createItem() for each marker, so the overlay must be repopulated whenever the
	 * cursor changes.
	 */
	private class NectarItemizedOverlay extends ItemizedOverlay<OverlayItem> {

		private Cursor mCursor;
		private Context mContext;
		public NectarItemizedOverlay(Drawable defaultMarker) {
			super(boundCenterBottom(defaultMarker));
		}

		public NectarItemizedOverlay(Drawable defaultMarker,Context c, Cursor cursor) {
			super(boundCenterBottom(defaultMarker));
			this.mContext=c;
			this.mCursor=cursor;
			populate();
		}

		@Override
		protected OverlayItem createItem(int position) {

			mCursor.moveToPosition(position);

			OverlayItem i = null;

			// get item at position

			if(mCursor!=null){
				// Coordinates are read as strings and parsed to floats, and their integer parts go
				// into a GeoPoint, which takes microdegrees. A value that fails to parse leaves
				// that coordinate at 0.
				String[] coordinate={mCursor.getString(mCursor.getColumnIndex("sto_geo_lat")), 
						mCursor.getString(mCursor.getColumnIndex("sto_geo_lng")) };

				Float fLat=0.f;
				Float fLng=0.f;
				try{
					fLat=new Float(coordinate[0]);
					fLng=new Float(coordinate[1]);
				}catch(Exception e){}

				GeoPoint point=new GeoPoint(fLat.intValue(),fLng.intValue());

				// The marker title is taken from the cursor's third column.
				i=new OverlayItem(point,mCursor.getString(2),"Bau");
			}

			return i;
		}

		protected boolean onTap(int position) {
			doDettaglio(mCursor, position);
			return true;
		}

		/**
		 * Resetting the focused index before populate stops the overlay from keeping a focus index
		 * from the old cursor, which may have had more items.
		 */
		public void changeCursor(Cursor c){
			mCursor=c;
			setLastFocusedIndex(-1);
			this.populate();
		}

		@Override
		public int size() {
			return mCursor == null ? 0 : mCursor.getCount();
		}

		@Override
		public GeoPoint getCenter() {
			// With no cursor, a fixed default point is returned instead of asking the superclass.
			return mCursor==null ? new GeoPoint(45524908,9149507) : super.getCenter();
		}
	}
	
	
	/**
	 * Two-entry spinner: position 0 shows all stores, and position 1 shows only stores with
	 * offers.
	 */
	private class FilterOfferteAdapter extends ArrayAdapter<String>  implements SpinnerAdapter {		
		
	NectarFilteredListActivity.NectarFilters mListener;

	Context mContext;
	
	public FilterOfferteAdapter (Context context,NectarFilteredListActivity.NectarFilters listener){
		
		super(context, android.R.layout.simple_spinner_item, android.R.id.text1, new String[] {"Tutti" , "mostra solo i negozi con offerte"});
				
		mListener=listener;
		mContext = context;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		// A new dropdown row is inflated on every call and filled with that item's text.
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);

		TextView text= (TextView)view.findViewById(android.R.id.text1);

		text.setText(getItem(position));

		return view;
	}
	
	public AdapterView.OnItemSelectedListener createOnItemSelectedListener(final int filterID, final 	NectarFilteredListActivity.NectarFilters nf,final int eventId){
	
		return new AdapterView.OnItemSelectedListener(){

			// The spinner reports its initial selection when the adapter is attached. This flag
			// swallows that first call, so only the user's choices log a click, apply the filter
			// and send a tracking event.
			private boolean isFirst=true;

			public void onItemSelected(AdapterView parent, View v, int position, long id) {
				// parent is Spinner type

				if(isFirst==true) {
					isFirst=false;
				}else{
					// mContext is cast to IStats, so the context passed in must implement it, as
					// this activity does.
					new  StatsSQLiteHandler(mContext).saveClick(((IStats) mContext).getStatsPageId(), eventId, "", "", "");
					// Position 0 sends an empty constraint, and any other position sends "1".
					nf.setFilter(filterID, new String[] { position == 0 ? "" : "1" });

					String[] spinnerTracker=Tracker.spinner(((IStats) mContext).getStatsPageId(),filterID,""+position);
					tr.trackevent(spinnerTracker[0],spinnerTracker[1],spinnerTracker[2],0);
				}
			}

			public void onNothingSelected(AdapterView parent) {
				// Do nothing.
			}

		};

	}
}
	
	/*
	 * Metodo chiamato quando l'attività viene distrutta: ferma il tracker.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		tr.stop();
	}

}
