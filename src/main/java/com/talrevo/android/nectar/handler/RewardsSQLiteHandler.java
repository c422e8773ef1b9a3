/*
 * Keeps the rewards table, its category links and its price rows in a local SQLite database, and
 * reads rewards back through a filtered, joined query. Each synced JSON row writes the base
 * columns through the parent class. It then rebuilds that reward's category links and prices, and
 * caches its cheapest point price together with the matching money price. setFilter fills the
 * shared constraints slots, which _get combines with an optional id condition. Categories and
 * subcategories are read through a separate join that leaves out expired rewards.
 */
package com.talrevo.android.nectar.handler;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.talrevo.android.nectar.utility.NectarApplication;

import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

public class RewardsSQLiteHandler extends BaseFilteredSQLiteHandler{
	
	public static final String REWARDS_MIN_POINT_COLUMN_NAME = "rew_points_min";
	public static final String REWARDS_MIN_MONEY_COLUMN_NAME = "rew_money_min";
	
	// IDs dei filtri applicabili

	public static final int REWARDS_FILTER_PREFERITI = 1;
	/**
	 * Filter ids handled by setFilter; REWARDS_FILTER_PREFERITI has no case there, so passing it
	 * changes no constraint.
	 */
	public static final int REWARDS_FILTER_VICINI = 2;
	public static final int REWARDS_FILTER_RICHIEDIBILI = 3;
	public static final int REWARDS_FILTER_CATEGORIA = 4;
	public static final int REWARDS_FILTER_SOTTOCATEGORIA = 5;
	public static final int REWARDS_FILTER_PUNTI = 6;
	
	public RewardsSQLiteHandler(Context context) {
		super(context, "rewards", true);
	}
	
	//Datebase table
	@Override
	protected String getTableName() {
		return "rewards";
	}

	//Database table fields name
	@Override
	protected String[] getFieldNames() {
		return new String[]{"rew_id", "rew_pub_code", "rew_title", "rew_desc", "rew_img_url", "rew_img_file", "rew_redeem_desc", "rew_terms", "rew_priority", "rew_web_details"};
	}
		
	@Override
	protected String getJSONPrimaryKeyName() {
		return "rew_id";
	}
	
	@Override
	protected String getDeleteFieldName() {
		return "rew_delete";
	}
	
	@Override
	public String getPreferitoFieldName() {
		return "rew_preferito";
	}
	
	@Override
	public String getPubDateFieldName() {
		return "rew_pub_date";
	}
	
	@Override
	protected String getExpDateFieldName() {
		return "rew_exp_date";
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
		// The rewards table must already exist here, since these statements extend it with the
		// cached minimum price columns that updatePrices fills.
		db.execSQL("ALTER TABLE "+getTableName()+" ADD COLUMN rew_points_min TEXT");
		db.execSQL("ALTER TABLE "+getTableName()+" ADD COLUMN rew_money_min TEXT");
		db.execSQL("CREATE TABLE rewards_categories (rewcat_id PRIMARY KEY, rewcat_desc TEXT, rewcat_parent TEXT)");
		db.execSQL("CREATE TABLE rewards_categories_join (rewcatj_rew_id TEXT, rewcatj_rewcat_id TEXT, rewcatj_rewsubcat_id TEXT)");
		db.execSQL("CREATE TABLE rewards_prices (rewprice_id PRIMARY KEY, rewprice_rew_id TEXT, rewprice_points TEXT, rewprice_money TEXT)");
	}
	
	@Override
	protected void updateRowByJSON(JsonNode obj) throws Exception {
		// The ids are read before the parent writes the row. rew_cat_ids is a ';' list of
		// 'category-subcategory' pairs and rew_price_ids a ';' list of 'id-points-money' triples,
		// e.g. '3-7;4-9' and '12-500-5'.
		String rew_id = obj.get("rew_id").asText();
		String rew_cat_ids[] = obj.get("rew_cat_ids").asText().split(";");
		String rew_price_ids[] = obj.get("rew_price_ids").asText().split(";");
		super.updateRowByJSON(obj);
		
		updateCategories(rew_id, rew_cat_ids);
		updatePrices(rew_id, rew_price_ids);
	}
	
	private void updateCategories(String rew_id, String rew_cat_ids[]){

		// Old links are dropped first, so after a sync the links match the JSON exactly; an entry
		// without '-' makes ids[1] throw.
		_db.execSQL("DELETE FROM rewards_categories_join WHERE rewcatj_rew_id = ?", new Object[]{rew_id});
		for(int cycle=0;cycle<rew_cat_ids.length;cycle++){
			// An empty list splits into one empty entry, which adds no link.
			if(rew_cat_ids[cycle].equals("")) continue;
			ContentValues values = new ContentValues();

			String[] ids = rew_cat_ids[cycle].split("-");
			values.put("rewcatj_rew_id", rew_id);
			values.put("rewcatj_rewcat_id", ids[0]);
			values.put("rewcatj_rewsubcat_id", ids[1]);
			_db.insert("rewards_categories_join", null, values);
		}
		
	}
	
