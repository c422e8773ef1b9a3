/*
 * Keeps one local SQLite table in step with JSON rows from the service, with subclasses naming the
 * table, the JSON fields, the primary key, the delete flag and the date fields. initDB copies a
 * bundled database from assets when the file is absent or its stored version differs from
 * DATABASE_VERSION, and onCreate builds the table from the field names plus a nuovo flag and,
 * optionally, a preferito flag. updateByJSON walks a JSON array and deletes, updates or inserts
 * each row through the shared _db handle. When it is run with a transaction, the caller must
 * finish it with closeAll. Readers use getAll, whose where clause comes from the constraints array
 * that the filter setters fill in slot zero.
 */
package com.talrevo.android.nectar.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.talrevo.android.nectar.LoginActivity;
import com.talrevo.android.nectar.utility.NectarApplication;

import java.io.File;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public abstract class BaseSQLiteHandler extends SQLiteOpenHelper {

	protected static final String NUOVI_COLUMN_NAME = "nuovo";
	protected final static String PREFERITO_COLUMN_NAME = "preferito";
	
	/**
	 * Version written into the database file; initDB compares it with the file on disk to decide
	 * whether to replace that file from assets.
	 */
	private static final int DATABASE_VERSION = 6;
	protected String mDBName;

	protected boolean withPreferiti;
	/**
	 * Write handle shared by updateByJSON, updateRowByJSON and deleteRowByJSON during one sync; it
	 * is null outside a sync and is closed either by updateByJSON or by closeAll.
	 */
	protected SQLiteDatabase _db;
	/**
	 * Filter pieces that getAll joins with AND; empty entries are skipped, null means no filter,
	 * and the preferito and nuovi setters need it already allocated.
	 */
	protected String[] constraints = null;
	/**
	 * When true, inserts also write the card number column, taking its value from LoginActivity.
	 */
	public boolean segmentation;

	public void initDB() {

		String dbPath = "/data/data/com.talrevo.android.nectar/databases/" + mDBName;

		SharedPreferences preference;
		SharedPreferences.Editor editor;

		Log.i("DB", "initDB for " + dbPath);

		File dbFile = new File(dbPath);
		int nowVersion = DATABASE_VERSION;

		// A failure to open the existing file is only logged and leaves nowVersion at
		// DATABASE_VERSION, so such a file is kept.
		try {
			if(dbFile.exists() == true) {
				SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
				nowVersion = db.getVersion();
				if(db.isOpen() == true) { db.close(); }
			} else
				Log.i("test -", "Non esiste il DB '" + mDBName );

		} catch (Exception e) {
			Log.i("test - Eccezione", "Messaggio: "+e.getMessage());
		}

		if(dbFile.exists() == false || nowVersion != DATABASE_VERSION) { 
			// Opening through the helper creates the file and its directory if absent; the asset
			// copy then overwrites it and the saved timestamp preference is cleared.
			SQLiteDatabase db = this.getReadableDatabase();
			db.close();
			Log.i("test - ", "Creo da asset il db " + mDBName);
			copyPristineDB(dbPath);
			preference = this.context.getSharedPreferences("NectarPrefs", Context.MODE_PRIVATE);
			editor = preference.edit();
			editor.remove("timestamp");
			editor.commit();
		}

		Log.i("test - ", "InitDB TERMINATO");
	}

	/**
	 * Copy failures are printed and swallowed, so initDB carries on.
	 */
	private void copyPristineDB(String dbPath) {
		try {
			NectarApplication.copyDBFromAssets(context, mDBName, dbPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getPreferitoFieldName() {
		return PREFERITO_COLUMN_NAME;
	}

	/**
	 * Joins only the non-empty values, so unused slots add no stray delimiters; e.g. {"a", "",
	 * "b"} with " AND " gives "a AND b".
	 */
	protected String join(String[] values, String delimiter) {
		String r = "";

		int count = values.length;
		String[] realValue = new String[count];
		int index = 0;
		for(int cycle = 0; cycle < count; cycle++) 
			if(values[cycle].equals("") == false) 
				realValue[index++] = values[cycle];
		count = index;

		for(int cycle = 0; cycle < count; cycle++) {
			r += realValue[cycle];
			if(cycle != count - 1) r += delimiter;
		}

		return r;
	}

	protected abstract String getJSONPrimaryKeyName();
	protected abstract String getTableName();
	protected abstract String[] getFieldNames();
	protected abstract String getDeleteFieldName();
	public abstract String getPubDateFieldName();
	protected abstract String getExpDateFieldName();
	protected Context context;

	/**
	 * Keeps the getCompleteFieldNames order with the JSON key renamed to _id, so column i holds
	 * JSON field i; e.g. cont_id becomes _id.
	 */
	protected String[] getTranslatedFieldNames() {
		String[] fieldNames = getCompleteFieldNames();
		int count = fieldNames.length;
		String[] translatedFieldName = new String[count];
		for(int cycle = 0; cycle < count; cycle++) 
			translatedFieldName[cycle] = (fieldNames[cycle].equals(getJSONPrimaryKeyName())) ? "_id" : fieldNames[cycle];
		return translatedFieldName;
	}

	BaseSQLiteHandler(Context context, String dbName, boolean needPreferiti) {
		super(context, dbName, null, DATABASE_VERSION);
		this.context = context;
		this.withPreferiti = needPreferiti;
		mDBName = dbName;
		segmentation = false;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		/*
		 * i nomi dei campi sono quelli del JSON,
		 * la chiave primaria del JSON diventa "_id"
		 */
		String[] fieldNames = getTranslatedFieldNames();
		int count = fieldNames.length;
		int count_temp;
		
		// One slot per JSON field, one for nuovo, one more for preferito and one more for the
		// offerte card number column.
		if(withPreferiti) 
			count_temp = count + 2;
		else 
			count_temp = count + 1;
		
		if(getTableName().equals("offerte")) {
			count_temp++;
		}
		
		String[] newArray = new String[count_temp];
		
		/* imposto i nomi di tutti i campi recuperati dal JSON
		 * e imposto la chiave primaria
		 */
		for(int cycle = 0; cycle < count; cycle++) 
			newArray[cycle] = fieldNames[cycle] + ((fieldNames[cycle].equals("_id")) ? " PRIMARY KEY ": " TEXT");

		/* aggiungo il campo nuovo, per fare un flag relativo
		 * alla novità dell'elemento nella tabella
		 */
		newArray[count] = NUOVI_COLUMN_NAME + " BOOLEAN DEFAULT 1";

		/*
		 * se questa tabella ha "preferiti"
		 * defaultizzo a "false" il campo preferiti
		 */
		if(withPreferiti) newArray[count + 1] = getPreferitoFieldName() + " BOOLEAN DEFAULT 0";
		
		/*
		 * se la tabella e' quella degli offers,
		 * aggiunge off_card_number == il numero di tessera segmentata
		 */
		if(getTableName().equals("offerte")) {
			newArray[count + 2] = "off_card_number TEXT DEFAULT 0";
		}
		
		// E.g. contents yields "( _id PRIMARY KEY , cont_title TEXT, cont_desc TEXT, cont_type
		// TEXT, nuovo BOOLEAN DEFAULT 1);".
		String create_fields = "( " + join(newArray, ", ") + ");";
		Log.i("CREA TABELA DB", ""+getTableName());
		String TABLE_CREATE_STMT = "CREATE TABLE " + getTableName() + create_fields;

		db.execSQL(TABLE_CREATE_STMT);
		Log.i("CREA TABELA DB", getTableName() + "|" + create_fields);

	}

	/**
	 * Only logs; no table is altered here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("onUpgrade", "upgrade from " + oldVersion + " to " + newVersion);
	}

	/**
	 * Appends the expiry field and then the publication field to the subclass fields; e.g. news
	 * gives its five fields plus news_exp_date and news_pub_date, seven in all.
	 */
	private String[] getCompleteFieldNames() {
		String[] fieldNames = getFieldNames();
		int count = fieldNames.length;
		String expFieldName = getExpDateFieldName(); 
		String pubFieldName = getPubDateFieldName();
		String[] translatedFieldName = new String[count + (expFieldName != null ? 1 : 0) + (pubFieldName != null ? 1 : 0) ];
		for(int cycle = 0; cycle < count; cycle++) 
			translatedFieldName[cycle] = fieldNames[cycle];
		if(expFieldName != null) translatedFieldName[count] = expFieldName;
		if(pubFieldName != null) translatedFieldName[count + 1] = pubFieldName;
		return translatedFieldName;
	}

	/**
	 * Returns values quoted by sqlEscapeString, in getCompleteFieldNames order, ready to paste
	 * into SQL. A missing field makes Jackson's get return null, asText fails, and the row is
	 * rejected with an exception naming that field.
	 */
	protected String[] getQuotedStringValuesFromJSON(JsonNode obj) throws Exception {
		String[] fieldNames = getCompleteFieldNames();
		int count = fieldNames.length;
		String[] values = new String[count];
		for(int cycle = 0; cycle < count; cycle++) {
			try {
				values[cycle] = DatabaseUtils.sqlEscapeString(obj.get(fieldNames[cycle]).asText());
			}
			catch(Exception e) {
				e.printStackTrace();
				throw new Exception(String.format("Errore parsando campo '%s'", fieldNames[cycle]));
			}
		}
		return values;
	}

	/**
	 * Rows inserted later start with nuovo = 1 from the column default, while updates leave the
	 * flag untouched.
	 */
	public void resetNuovi() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE " + getTableName() + " SET " + "nuovo" + " = 0");
		db.close();
	}	

	/**
	 * The parser must sit just inside a JSON array, and each nextToken reaches the next row
	 * object, which is read as a tree. With a transaction, _db stays open until closeAll; without
	 * one, _db is closed here even when a row throws.
	 */
	public void updateByJSON(JsonParser jParserRows, boolean withTransaction) throws Exception {
		Log.i("TEST", "padre");
		_db = this.getWritableDatabase();

		if(withTransaction) _db.beginTransaction();
		try {
			while(jParserRows.nextToken() != JsonToken.END_ARRAY) {
				JsonNode node = jParserRows.readValueAsTree();
				updateRowByJSON(node);
			}
		} finally {
			if(withTransaction == false) {
				_db.close();
				_db = null;
			}
		}
	}

	/**
	 * Works only during updateByJSON, because it uses the shared _db.
	 */
	protected void deleteRowByJSON(JsonNode obj) {
		String _id = obj.get(getJSONPrimaryKeyName()).asText();
		Log.i("SQLite DELETE ROW", "_id: " + _id);
		_db.execSQL("DELETE FROM " + getTableName() + " WHERE _id = " + DatabaseUtils.sqlEscapeString(_id));
	}

	protected void updateRowByJSON(JsonNode obj) throws Exception {
		// Names and values line up index by index, since both come from getCompleteFieldNames.
		String[] fieldNames = getTranslatedFieldNames();
		// Values are read before the delete check, so even a row marked for deletion must carry
		// every field.
		String[] fieldValues = getQuotedStringValuesFromJSON(obj);

		String _id = obj.get(getJSONPrimaryKeyName()).asText();

		// A row is deleted only when its delete field is present and its text is "1".
		if(obj.has(getDeleteFieldName()) && obj.get(getDeleteFieldName()).asText().equals("1")) {
			deleteRowByJSON(obj);
		} else {
			/* INSERT OR UPDATE */
			String whereStatement = " WHERE _id = " + DatabaseUtils.sqlEscapeString(_id);
			// Checking for the row first lets an update keep nuovo and preferito, which a REPLACE
			// would reset to their column defaults.
			Cursor c = _db.rawQuery("SELECT _id FROM " + getTableName() + whereStatement, null);
			int n = c.getCount();
			c.close();

			if(n > 0) {
				/* e' una update, faccio gli statement */
				String[] setPieces = new String[fieldNames.length];
				for(int idx = 0; idx < fieldNames.length; idx++) {
					setPieces[idx] = fieldNames[idx] + " = " + fieldValues[idx];
				}

				_db.execSQL("UPDATE " + getTableName() + " SET " + join(setPieces, ", ") + whereStatement);
				return;
			} else {
				/* e' una insert, preparo gli insiemi dei campi e dei valori */
				String FIELDS, VALUES;

				// With segmentation on, the card number column and its value are placed first in
				// the insert lists.
				if(this.segmentation) {
					FIELDS = " ( " + OfferteSQLiteHandler.getCardNumberFieldName() + "," + join(fieldNames, ", ") + ")";
					VALUES = " ( " + LoginActivity.getCardNumber() + "," + join(fieldValues, ", ") + " )";
				} else {
					FIELDS = " ( " + join(fieldNames, ", ") + ")";
					VALUES = " ( " + join(fieldValues, ", ") + " )";
				}
				_db.execSQL("REPLACE INTO " + getTableName() + " " + FIELDS + " VALUES " + VALUES + ";");
			}
		}
	}

	/**
	 * Deletes rows whose expiry text compares below today's date in the input format. For offerte,
	 * the offers_stores links of each expired offer id are deleted first.
	 */
	public void removeExpired() {
		Log.i("tab" , ""+getTableName());
		SQLiteDatabase db = this.getWritableDatabase();

		if(getTableName().equalsIgnoreCase("offerte")) {
			Cursor c = db.rawQuery("SELECT off_title, _id FROM " + getTableName() + " WHERE " + getExpDateFieldName() +  " < '" + NectarApplication.formatDateForInput(null) + "'", null);
			c.getCount();

			int idIndex = c.getColumnIndex("_id");
			int titleIndex = c.getColumnIndex("off_title");

			while (c.moveToNext()) {
				String id = c.getString(idIndex);
				String name = c.getString(titleIndex);
				Log.i("tab id", id + " | " + name);
				db.execSQL("DELETE FROM offers_stores WHERE offsto_off_id = ?", new Object[]{id});
			}

			c.close();
		}
		db.execSQL("DELETE FROM " + getTableName() + " WHERE " + getExpDateFieldName() +  " < '" + NectarApplication.formatDateForInput(null) + "'");
		db.close();
	}
	/**
	 * Ends the transaction opened by updateByJSON: it commits only when isSuccessful, otherwise
	 * rolls back, then closes the handle; it does nothing when no sync handle is open.
	 */
	public void closeAll(boolean isSuccessful) {
		if(_db != null) {
			if(isSuccessful) _db.setTransactionSuccessful();
			_db.endTransaction();
			_db.close();
			_db = null;
		}
	}

	/**
	 * Attaches the named database file under an alias equal to its name; a failure is only printed
	 * and db is returned as it was.
	 */
	protected SQLiteDatabase attachDB(SQLiteDatabase db, String dbName) {
		try {
			db.execSQL("attach database ? as ?", new String[]{context.getDatabasePath(dbName).getPath(),dbName});
		} catch(Exception e) {
			e.printStackTrace();
		}
		return db;
	}

	/**
	 * Runs a distinct query over every translated column; an empty constraint string returns all
	 * rows, and the database stays open for the cursor.
	 */
	public synchronized Cursor getAll() {
		SQLiteDatabase db = this.getReadableDatabase();
		return db.query(true, getTableName(), this.getTranslatedFieldNames(), buildWhereFromConstraints(), null, null, null, null, null);
	}

	protected String buildWhereFromConstraints() {
		return constraints == null ? "" : join(constraints, " AND ");
	}

	/**
	 * Overwrites slot zero, replacing whatever filter was there before.
	 */
	public void setPreferitoWhere() {
		constraints[0] = getTableName() + "." + getPreferitoFieldName() + " = '1'";
	}

	public void setNuoviWhere() {
		constraints[0] = getTableName() + "." + NUOVI_COLUMN_NAME + " = '1'";
	}

	public void setPreferito(String id, boolean isPreferito) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Stores 1 or 0 in the preferito column, so the table must have been created with
		// preferiti.
		String STATEMENT = "UPDATE " + getTableName() + " SET " + getPreferitoFieldName() + "=" + (isPreferito ? "1" : "0") + " WHERE _id = ?;";
		db.execSQL(STATEMENT, new Object[]{id});
		db.close();
	}

	public int getCountNuovi() {
		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(getTableName());

		// Counts rows with nuovo = 1; for offerte, only those that also match
		// OfferteSQLiteHandler.whereCardNumber are counted.
		Cursor c = builder.query(db, new String[]{"count(" + NUOVI_COLUMN_NAME + ") as numero_nuovi"}, (NUOVI_COLUMN_NAME + " = 1") + (getTableName().equalsIgnoreCase("offerte") ? " AND (" + OfferteSQLiteHandler.whereCardNumber() + ")" : ""), null, null, null, null);

		db.acquireReference();
		c.moveToFirst();
		int number = c.getInt(c.getColumnIndex("numero_nuovi"));

		c.close();
		db.close();

		return number;
	}
}
