/*
 * Stores sponsor shop locations in sponsors_stores, extended with raw and distance-scaled
 * coordinates computed from JSON on each update. getAll joins shops to offers_stores and the
 * sponsor table and counts offers per shop. It applies the where built from the slots filled by
 * setFilter, an optional offer ID and an optional HAVING condition on that count.
 */
package com.talrevo.android.nectar.handler;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import org.codehaus.jackson.JsonNode;

public class PuntiVenditaSQLiteHandler extends BaseFilteredSQLiteHandler {	
		
	/**
	 * Null means no HAVING clause; filter 3 sets it.
	 */
	private String mHavingCondition = null;
	/**
	 * "0" means all shops; any other value limits getAll to shops linked to that offer.
	 */
	private String mOffertaID;
	
	public PuntiVenditaSQLiteHandler(Context context, String offertaID) {
		super(context,"sponsors_stores",true);
		mOffertaID = offertaID;
	}
	
	public PuntiVenditaSQLiteHandler(Context context) {
		this(context,"0");
		constraints = new String[] {"","","",""};
	}
		
	@Override
	protected String getTableName() { return "sponsors_stores"; }
	
	@Override
	protected String[] getFieldNames() {				
		return new String[] {
			"sto_id",
			"sto_spo_code",
			"sto_desc",  
			"sto_services_desc",
			"sto_province",
			"sto_city", 
			"sto_zip",
			"sto_address",
			"sto_address_number",
			"sto_address_building",
			"sto_open_mon",
			"sto_open_tue",
			"sto_open_wed",
			"sto_open_thu",
			"sto_open_fri",
			"sto_open_sat",
			"sto_open_sun",
			"sto_telephone",
			};
	}
	
	public void onCreate(SQLiteDatabase db) {		
		super.onCreate(db);
		// The coordinate columns are added after the superclass creates the table; they are not in
		// getFieldNames and only updateRowByJSON fills them.
		db.execSQL("ALTER TABLE "+getTableName()+" ADD COLUMN sto_geo_lat TEXT");
		db.execSQL("ALTER TABLE "+getTableName()+" ADD COLUMN sto_geo_lat_dist REAL");
		db.execSQL("ALTER TABLE "+getTableName()+" ADD COLUMN sto_geo_lng TEXT");
		db.execSQL("ALTER TABLE "+getTableName()+" ADD COLUMN sto_geo_lng_dist REAL");
	}

	protected void updateRowByJSON(JsonNode obj) throws Exception {
		// Runs after the superclass write, so the row exists for the UPDATE below; the UPDATE
		// targets the row whose _id equals the JSON sto_id value.
		super.updateRowByJSON(obj);
		String _id = obj.get(getJSONPrimaryKeyName()).asText();
		// sto_geo_coord is "lat;lng"; any part not parsed keeps 0.0.
		String[] coords = obj.get("sto_geo_coord").asText().split(";");
		Float fLat, fLng, fOriginalLat = (float) 0.0, fOriginalLng = (float) 0.0;
		try {
			fOriginalLat = new Float(coords[0]);
			fOriginalLng = new Float(coords[1]);
		} catch (Exception e) { }
		// Raw coordinates are kept as integer microdegrees, e.g. 45.4642 becomes about 45464200,
		// subject to float rounding.
		fLat = fOriginalLat * 1000000;
		fLng = fOriginalLng * 1000000;
		// degrees to radians; the distances are then scaled by the earth radius in km
		double conversion = (2*Math.PI/360);
		// Worked example: a latitude of 45.0 gives 45 × 0.017453 × 6371 ≈ 5003.8, the scale the
		// distance filters compare against.
		final String STATEMENT = "UPDATE "+getTableName()+" "+						  
						  "SET sto_geo_lat = '" + fLat.intValue() + "'" +
						  ", sto_geo_lng = '" + fLng.intValue() + "'" +
						  ", sto_geo_lat_dist = '" + (fOriginalLat.floatValue() * conversion * 6371.0) + "'" +
						  ", sto_geo_lng_dist = '" + (fOriginalLng.floatValue() * conversion * 6371.0)+ "'" +
						  " "+
						  "WHERE _id = '" + _id+"'";
		_db.execSQL(STATEMENT);		
	}
	

	@Override 
	protected String getJSONPrimaryKeyName() { return "sto_id"; }

	@Override
	protected String getDeleteFieldName() { return "sto_delete"; }

	@Override
	public String getPubDateFieldName() { return "sto_pub_date"; }

	@Override
	protected String getExpDateFieldName() { return "sto_exp_date"; }