	private void updatePrices(String rew_id, String rew_price_ids[]){

		// Old prices are dropped first so a price removed from the JSON does not linger.
		_db.execSQL("DELETE FROM rewards_prices WHERE rewprice_rew_id = ?", new Object[]{rew_id});
		
		// minPoint starts at Integer.MAX_VALUE so the first price always wins; with no prices the
		// row keeps that value and minMoney stays 0.
		int minPoint = Integer.MAX_VALUE;
		int minMoney = 0;
		
		for(int cycle=0;cycle<rew_price_ids.length;cycle++){
			// An empty list splits into one empty entry, which adds no price.
			if(rew_price_ids[cycle].equals("")) continue;
			ContentValues values = new ContentValues();
			Log.i("riga premio",""+rew_price_ids[cycle]);
			String[] ids = rew_price_ids[cycle].split("-");
			values.put("rewprice_rew_id", rew_id);
			values.put("rewprice_id", ids[0]);
			values.put("rewprice_points", ids[1]);
			values.put("rewprice_money", ids[2]);
			
			_db.insert("rewards_prices", null, values);

			// Only a strictly lower point price replaces the minimum, so on ties the first entry's
			// money stays: '1-500-5;2-300-9;3-300-2' gives 300 points and 9 money.
			if (minPoint > new Integer(ids[1]))
			{
				minPoint  = new Integer(ids[1]);
				minMoney = new Integer(ids[2]);
			}
		}
		
		// Both values are stored as text; readers cast rew_points_min back to integer to sort and
		// compare.
		_db.execSQL("UPDATE "+getTableName()+" SET "+ "rew_points_min"+" = ? WHERE _id = ?", new Object[]{String.valueOf(minPoint), rew_id});
		_db.execSQL("UPDATE "+getTableName()+" SET "+ "rew_money_min"+" = ? WHERE _id = ?", new Object[]{String.valueOf(minMoney), rew_id});
	}
	
	public void updateCategoriesByJSON(JsonNode objs) throws Exception{
		Iterator<JsonNode> nodes = objs.getElements();
		SQLiteDatabase db = getWritableDatabase();
		JsonNode obj;

		while(nodes.hasNext()){
			obj = nodes.next();
			String _id = obj.get("rewcat_id").asText();
			String rewcat_desc = obj.get("rewcat_desc").asText();
			String rewcat_parent = obj.get("rewcat_parent").asText();
			try {
				ContentValues values = new ContentValues();

				values.put("rewcat_id", _id);
				values.put("rewcat_desc", rewcat_desc);
				values.put("rewcat_parent", rewcat_parent);

				// replace overwrites any row with the same rewcat_id primary key, so repeated
				// syncs update categories instead of duplicating them.
				db.replace("rewards_categories", null, values);
			} catch (Exception e) {
				Log.i("ERROR INTERCEPTED", "updateCategoriesByJSON");
				e.printStackTrace();
				db.close();
				throw e;
			}	
		}
	}
	
	// gestione
	@Override
	public Cursor getAll(){
		return _get("");
		
	}
	
	public Cursor getReward(String _id){
		return _get("_id = "+DatabaseUtils.sqlEscapeString(String.valueOf(_id)));
	}
	
	public synchronized Cursor _get(String _idWhereCondition) {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();	
		// Inner joins drop rewards with no price or no category link. Grouping by _id folds the
		// rows from several prices or categories into one row per reward, and the result is sorted
		// numerically by the cached minimum points.
		qb.setTables(getTableName()+" JOIN rewards_prices ON (_id=rewprice_rew_id)"+
				" JOIN rewards_categories_join ON (_id=rewcatj_rew_id)"+
				" JOIN rewards_categories as cat ON (cat.rewcat_id=rewcatj_rewcat_id)"+
				" JOIN rewards_categories as subcat ON (subcat.rewcat_id=rewcatj_rewsubcat_id)  ");
		String whereConditions = buildWhereFromConstraints();
		return qb.query(
				db, 
				new String[]{"_id", 
						"rew_title", 
						"rew_pub_code", 
						"rew_desc",
						"rew_web_details",
						"rew_img_url",
						"rew_img_file",
						"rew_terms",
						REWARDS_MIN_MONEY_COLUMN_NAME,
						REWARDS_MIN_POINT_COLUMN_NAME,
						"rew_redeem_desc",
						"rew_priority",
						getExpDateFieldName()}, 
						join(new String[]{whereConditions, _idWhereCondition}, " AND "), 
						null, 
						"_id", 
						null, 
						"cast(rew_points_min as integer)");
	}
	
	public Cursor getAllCategories(){
		// Passing null skips the category test, so each category of an unexpired reward is listed
		// once by description.
		return _getCat(null, new String[]{"cat.rewcat_id as _id","cat.rewcat_desc"}, "cat.rewcat_desc");	
	}
	
