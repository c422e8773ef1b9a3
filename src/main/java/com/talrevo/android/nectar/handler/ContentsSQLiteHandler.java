/*
 * Serves the contents table of id, title, description and type, with no preferiti or date fields;
 * the section given at construction picks which cont_type getContents returns.
 */
package com.talrevo.android.nectar.handler;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class ContentsSQLiteHandler extends BaseSQLiteHandler {

	private String mSection;
	
	@Override
	protected String getJSONPrimaryKeyName() {
		return "cont_id";
	}

	@Override
	protected String getTableName() {
		return "contents";
	}

	@Override
	protected String[] getFieldNames() {
		return new String[] { "cont_id", "cont_title", "cont_desc", "cont_type" };
	}

	@Override
	protected String getDeleteFieldName() {
		return "delete";
	}

	@Override
	public String getPubDateFieldName() {
		return null;
	}

	@Override
	public String getExpDateFieldName() {
		return null;
	}

	public ContentsSQLiteHandler(Context context) {
		this(context, "");
	}
	
	public ContentsSQLiteHandler(Context context, String section) {
		super(context, "contents", false);
		mSection = section;
	}
	
	public Cursor getContents() {
		SQLiteDatabase db = this.getReadableDatabase();
		// The section is quoted by sqlEscapeString and matched exactly against cont_type, and the
		// cursor's columns are _id, cont_title, cont_desc and cont_type.
		return db.query(true, getTableName(), this.getTranslatedFieldNames(), "cont_type = " + DatabaseUtils.sqlEscapeString(String.valueOf(mSection)), null, null, null, null, null);
	}

}
