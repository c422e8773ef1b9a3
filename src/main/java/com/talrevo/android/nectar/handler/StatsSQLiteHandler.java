/*
 * Records user activity in a local SQLite table named stats and turns it into JSON for upload.
 * Each page or click event goes through save, which stamps it with the device id and the current
 * time in seconds and inserts one row. The saveClick helpers fill in the event type and leave
 * optional fields blank. buildJSON reads every row back and emits a JSON array of objects keyed by
 * column name, and resetAll deletes every row. Each of these methods opens its own database handle
 * and closes it before returning.
 */
package com.talrevo.android.nectar.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talrevo.android.nectar.utility.NectarApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsSQLiteHandler extends BaseSQLiteHandler {

	/*
		SQLITE STATS IDS
	 */
	public static final String PAGE_ID_START_PAGE =                 "A0";
	/**
	 * Page ids are short codes stored verbatim in the pageId column. saveClickOnHome and
	 * saveClickOnSponsor pass the literals M0 and O1, which equal PAGE_ID_MAIN_PAGE and
	 * PAGE_ID_OFFERTE_SELEZIONE_SPONSOR. Changing either constant therefore does not change what
	 * those helpers write.
	 */
	public static final String PAGE_ID_MAIN_PAGE =                  "M0";
	public static final String PAGE_ID_OFFERTE_SELEZIONE_SPONSOR =  "O1";
	public static final String PAGE_ID_OFFERTE_ELENCO = 			"O2";
	public static final String PAGE_ID_SCHEDA_OFFERTA = 			"O3";
	public static final String PAGE_ID_SCHEDA_OFFERTA_PRE =			"O4";
	public static final String PAGE_ID_SCHEDA_OFFERTA_PUNTI = 		"O1";
	public static final String PAGE_ID_SCHEDA_OFFERTA_SPONSOR =     "O5";
	public static final String PAGE_ID_NOTE_LEGALI =                "E3";
	public static final String PAGE_ID_NEWS_ELENCO =                "N1";
	public static final String PAGE_ID_NEWS_SCHEDA =                "N2";
	public static final String PAGE_ID_PREMI =                      "R";
	public static final String PAGE_ID_PREMI_SELEZIONE =            "R1";
	public static final String PAGE_ID_PREMI_SCHEDA =               "R2";
	public static final String PAGE_ID_PREMI_RICHIEDI =             "R3";
	public static final String PAGE_ID_QRCODE_SCATTA =              "Q1";
	public static final String PAGE_ID_QRCODE_WEBVIEW =             "Q2";
	public static final String PAGE_ID_STORE_ELENCO =               "S1";
	public static final String PAGE_ID_STORE_DETTAGLIO =            "S2";
	public static final String PAGE_ID_CHI_SIAMO =                  "E1";
	public static final String PAGE_ID_PRIVACY =					"E2";
	public static final String PAGE_ID_PREFERITI =                  "P1";
	public static final String PAGE_ID_CONTATTI =                   "C1";
	public static final String PAGE_ID_LOGIN =                      "L1";
	public static final String PAGE_ID_UTENTE =                     "U1";

	/**
	 * Event ids go into the eventId column, but buildJSON reads them back with getString, so an id
	 * of 14 is uploaded as the string "14", not as a number.
	 */
	public static final int EVENT_ID_ICONA_OFFERTE =			1;
	public static final int EVENT_ID_ICONA_PREMI =				2;
	public static final int EVENT_ID_ICONA_NEWS =				3;
	public static final int EVENT_ID_ICONA_STORES =				4;
	public static final int EVENT_ID_ICONA_CARTA =				5;
	public static final int EVENT_ID_ICONA_CONTATTI =			6;
	public static final int EVENT_ID_ICONA_QRCODE =				7;
	public static final int EVENT_ID_ICONA_PREFERITI =			8;
	public static final int EVENT_ID_ICONA_UTENTE =				9;
	public static final int EVENT_ID_LINK_LOGIN =				10;
	public static final int EVENT_ID_LINK_CHI_SIAMO =			11;
	public static final int EVENT_ID_LINK_PRIVACY =				12;
	public static final int EVENT_ID_LINK_NOTE_LEGALI =			13;
	public static final int EVENT_ID_BOTTONE_LOGIN =			14;
	public static final int EVENT_ID_ITEM_SPONSOR_PER_FILTRO_OFFERTE =	15;
	public static final int EVENT_ID_FILTRO_TUTTE =				16;
	public static final int EVENT_ID_FILTRO_PREFERITIE =		17;
	public static final int EVENT_ID_FILTRO_VICINIE =			18;
	public static final int EVENT_ID_FILTRO_NUOVE =				19;
	public static final int EVENT_ID_FILTRO_CATEGORIE =			20;
	public static final int EVENT_ID_FILTRO_SOTTOCATEGORIE =	21;
	public static final int EVENT_ID_FILTRO_PUNTI =				22;
	public static final int EVENT_ID_FILTRO_PREZZO =			23;
	public static final int EVENT_ID_ITEM_DI_LISTA_OFFERTE =	24;
	public static final int EVENT_ID_IMMAGINE_PER_ZOOM =		25;
	public static final int EVENT_ID_BOTTONE_PRECEDENTE =		26;
	public static final int EVENT_ID_BOTTONE_SUCCESSIVOA =		27;
	public static final int EVENT_ID_BOTTONE_CONDIVIDI_SU_FACEBOOK =	28;
	public static final int EVENT_ID_BOTTONE_CONDIVIDI_VIA_MAIL =		30;
	public static final int EVENT_ID_BOTTONE_AGGIUNGI_A_PREFERITIE =	31;
	public static final int EVENT_ID_BOTTONE_TROVA_STORES_CON_PROMOZIONE =	32;
	public static final int EVENT_ID_FILTRO_RICHIEDIBILE = 33;
	public static final int EVENT_ID_ITEM_DI_LISTA_PREMI = 34;
	public static final int EVENT_ID_BOTTONE_MOSTRA_INFO = 35;
	public static final int EVENT_ID_BOTTONE_RICHIESTA_PREMIO = 36;
	public static final int EVENT_ID_BOTTONE_VEDI_OFFERTE_CONNESSE = 37;
	public static final int EVENT_ID_FILTRO_RECENTI = 38;
	public static final int EVENT_ID_FILTRO_NON_LETTE= 39;
	public static final int EVENT_ID_ITEM_DI_LISTA_NEWS = 40;
	public static final int EVENT_ID_BOTTONE_CAMBIA_CITTA = 41;
	public static final int EVENT_ID_FILTRO_SPONSOR = 42;
	public static final int EVENT_ID_FILTRO_DISTANZA = 43;
	public static final int EVENT_ID_FILTRO_OFFERTE = 44;
	public static final int EVENT_ID_BOTTONE_VISUALIZZA_LISTAMAPPA = 45;
	public static final int EVENT_ID_BOTTONE_USA_GPS = 46;
	public static final int EVENT_ID_ITEM_DI_LISTA_STORES = 47;
	public static final int EVENT_ID_BOTTONE_LEGGI_QRCODE = 48;
	public static final int EVENT_ID_FILTRO_PREFERITI_PREMI = 49;
	public static final int EVENT_ID_FILTRO_PREFERITI_OFFERTE = 50;
	public static final int EVENT_ID_FILTRO_PREFERITI_STORES = 51;
	public static final int EVENT_ID_FILTRO_PREFERITI_QRCODE = 52;
	public static final int EVENT_ID_ITEM_DI_LISTA_PREFERITI = 53;
	public static final int EVENT_ID_BOTTONE_ELIMINA_PREFERITO = 54;
	public static final int EVENT_ID_FILTRO_CONTATTI_NECTAR = 55;
	public static final int EVENT_ID_FILTRO_CONTATTI_SPONSOR = 56;
	public static final int EVENT_ID_ITEM_SPONSOR_PER_FILTRO_CONTATTI = 57;
	public static final int EVENT_ID_BOTTONE_CHIAMA = 58;
	public static final int EVENT_ID_BOTTONE_SEGUI_SU_FB = 59;
	public static final int EVENT_ID_BOTTONE_SALVA_IN_RUBRICA = 60;
	public static final int EVENT_ID_BOTTONE_SCRIVI = 61;
	public static final int EVENT_ID_BOTTONE_CHAT = 62;
	public static final int EVENT_ID_BOTTONE_RICHIEDI_ORA = 63;
	public static final int EVENT_ID_BOTTONE_LOGOUT = 64;
	public static final int EVENT_ID_BOTTONE_CANCELLA_DATI = 65;
	public static final int EVENT_ID_FILTRO_NEGOZI = 66;
	public static final int EVENT_ID_BOTTONE_OFFERTE_DELLO_STORE = 67;
	public static final int EVENT_ID_ICONA_SHOP_ONLINE = 68;
	public static final int EVENT_ID_ICONA_MY_NECTAR = 69;



	/**
	 * Kept only for the device id lookup in save; the base helper receives the same context in the
	 * constructor.
	 */
	private Context mContext;



    //======================================================================
    // SQLiteOpenHelper
    //======================================================================

    public StatsSQLiteHandler(Context context) {
        // Passes the name stats to the base helper; getTableName returns the same name, and save,
        // buildJSON and resetAll all query through it.
        super(context, "stats", false);
	    mContext = context;
    }

    //======================================================================
    // Pure Virtual
    //======================================================================

    @Override
    protected String getDeleteFieldName()       { return null; }
    /**
     * The stats rows carry no delete, publication, expiry or JSON key field, so these hooks return
     * null.
     */
    @Override
    public String getPubDateFieldName()         { return null; }
    @Override
    public String getExpDateFieldName()         { return null; }
    @Override
    protected String getJSONPrimaryKeyName()    { return null; }
    @Override
    protected String getTableName()             { return "stats"; }
    /**
     * The column names here match the keys that save puts and buildJSON reads; a column added here
     * must also be added in both places, or it is neither written nor uploaded.
     */
    @Override
    protected String[] getFieldNames()			{ return new String[] {"deviceId", "ts", "pageId", "eventType", "eventId", "spo_id", "id_value", "id_field"};}

    //======================================================================
    // Save
    //======================================================================

    public void save(String pageId, String eventType, int eventId, String spo_id, String id_value, String id_field) {
        // Whole seconds: a clock reading of 12,345 ms is stored as 12, and the milliseconds are
        // dropped.
        long ts = System.currentTimeMillis() / 1000;
        String deviceId = NectarApplication.getDeviceID(mContext);
        // A writable handle is opened for each event and closed after the insert, so no
        // transaction spans several events.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("deviceId",          deviceId);
        values.put("ts",          		ts);
        values.put("pageId",		    pageId);
        values.put("eventType",     	eventType);
	    values.put("eventId",     		eventId);
	    values.put("spo_id",     		spo_id);
	    values.put("id_value",     		id_value);
	    values.put("id_field",     		id_field);


        // The row id returned by insert is ignored, so callers cannot tell whether the event was
        // stored.
        db.insert(getTableName(), null, values);
        db.close();
    }

	/**
	 * Behaves like saveClick, except the caller chooses the eventType and the log line uses its
	 * own tag.
	 */
	public void saveApplicationStart(String pageId, String pageEvent, int eventId, String spo_id, String id_value, String id_field) {
		save(pageId, pageEvent, eventId, spo_id, id_value, id_field);
		Log.i("SAVELOG start", "parametri:" + pageId + " | " + pageEvent + " |" + eventId + "|" + spo_id + "|" + id_value + "|" + id_field);
	}

	public void saveClick(String pageId, int eventId, String spo_id, String id_value, String id_field) {
		// Every click row carries eventType C; application-start rows instead carry whatever
		// saveApplicationStart is given.
		String pageEvent = "C";
		save(pageId, pageEvent, eventId, spo_id, id_value, id_field);
		Log.i("SAVELOG", "parametri:" + pageId + " | "+ pageEvent + " |" + eventId + "|" + spo_id + "|" + id_value + "|" + id_field);
	}

	public void saveClickOnHome (int eventId){
		// Optional fields are passed as empty strings, so the exported JSON shows "" for them
		// rather than "null".
		saveClick ("M0", eventId, "", "", "");
	}

	public void saveClickLogin (String pageId){
		// Logs EVENT_ID_BOTTONE_LOGIN against whichever page id the caller passes.
		saveClick (pageId, EVENT_ID_BOTTONE_LOGIN, "", "", "");
	}

	public void saveClickOnSponsor (String spo_id){
		// Only the sponsor id is filled; id_value and id_field stay empty.
		saveClick ("O1", EVENT_ID_ITEM_SPONSOR_PER_FILTRO_OFFERTE, spo_id, "", "");
	}

    //======================================================================
    // Build JSON
    //======================================================================

    private String buildJSON() throws JSONException {

        SQLiteDatabase db = this.getReadableDatabase();
        // Null projection, selection and ordering fetch every column of every row in SQLite's
        // natural order, which is not a guaranteed order.
        Cursor c = db.query(getTableName(), null, null, null, null, null, null);

        // An empty table yields the literal [] without building a JSONArray.
        String jsonResult = "[]";
        if (c.getCount() != 0) {
            // Start before the first row so the loop below reads every row
            c.moveToPosition(-1);

            JSONArray array = new JSONArray();

            // The loop checks isLast before advancing. With 3 rows the cursor moves from -1 to 0,
            // 1 and 2, and stops once it sits on the last row, so each row is read exactly once.
            while (!c.isLast()) {
                c.moveToNext();

                // Each row is assembled as text and then reparsed. With ts 12 and a NULL spo_id,
                // this gives "ts": "12" and "spo_id": "null" among the eight quoted pairs.
                String rowJson = "{" +   buildEntryInJSON(c, "deviceId") + ", " +
		                            buildEntryInJSON(c, "ts") + ", " +
		                            buildEntryInJSON(c, "pageId") + ", " +
		                            buildEntryInJSON(c, "eventType") + ", " +
		                            buildEntryInJSON(c, "eventId") + ", "+
		                            buildEntryInJSON(c, "spo_id") + ", " +
		                            buildEntryInJSON(c, "id_value") + ", " +
		                            buildEntryInJSON(c, "id_field") +
		                            "}";

                // A JSONException raised here propagates out of buildJSON to the caller of
                // getJSONRepresentation.
                JSONObject obj = new JSONObject(rowJson);

                array.put(obj);
            }
            jsonResult = array.toString();
        }
        c.close();
        db.close();

	    // Logs the whole upload payload, device ids included, at info level.
	    Log.i("SAVE LOG JSON", "" + jsonResult);

        return jsonResult;
    }

    private String buildEntryInJSON(Cursor c, String columnName) {
        // getString returns null for a SQL NULL, and String.valueOf turns that into the text null.
        // JSONObject.quote escapes quotes and backslashes, so every value, numeric columns
        // included, becomes a JSON string. A column name absent from the cursor makes
        // getColumnIndex return -1, and getString then fails.
        return String.format("\"%s\": %s", columnName, JSONObject.quote(String.valueOf(c.getString(c.getColumnIndex(columnName)))));
    }

    /**
     * Returns the JSON representation of the database.
     */
    public String getJSONRepresentation() throws JSONException {
        // Reading does not delete any rows. UpdateHandler clears the table separately, calling
        // resetAll after the stats post's reply is processed.
        return buildJSON();
    }

    //======================================================================
    // Utilities
    //======================================================================

    public void resetAll() {
        // A null where clause deletes every row; the table itself remains.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(getTableName(), null, null);
        db.close();
    }
}
