/*
 * Fills the store detail screen from the cursor row supplied by the base class and handles the
 * screen's buttons. updateLayout builds mAddress from the street, number and building columns. The
 * phone, offers and navigator actions all reuse that string, so they depend on updateLayout having
 * run first. When a position is known, the screen also shows an approximate distance to the store.
 */
package com.talrevo.android.nectar;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.talrevo.android.nectar.handler.OfferteSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.Tracker;

public class PuntiVenditaDettaglioActivity extends DettaglioActivity {

	private String mAddress;
	private Tracker tr;

	@Override
	protected int getLayout(){
		return R.layout.punti_vendita_dettaglio;
	} 

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		tr=Tracker.getInstance(this);
		// Clears the static offer-type field of OfferteSQLiteHandler whenever a store detail
		// opens.
		OfferteSQLiteHandler.off_type = null;

	}

	@Override
	protected String getImageURL() {
		// The image URL is the base URL column followed by the file-name column.
		return getStringFromColumn("spo_img_url")+getStringFromColumn("spo_img_file");
	}

	@Override
	protected String getDettaglioTitle(){
		return "Punto Vendita";
	}

	protected String getPageId() {
		return "S2";
	}

	@Override
	protected void updateLayout() {
		TextView tvTitle=(TextView)findViewById(R.id.pv_dettaglio_titolo);
		tvTitle.setText(getPVTitle());	

		TextView tvDescription=(TextView)findViewById(R.id.pv_dettaglio_descrizione);
		tvDescription.setText(getPVDescription());
		
		String addr=getStringFromColumn("sto_address");
		String addrNum=getStringFromColumn("sto_address_number");
		String addrBuilding=getStringFromColumn("sto_address_building");
		
		// Parts holding the literal text "null" are skipped. For example, "Via Roma", "12" and
		// "null" give "Via Roma 12".
		mAddress=(""+(addr.equals("null") ? "" :addr))
				+(addrNum.equals("null") ? "" : " "+addrNum)
				+(addrBuilding.equals("null") ? "" :" "+addrBuilding);

		((TextView)findViewById(R.id.pv_dettaglio_indirizzo)).setText(" " + mAddress);
		((TextView)findViewById(R.id.pv_dettaglio_cap)).setText(" " + getStringFromColumn("sto_zip"));
		((TextView)findViewById(R.id.pv_dettaglio_provincia)).setText(" " + getStringFromColumn("sto_city")+" ("+getStringFromColumn("sto_province")+")");

		((TextView)findViewById(R.id.pv_dettaglio_open_mon)).setText("Lun: " + getStringFromColumn("sto_open_mon"));
		((TextView)findViewById(R.id.pv_dettaglio_open_tue)).setText("Mar: " + getStringFromColumn("sto_open_tue"));
		((TextView)findViewById(R.id.pv_dettaglio_open_wed)).setText("Mer: " + getStringFromColumn("sto_open_wed"));
		((TextView)findViewById(R.id.pv_dettaglio_open_thu)).setText("Gio: " + getStringFromColumn("sto_open_thu"));
		((TextView)findViewById(R.id.pv_dettaglio_open_fri)).setText("Ven: " + getStringFromColumn("sto_open_fri"));
		((TextView)findViewById(R.id.pv_dettaglio_open_sat)).setText("Sab: " + getStringFromColumn("sto_open_sat"));
		((TextView)findViewById(R.id.pv_dettaglio_open_sun)).setText("Dom: " + getStringFromColumn("sto_open_sun"));

		if(NectarApplication.isPositionAvailable()){
			findViewById(R.id.distanceBlock).setVisibility(View.VISIBLE);
			Location actualPosition = NectarApplication.getLocation();

			double myLat = actualPosition.getLatitude();
			double myLng = actualPosition.getLongitude();
			// Store coordinates are stored in millionths of a degree, so 45123456 becomes
			// 45.123456.
			double storeLat = new Double(getStringFromColumn("sto_geo_lat"))/1000000.0;
			double storeLng = new Double(getStringFromColumn("sto_geo_lng"))/1000000.0;

			Log.i("DISTANCE", ""+myLat+","+myLng+" "+storeLat+","+storeLng);

			// Treats the degree differences as a flat plane, takes the hypotenuse and converts it
			// at about 111.19 km per degree. For example, a latitude difference of 0.01 with equal
			// longitudes gives about 1.11 km.
			double distance = Math.sqrt((myLat - storeLat)*(myLat - storeLat) + 
					(myLng - storeLng)*(myLng - storeLng))
					*6371.0*Math.PI/180.0;
			((TextView)findViewById(R.id.pv_dettaglio_distanza)).setText(String.format ("%.2f km dalla tua posizione", distance));

		}

		((TextView)findViewById(R.id.pv_dettaglio_telefono)).setText(getStringFromColumn("sto_telephone"));

	}

	public void phoneTrace(View v) {
		tr.trackevent(getDettaglioTitle(),"telefono",mAddress+"|"+getStringFromColumn("_id"),0);
	}
	
	private String getPVTitle(){
		return getStringFromColumn("sto_desc");
	}

	private String getPVDescription(){
		return getStringFromColumn("sto_services_desc");
	}
	
   	public void goToOfferte(View view) {
		NectarApplication.startOfferteFromStore(this, getStringFromColumn("_id"));
		OfferteMainActivity.pageName= "Offerte";
		tr.trackevent(getDettaglioTitle(),"bottone_vai_a_offerte",mAddress+"|"+getStringFromColumn("_id"),0);
	}

	@Override
	protected String getFBTitle() {
		return getStringFromColumn("spo_name");
	}

	@Override
	protected String getFBCaption() {
		return getStringFromColumn("sto_address")+" "+getStringFromColumn("sto_address_number");
	}

	@Override
	public String getStatsPageId() {
		return "S2";
	}

	@Override
	public String getStatsSpoId() {
		return ""+NectarApplication.getSponsorID();
	}

	@Override
	public String getIdField() {
		return getStringFromColumn("_id");
	}

	/**
	 * Tries the navigation app first. If no activity handles that URI, startActivity throws and a
	 * geo: query with the same address is tried instead; if that also fails, an alert is shown.
	 */
	public void openNavigator(View view) {
		super.updateAnalyticsBottone("bottone_naviga");
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
				Uri.parse("google.navigation:q="+Uri.encode(mAddress)+""));         
		try {
			startActivity(intent);
		} catch(Exception e) {
			Intent browserIntent=new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("geo:0,0?q="+Uri.encode(mAddress)+""));
			try {
				startActivity(browserIntent);
			} catch(Exception e1) {
				NectarApplication.showAlert(this, getString(R.string.errore_navigatore) );
			}
		}
	}
}
