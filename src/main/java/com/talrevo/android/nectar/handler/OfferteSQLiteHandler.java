/*
 * Stores offers in the offerte table and links each offer to its stores through an offers_stores
 * join table, which is rebuilt whenever an offer row is updated from JSON. Reads go through
 * getAll. It combines the constraint slots filled by setFilter with sponsor, store,
 * favourite-store and distance conditions, plus the static offer-type and card-number clauses. A
 * store-based filter turns on mWithStores, which makes _getBuilder join the store tables and makes
 * getAll group rows per offer; resetWhere and resetUpperFilter turn it off again. getAllCategories
 * and getNumberOffers run their own grouped and counting queries.
 */
package com.talrevo.android.nectar.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.talrevo.android.nectar.LoginActivity;
import com.talrevo.android.nectar.utility.NectarApplication;

import org.codehaus.jackson.JsonNode;

public class OfferteSQLiteHandler extends BaseFilteredSQLiteHandler {	
	
	/**
	 * Zero means no sponsor filter; any other value restricts rows to that off_spo_id.
	 */
	protected int sponsorID = 0;
	/**
	 * The string "0" means no store filter; any other value makes the store join an inner join and
	 * adds an offsto_sto_id condition.
	 */
	private String storeID = "0";
	/**
	 * Shared by every instance; when null, getAll adds no offer-type condition.
	 */
	public static String off_type;
	private String preferito_store_constraint;
	private String vicino_costraint = ""; 
	
	/**
	 * True while a store-based filter (favourite stores or distance) is active; it adds the join
	 * to sponsors_stores, the real store columns and grouping by offer.
	 */
	private boolean mWithStores = false;
	
	public OfferteSQLiteHandler(Context context, int sponsorID, String stoID) {
		super(context,"offerte",true);
		this.storeID = stoID;
		this.sponsorID = sponsorID;		
		// Runs after the IDs are set, so the handler starts with four empty constraint slots and
		// no store conditions.
		resetWhere();
	}
	
	public OfferteSQLiteHandler(Context context) {
		this(context,0,"0");
	}
	
	public OfferteSQLiteHandler(Context context, int sponsorID) {
		this(context,sponsorID,"0");
	}
		
	@Override
	protected String getTableName() { return "offerte"; }
	
	@Override
	protected String[] getFieldNames() {
		return new String[] {"off_id","off_title","off_desc","off_img_url",
				"off_spo_id","off_money","off_points","off_category",
				"off_start_validity","off_end_validity","off_img_file",
				"off_priority","off_discount_perc","off_money_discounted","off_type"};
	}

	@Override 
	protected String getJSONPrimaryKeyName() { return "off_id"; }

	@Override
	protected String getDeleteFieldName() { return "off_delete"; }

	@Override
	public String getPubDateFieldName() { return "off_pub_date"; }

	@Override
	protected String getExpDateFieldName() { return "off_exp_date"; }
	
	@Override
	public String getPreferitoFieldName() { return "off_preferito"; }
	
	public static String getCardNumberFieldName() { return "off_card_number"; }
	
