/*
 * Stores synced sponsors and reads them back, attaching other databases for offer counts or store
 * links. getAll counts each sponsor's new and old offers from the attached offer database. It
 * narrows them by the static filtro, shared by every instance, and by the card number condition
 * from OfferteSQLiteHandler. The other queries list sponsors by id or name, optionally leaving out
 * the sponsor with _id '1', whose telephone getNectarNumber returns.
 */
package com.talrevo.android.nectar.handler;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SponsorSQLiteHandler extends BaseSQLiteHandler{

	/**
	 * Offer type that getAll filters on; empty means no type filter. Being static, a value set
	 * anywhere applies to every instance until reset.
	 */
	public static String filtro = "";
	public SponsorSQLiteHandler(Context context) {
		super(context, "sponsor", false);
	}

	@Override
	protected String getTableName() {
		return "sponsor";
	}

	@Override
	protected String[] getFieldNames() {
		return new String[]{"spo_id"
				, "spo_code"
				, "spo_name"
				, "spo_desc"
				, "spo_img_url"
				, "spo_img_file"
				, "spo_address"
				, "spo_telephone"
				, "spo_email"
				, "spo_chat"
				, "spo_cat_merceologica"
				, "spo_note_callcenter"
				, "spo_url_facebook"
				, "spo_url_twitter"
				, "spo_fax"
				, "spo_title_off_section"
				, "spo_subtitle_off_section"
				, "spo_desc_off_section"
				, "spo_info_off_section"};
	}
	
	
	@Override
	protected String getJSONPrimaryKeyName() {
		return "spo_id";
	}
	
	@Override
	protected String getDeleteFieldName() {
		return "spo_delete";
	}
	
	@Override
	public String getPubDateFieldName() {
		return null;
	}
	
	@Override
	public String getExpDateFieldName() {
		return null;
	}
	
	@Override
	public synchronized Cursor getAll() {

		SQLiteDatabase db = this.getReadableDatabase();
		db = attachDB(db, "offerte");
		String filtro_off_type = "";
		// Without a filter, every sponsor except code '0001' is listed; with one, a sponsor is
		// listed when it has at least one new or old offer of that type, '0001' included.
		String filtro_where = " spo_code!='0001' ";
		if(!filtro.equalsIgnoreCase("")){
			filtro_off_type = "offerte.off_type="+DatabaseUtils.sqlEscapeString(filtro)+" AND";
			filtro_where = " nuove.num_off_new IS NOT NULL OR vecchie.num_off_old IS NOT NULL  ";
		}
		// Each subquery counts offers per sponsor for one nuovo flag; the left joins and IFNULL
		// turn a missing count into 0.
		String newTable = "( " +
				"SELECT sponsor._id, count(*) as num_off_new " +
				"FROM sponsor " +
				"JOIN offerte ON (sponsor._id=offerte.off_spo_id " +
					"AND offerte.nuovo = '1' " +
					"AND "+filtro_off_type+
					"  ( "+OfferteSQLiteHandler.whereCardNumber()+") ) " +
				"GROUP BY sponsor._id" +
				") as nuove";

		String oldTable = "( " +
				"SELECT sponsor._id, count(*) as num_off_old " +
				"FROM sponsor " +
				"JOIN offerte ON (sponsor._id=offerte.off_spo_id " +
					"AND offerte.nuovo = '0' " +
					"AND "+filtro_off_type+
					"  ("+OfferteSQLiteHandler.whereCardNumber()+")  ) " +
				"GROUP BY sponsor._id" +
				") as vecchie";

		String totalStatement = "SELECT sponsor._id, sponsor.spo_img_file, spo_img_url, IFNULL(nuove.num_off_new, 0) as count, "+
				"IFNULL(vecchie.num_off_old,0) FROM sponsor "+
				"LEFT JOIN " +	newTable + " " +
				"ON (sponsor._id=nuove._id) "+
				"LEFT JOIN "+oldTable+" " +
				"ON (sponsor._id=vecchie._id) " +
				"WHERE  " +filtro_where;
		Log.i("query sponsor ", ""+totalStatement);
		Log.i("filtro ", ""+filtro);
		return db.rawQuery(
				totalStatement,
				null);

	}

	public Cursor getAllSponsors(boolean withNectar, String orderBy) {
		SQLiteDatabase db = this.getReadableDatabase();
		// withNectar false leaves out the row with _id '1'.
		return db.query(getTableName(), null, withNectar?null:"_id != '1'", null, null, null, orderBy);
	}

	public Cursor getAllSponsorsWithStores(){
		SQLiteDatabase db = this.getReadableDatabase();
		db = attachDB(db, "sponsors_stores");
		// The inner join and GROUP BY list each sponsor having at least one store exactly once,
		// sorted by name.
		return db.rawQuery(
				"SELECT sponsor._id, sponsor.spo_code, sponsor.spo_name FROM sponsor " +
				"JOIN sponsors_stores ON (sponsor.spo_code=sponsors_stores.sto_spo_code) "+
				"GROUP BY sponsor._id " +
				"ORDER BY spo_name",
				null);
	}
	public Cursor getSponsorsById(String spo_id){
		SQLiteDatabase db = this.getReadableDatabase();
		db = attachDB(db, "sponsors_stores");
		return db.rawQuery(
				"SELECT * FROM sponsor where sponsor._id = ?",
				new String[]{String.valueOf(spo_id)});
	}
	public Cursor getAllSponsorsStartingWithNectar() {
		return getAllSponsors(true, "_id");
	}
	
	public Cursor getAllSponsorsAlphabetically(boolean withNectar) {
		return getAllSponsors(withNectar, "spo_name");
	}

	public String getNectarNumber(){

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.query(getTableName(), null, "_id = '1'", null, null, null, "_id");			
		// Without the row with _id '1' (before the first sync) the number is empty.
		String phone = c.moveToPosition(0) ? c.getString(c.getColumnIndex("spo_telephone")) : "";
		db.close();
		c.close();
		return phone; 
	}

	public String getSponsorById(int sponsorID) {
        String nome = null;
		// The scan skips _id '1' and compares the first column with the id as text, taking the
		// third column. The last match wins, and null is returned when none matches.
		Cursor sponsors = getAllSponsors(false, "_id");
		sponsors.moveToFirst();
		while(!sponsors.isAfterLast())
		{		
			if(sponsors.getString(0).equalsIgnoreCase(""+sponsorID))
			{
				Log.i("sponsor", ""+sponsors.getString(2));
                nome = sponsors.getString(2);
            }

			sponsors.moveToNext();
		}

		sponsors.close();
        return nome;
    }
	
}