	@Override
	public String getPreferitoFieldName() { return "sto_preferito"; }

	protected String buildHaving() {
		return mHavingCondition;
	}
	
	private String buildWhereFromOffertaID() {
		return (mOffertaID.equals("0")) ? "" : "offsto_off_id = '"+mOffertaID+"'"; 
	}
	
	protected String buildWhereFromConstraints() {
		String superWhere = super.buildWhereFromConstraints();
		String[] newConstraints;
		if (mOffertaID.equals("0")) {
			newConstraints = new String[] { superWhere } ;
		} else {
			newConstraints = new String[] { 
					superWhere,
					buildWhereFromOffertaID()
			};						
		}
		return join(newConstraints," AND ");
	}
	
	public Cursor getAll() { 
		SQLiteDatabase db = getReadableDatabase();
		db = attachDB(db,"offerte");
		db = attachDB(db,"sponsor");
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		// Without an offer ID, the LEFT join keeps shops with no offers, and they count 0 because
		// count(offsto_sto_id) skips nulls; with an ID, the inner join keeps only linked shops.
		// The sponsor join is inner, so only shops whose sto_spo_code matches a sponsor appear.
		builder.setTables(getTableName()+" "+(mOffertaID.equals("0") ? "LEFT " : "") +
						  "JOIN offers_stores ON (offsto_sto_id=sponsors_stores._id) "+
						  "JOIN sponsor ON (sto_spo_code=spo_code) ");
        String[] columnNames = new String[] { 
        		"sponsors_stores._id",
        		"sto_desc",
        		"spo_code", 
        		"count(offsto_sto_id) as numero_offerte",
        		"sto_geo_lat",
        		"sto_geo_lng",
        		"sto_geo_lat_dist",
        		"sto_geo_lng_dist",
        		"sponsor._id as s_id",
        		"spo_name",
        		"spo_img_url",
        		"sto_services_desc",
        		"spo_img_file",
        		"sto_city",
        		"sto_zip",
        		"sto_province", 
        		"sto_address",  
        		"sto_address_number",
        		"sto_address_building",
        		"sto_open_mon",
        		"sto_open_tue",
        		"sto_open_wed",
        		"sto_open_thu",
        		"sto_open_fri",
        		"sto_open_sat", 
        		"sto_open_sun",
        		"sto_telephone"
        };     
        String where = buildWhereFromConstraints();        
		// Grouping by shop _id makes numero_offerte the number of offers per shop and lets the
		// HAVING condition filter on it.
		String query = builder.buildQuery(columnNames,where,null,"sponsors_stores._id",buildHaving(),null,null);
	    return db.rawQuery(query, null);
	}	
	
	public void setSponsorFilter(String sponsorID) {
	}

	@Override
	public void setFilter(int id, String[] constrs) {
		
		switch(id) {
			case 1:				
				if (constrs[0].equals("")) {
					constraints[1] = "";
				} else {					
					constraints[1] = "spo_name = " + DatabaseUtils.sqlEscapeString(constrs[0]);
				}
				break;
			case 2:
				if (constrs[0].equals("")) {
					constraints[0] = "";
				} else {
					try {
						// A value that parses as an integer is treated as a zip code, e.g.
						// "20100"; anything else is treated as a city name and compared
						// case-insensitively.
						Integer.parseInt(constrs[0]);
						constraints[0] = "sto_zip = " + DatabaseUtils.sqlEscapeString(constrs[0]);
					} catch (NumberFormatException e) {
						constraints[0] = "lower(sto_city) = lower(" + DatabaseUtils.sqlEscapeString(constrs[0]) + ")";
					}
				}				
				break;	
			case 3:
				if (constrs[0].equals("")) {
					mHavingCondition = null;
				} else {
					mHavingCondition = "numero_offerte > 0";
				}
				break;
			case 4:
				// Same squared-distance test as for offers: store km-scaled coordinates against
				// constrs[0] and constrs[1], compared with the squared radius from constrs[2].
				constraints[0] = "(sto_geo_lat_dist - "+constrs[0]+")*(sto_geo_lat_dist - "+constrs[0]+") + "+
				   "(sto_geo_lng_dist - "+constrs[1]+")*(sto_geo_lng_dist - "+constrs[1]+")"+
				   " < "+Math.pow((new Double(constrs[2])),2);
			default:
				break;
		}
	}
	
	/**
	 * Clears the four slots only; mHavingCondition and the offer ID are kept.
	 */
	public void resetWhere() {
		constraints = new String[] {"","","",""};
	}
	
}
