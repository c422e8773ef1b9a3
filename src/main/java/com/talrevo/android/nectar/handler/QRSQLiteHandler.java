/*
 * Keeps scanned QR code URLs in the qrcode table, which has no publish, expiry or delete fields;
 * rows are added and removed by URL.
 */
package com.talrevo.android.nectar.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class QRSQLiteHandler extends BaseSQLiteHandler {
		
	public QRSQLiteHandler(Context context) {
		super(context,"qrcode",false);
	}
		
	@Override
	protected String getTableName() { return "qrcode"; }
	
	@Override
	protected String[] getFieldNames() {				
		return new String[] {			
			"qr_id",
			"url"					
		};
	}
	
	@Override
	protected String getExpDateFieldName() { return null; }

	@Override
	public String getPubDateFieldName() { return null; }

	@Override 
	public String getJSONPrimaryKeyName() { return "qr_id"; }

	@Override
	public String getDeleteFieldName() { return null; }
	 
	/**
	 * Each call opens and closes the writable database itself.
	 */
	public void savePreferito(String url) {
		SQLiteDatabase db=this.getWritableDatabase(); 
		ContentValues values = new ContentValues();
		values.put("url", url);
		db.insert(getTableName(), null, values);
		db.close();
	}
	
	public void removeQrCode(String url) {
		SQLiteDatabase db=this.getWritableDatabase(); 		
		// Removes every row holding this URL, not just one.
		db.delete(getTableName(), "url = ?", new String[] { url });
		db.close();
	}
	
}