	public void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
		// Creates the join table next to the table made by the superclass; each row pairs one
		// offer ID with one store ID.
		db.execSQL("CREATE TABLE offers_stores (offsto_id PRIMARY KEY, offsto_off_id TEXT, offsto_sto_id)");
	}
	
	private void updateJoinTable(String off_id, String[] ids) {
		// Existing links for the offer are deleted first, so the stored set of stores matches the
		// latest JSON instead of growing on each sync.
		_db.delete("offers_stores", "offsto_off_id = ?", new String[] { off_id });
		for (int cycle = 0; cycle < ids.length; cycle++) {
			ContentValues values = new ContentValues();
			values.put("offsto_off_id", off_id);
			values.put("offsto_sto_id", ids[cycle]);
			_db.insert("offers_stores", null, values);
		}
	}
	
	protected void updateRowByJSON(JsonNode obj) throws Exception {
		// off_sto_ids holds store IDs separated by semicolons, e.g. "4;7" yields two join rows;
		// the JSON must carry both off_sto_ids and off_id.
		String[] sto_ids = obj.get("off_sto_ids").asText().split(";");
		String off_id = obj.get("off_id").asText();		
		super.updateRowByJSON(obj);
		updateJoinTable(off_id,sto_ids);
	}
	

	protected SQLiteQueryBuilder _getBuilder(SQLiteDatabase db, boolean itsComplicated) {
		SQLiteQueryBuilder sqliteBuilder = new SQLiteQueryBuilder();		
		if (!itsComplicated) {
			sqliteBuilder.setTables(getTableName());	
		} else {
			attachDB(db,"sponsors_stores");
			String LEFT;
			// With a specific store, only offers linked to it are wanted, so an inner join is
			// used; otherwise LEFT keeps offers that have no store links.
			if (!storeID.equals("0")) 
				LEFT = "";
			else 
				LEFT = "LEFT";			
			// There is no join at all when neither a store ID nor a store filter is set; with
			// mWithStores the store table is joined too, so sto_preferito and the distance columns
			// become available.
			sqliteBuilder.setTables(getTableName()+" "+
					((!mWithStores && storeID.equals("0")) ? 
							"" :
							(LEFT+" JOIN offers_stores ON (offerte._id=offers_stores.offsto_off_id) "+
							((mWithStores ? "JOIN sponsors_stores ON (sponsors_stores._id=offsto_sto_id)" : "")))
							));		
		}
		return sqliteBuilder;
	}
	
	protected SQLiteQueryBuilder _getBuilder(SQLiteDatabase db) {
		return _getBuilder(db,true);
	}

	public Cursor getAll() { 
		// When there is no store join, the four store columns are replaced with off_title, so the
		// result always has the same 21 columns in the same positions.
		String[] usefulFieldsNormal = new String[] { "offerte._id as _id","off_img_file", "off_img_url",
				"off_points", "off_money", "off_desc","off_title", "off_category", "off_start_validity",
				"off_end_validity","off_spo_id","off_preferito",
				"off_priority","off_discount_perc","off_money_discounted","off_type",
				getCardNumberFieldName(),
				(mWithStores ? "sto_preferito" : "off_title"),
				(mWithStores ? "offsto_sto_id" : "off_title"),
				(mWithStores ? "sto_geo_lat_dist" : "off_title"),
				(mWithStores ? "sto_geo_lng_dist" : "off_title")
		};
		
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder builder = _getBuilder(db);
		String where = buildWhereFromConstraints();
		
		builder.appendWhere(where);
		
		new SQLiteQueryBuilder();		
		
		String[] queries = new String[1];
		// SQLiteQueryBuilder wraps this selection in parentheses and joins it with AND to the
		// appended where. That wrapping closes the parenthesis left open by whereOffType, e.g.
		// off_type X gives (offerte.off_type ="X") AND ( (card clause) ). Grouping by
		// offsto_off_id keeps one row per offer linked to several stores; rows are ordered by
		// off_priority.
		queries[0] = builder.buildQuery(usefulFieldsNormal, whereOffType()+"  "+whereCardNumber(), null, 
				(mWithStores ? "offsto_off_id" : null), 
				null, "off_priority",null);
		
	   
	    // A union of a single query yields that query on its own.
	    String finalQuery = builder.buildUnionQuery(queries, null, null);        
	    Log.i("OFFERTE QUERY STATEMENT", finalQuery);
	    return db.rawQuery(finalQuery, null);

	}
	
	/**
	 * Offers with card number '0' are always accepted; when a user is logged in, offers bound to
	 * that user's card number are accepted too.
	 */
	public static String whereCardNumber(){

		String whr= "("+getCardNumberFieldName()+" = '0' ";
		if( NectarApplication.isLogged()){
			whr += ")OR( "+getCardNumberFieldName()+" = '"+LoginActivity.getNumeroCartaLoggato()+"'";
		}
		whr+= " )";
		return whr;
		
	}
	public static String whereOffType(){

		String whr= "";
		Log.i("off_type",""+off_type);
		if(off_type!=null){
			// The fragment balances only when placed inside the parentheses the query builder adds
			// and followed by whereCardNumber, as getAll does.
			whr= "   offerte.off_type =\""+off_type+"\") AND ( ";

		}
		
		return whr;
		
	}
	
	/**
	 * Groups offers by off_category to get one row per category, filtered only by sponsor. Returns
	 * null when there are no rows; otherwise returns an open cursor on the first row, which the
	 * caller must close.
	 */
	public Cursor getAllCategories() { 
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase();
		SQLiteQueryBuilder builder = _getBuilder(db);
		String whereSponsorID = buildWhereFromSponsorID();
		if (!whereSponsorID.equals("")) builder.appendWhere(whereSponsorID);
	    Cursor c = builder.query(db, null, null, null, "off_category", null, null);
	    boolean isOk = false;
	    
	    if (c != null) { 
	    	isOk = c.moveToFirst();
	    }	    
	        
	    if (isOk) {
	        cursor = c;
	    } else if (c != null) {
	        c.close();
	    }
	    return cursor;
	}
	
	private String buildWhereFromSponsorID() {
		return (sponsorID == 0) ? "" : "off_spo_id = '" + sponsorID + "'";
	}

	private String buildWhereFromStoreID() {
		return (storeID.equals("0")) ? "" : "offsto_sto_id = '" + storeID + "'";
	}
	
	/**
	 * Combines the sponsor, store, superclass constraint, favourite-store and distance conditions
	 * with AND through the inherited join helper.
	 */
	protected String buildWhereFromConstraints() {
		String superWhere = super.buildWhereFromConstraints();
		
		String[] cstr = new String[] { 
			buildWhereFromSponsorID(),
			buildWhereFromStoreID(),
			superWhere,
			preferito_store_constraint,
			vicino_costraint
		};		
		return join(cstr," AND ");
	}	
	
	private String buildWhereFromConstraintsForUnion() {
		String superWhere = super.buildWhereFromConstraints();
		String[] cstr = new String[] { 
				buildWhereFromSponsorID(),
				"off_spo_id = '1'",
				superWhere,
			};
		String completeWhere = join(cstr, " AND ");
		if (completeWhere.equals("")) completeWhere = "";
		return completeWhere;
		
	}
	
	/**
	 * Overwrites the price slot (index 2) with an integer range; both bounds are inserted as
	 * given.
	 */
	public void setThirdWhere(String[] constraints) {
		this.constraints[2] = "cast(off_money as integer) >=" + constraints[0] + " "+
				"AND cast(off_money as integer) <= " + constraints[1];
	}

	@Override
	public void setFilter(int id, String[] constrs) {
		switch(id) {				
			case 0:													
				if (constrs[0].equals("")) {
					constraints[1] = "";
				} else {
					constraints[1] = "off_category = " + DatabaseUtils.sqlEscapeString(constrs[0]);
				}
				break;	
			case 1:
				if (constrs[0].equals("")) {
					constraints[2] = "";
				} else {
					constraints[2] = "cast(off_money as float) >= " +
									"cast(" + DatabaseUtils.sqlEscapeString(constrs[0]) + " as float) "+
									"AND cast(off_money as float) <= " +
									"cast(" + DatabaseUtils.sqlEscapeString(constrs[1].equalsIgnoreCase("") ? "1000000" : constrs[1]) + " as float)";
				}
				break;
			
			case 2:
				// The favourite-store filter needs the store join for sto_preferito and clears the
				// new-offer slot.
				mWithStores = true;
				preferito_store_constraint = "sto_preferito = 1";
				constraints[0] = "";				
				break;
				
			case 3:
				if (constrs[0].equals("")) {
					constraints[3] = "";
				} else {
					constraints[3] = "cast(off_points as integer) >= " +
									"cast(" + DatabaseUtils.sqlEscapeString(constrs[0]) + " as integer) "+
									"AND cast(off_points as integer) <= " +
									"cast(" + DatabaseUtils.sqlEscapeString(constrs[1].equalsIgnoreCase("") ? "1000000" : constrs[1]) + " as integer)";
				}
				break;
				
			case 4:
				mWithStores = false;
				// The new-offer filter works on offerte alone, so the store join and store
				// conditions are dropped.
				constraints[0] = "offerte.nuovo = 1";
				preferito_store_constraint = "";
				vicino_costraint = "";
				break;
				
			case 5:
				mWithStores = true;
				// Compares the squared differences of the km-scaled store coordinates with the
				// squared radius, e.g. a radius of "3" gives "< 9.0". constrs[0] and constrs[1]
				// must use the same scale as the _dist columns, and a non-numeric radius throws
				// NumberFormatException.
				vicino_costraint = "(sto_geo_lat_dist - "+constrs[0]+")*(sto_geo_lat_dist - "+constrs[0]+") + "+
								   "(sto_geo_lng_dist - "+constrs[1]+")*(sto_geo_lng_dist - "+constrs[1]+")"+
								   " < "+Math.pow((new Double(constrs[2])),2);
				preferito_store_constraint = "";
				constraints[0] = "";
				
			default:
				break;
		}	
	}
	
	@Override
	public void setPreferitoWhere() { 
		super.setPreferitoWhere();
		// Favourite-offer mode clears the favourite-store and distance conditions; mWithStores is
		// left as it was.
		preferito_store_constraint = "";
		vicino_costraint = "";
	}
	
	@Override
	public void resetWhere() {
		// Four slots, matching the indexes setFilter writes.
		constraints = new String[] {"","","",""};
		preferito_store_constraint = "";
		vicino_costraint = "";
		mWithStores = false;
	}

	@Override
	public void resetUpperFilter() {
		super.resetUpperFilter();
		preferito_store_constraint = "";
		vicino_costraint = "";
		mWithStores = false;
	}
	
	/**
	 * Returns {new count, old count} for the given offer type, both limited by the card-number
	 * rule; a null spo_id counts across all sponsors.
	 */
	public int[] getNumberOffers(String offType,String spo_id) {
		
		int[] number = new int[2];
		String filtro_spo="";
		if(spo_id!=null){
			filtro_spo="offerte.off_spo_id = "+DatabaseUtils.sqlEscapeString(spo_id)+" AND ";
		}
		SQLiteDatabase db = getReadableDatabase();
		
		String newTable = " SELECT  count(*) as num_off_new FROM  offerte "
							+ "WHERE "+filtro_spo+"offerte.nuovo = '1' AND offerte.off_type="+DatabaseUtils.sqlEscapeString(offType)+" AND   ( "+whereCardNumber()+") ";
		Cursor c = db.rawQuery(newTable, null);
		c.moveToFirst();
		// count(*) always yields one row, so moving to the first row and reading column 0 is
		// enough.
		number[0] = Integer.parseInt(c.getString(0));
		c.close();
		
		String oldTable = " SELECT count(*) as num_off_old FROM offerte " +
				"WHERE "+filtro_spo+" offerte.nuovo = '0' AND offerte.off_type="+DatabaseUtils.sqlEscapeString(offType)+" AND   ( "+whereCardNumber()+") ";
		Cursor cc = db.rawQuery(oldTable, null);
		cc.moveToFirst();
		number[1] = Integer.parseInt(cc.getString(0));
		cc.close();
		
		return number;
		
	}

	
}