	private synchronized Cursor _getCat(String category, String columns[], String groupby){
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();	
		qb.setTables("rewards_categories as cat " +
				"JOIN rewards_categories_join " +
					"ON (cat.rewcat_id=rewcatj_rewcat_id) " +
				"JOIN rewards_categories as subcat " +
					"ON (subcat.rewcat_id=rewcatj_rewsubcat_id) " +
				"JOIN rewards " +
					"ON (rewcatj_rew_id = _id) ");
	
		return qb.query(
				db, 
				 columns, 
				category==null?" "+getExpDateFieldName()+" >=DATETIME('now') ":"cat.rewcat_desc = "+DatabaseUtils.sqlEscapeString(category)+" "+" AND "+" "+getExpDateFieldName()+" >= DATETIME('now')  ", 
				null, 
				groupby,
				null,
				null);
	}
	
	public Cursor getAllSubcategories(String category){
		return _getCat(category, new String[]{"subcat.rewcat_id as _id","subcat.rewcat_desc"}, "subcat.rewcat_desc");
	}
	
	public int getCountRedimibili() {
	    SQLiteDatabase db = this.getReadableDatabase();
	    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();	
		qb.setTables(getTableName());
		Cursor c = qb.query(
				db, 
				new String[]{"count(_id) as numero_redimibili"}, 
				"cast(rew_points_min as integer) <= "+NectarApplication.getPoints(), 
				null, 
				null, 
				null, 
				null);
		// The helper's database is shared with the cursors this handler returned: the close below
		// only releases this reference.
		db.acquireReference();
		c.moveToPosition(0);
		int number = c.getInt(c.getColumnIndex("numero_redimibili"));
		c.close();
		db.close();

	    return number;
	}
	
	public Cursor getAllPointsMoney(String _id){
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();	
		qb.setTables(getTableName()+" JOIN rewards_prices "+
										"ON (_id=rewprice_rew_id)");
		
		return qb.query(
				db, 
				new String[]{"rewprice_points", "rewprice_money"}, 
				"_id = ?", 
				new String[]{String.valueOf(_id)}, 
				null,
				null,
				null);
	}
	
	// gestione dei filtri
	@Override
	public void resetWhere(){
		constraints = new String[]{
				"",  // 0 = REWARDS_FILTER_RICHIEDIBILI
				"",  // 1 = REWARDS_FILTER_CATEGORIA
				"",  // 2 = REWARDS_FILTER_SOTTOCATEGORIA
				"" // 3 = REWARDS_FILTER_PUNTI
		};
	}
	@Override
	public void setFilter(int id, String...constrs){
		// A missing points value counts as 0; a non-numeric one makes the Integer constructor
		// throw.
		String points = NectarApplication.getPoints();
		if (points == null)
			points = "0";
		
		int userPoints = new Integer(points);
		Log.i("setFilter", "id: "+id);
		switch(id){
		case REWARDS_FILTER_VICINI:
			// The nearby filter widens the limit by the stored rewardsPoints preference: 300 user
			// points plus a stored 200 allows prices up to 500.
			SharedPreferences preference = context.getSharedPreferences("NectarPrefs", Context.MODE_PRIVATE);
			userPoints += new Integer(preference.getString("rewardsPoints", NectarApplication.PREF_DEFAULT_POINTS));
			// This case and REWARDS_FILTER_RICHIEDIBILI share slot 0, so setting one replaces the
			// other. The test is on each price row, not on the cached minimum.
			constraints[0] = "cast(rewprice_points as integer) <= "+userPoints;
			break;
		case REWARDS_FILTER_RICHIEDIBILI:
			constraints[0] = "cast(rewprice_points as integer) <= "+userPoints;
			break;
		case REWARDS_FILTER_CATEGORIA:
			// An empty argument clears the category filter; choosing a category always clears the
			// subcategory slot too.
			if (constrs[0].equals(""))
				constraints[1] = "";
			else
				constraints[1] = "cat.rewcat_id = "+DatabaseUtils.sqlEscapeString(constrs[0]);
			constraints[2] = "";
			break;
		case REWARDS_FILTER_SOTTOCATEGORIA:
			// Subcategories match by description, while categories match by id.
			if (constrs[0].equals(""))
				constraints[2] = "";
			else
				constraints[2] = "subcat.rewcat_desc = "+DatabaseUtils.sqlEscapeString(constrs[0]);
			break;
		case REWARDS_FILTER_PUNTI:
			// An empty lower bound clears the whole range; otherwise constrs needs a second entry.
			// ('100', '500') joins both bounds with AND, while ('100', '') keeps only the lower
			// one.
			if (constrs[0].equals(""))
				constraints[3] = "";
			else{
				String cond1 = "", cond2 = "";
				if (!constrs[0].equals("")){
					cond1 = "cast(rew_points_min as integer) >= cast("+DatabaseUtils.sqlEscapeString(constrs[0])+" as numeric)";
				}
				if (!constrs[1].equals("")){
					cond2 = "cast(rew_points_min as integer) <= cast("+DatabaseUtils.sqlEscapeString(constrs[1])+" as numeric)";
				}
				constraints[3] = cond1 + (constrs[0].equals("") || constrs[1].equals("")?"":" AND ") + cond2;
			}
				
			break;
		
		}
		
	}
	
}
