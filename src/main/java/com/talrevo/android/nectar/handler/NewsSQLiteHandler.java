/*
 * Keeps news items in a table that gains a read flag after the base columns. Slot zero of the
 * constraints holds one of two filters: unread items, or items published within the last week.
 * setLetto marks one item read by its _id.
 */
package com.talrevo.android.nectar.handler;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talrevo.android.nectar.utility.NectarApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NewsSQLiteHandler extends BaseFilteredSQLiteHandler {

	private static final String NEWS_LETTI_COLUMN = "letti";
	
	public NewsSQLiteHandler(Context context) {
		super(context, "news", false);
	}

	
	
	@Override
	protected String getTableName() {
		return "test";
	}

	@Override
	protected String getJSONPrimaryKeyName() {
		return "news_id";
	}

	@Override
	protected String[] getFieldNames() {
		return new String[] {  "news_id", "news_title", "news_description", "news_img_url", "news_img_file" };
	}

	@Override
	protected String getDeleteFieldName() {
		return "news_delete";
	}

	@Override
	public String getPubDateFieldName() {
		return "news_pub_date";
	}

	@Override
	protected String getExpDateFieldName() {
		return "news_exp_date";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
		/* news tiene come mastro delle notizie lette
		 * cioe' aperte (nel senso: hanno provocato transizione)
		 */

		db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN " + NEWS_LETTI_COLUMN + " BOOLEAN DEFAULT 0");;
	}

	@Override
	public void resetWhere() {
		// Allocates the single slot before any filter is set; while the slot is empty, join adds
		// nothing to the where clause.
		this.constraints = new String[] { "" };
	}

	@Override
	public void setFilter(int id, String[] constrs) {
		// Any id other than 1 or 2 leaves the current filter in place.
		switch(id) {
		case 1:
			this.constraints[0] = NEWS_LETTI_COLUMN + " = 0";
			break;
		case 2:
			Calendar c = Calendar.getInstance();
			// Going back one week moves the date back seven days, e.g. from the 15th to the 8th.
			c.add(Calendar.WEEK_OF_MONTH, -1);
			// news_pub_date is in the service's date format; the comparison is by text.
			SimpleDateFormat df = new SimpleDateFormat(NectarApplication.INPUT_DATE_FORMAT);
			this.constraints[0] = " news_pub_date > \'" + df.format(c.getTime()) + "\'";
			break;
		}
	}

	public void setLetto(String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE " + getTableName() + " SET " + NEWS_LETTI_COLUMN + " = 1 WHERE _id = ?", new Object[]{id});
		db.close();
	}
}
