/*
 * Sends screen views and events to Google Analytics through one shared GoogleAnalyticsTracker, and
 * builds the category, action and label for filter events. getInstance must be called first: it
 * creates the single Tracker and starts the analytics session that trackPage and trackevent then
 * use. Every string sent is lower-cased. The constants supply the usual labels. spinner is static
 * and only maps a screen code and filter index to labels; it sends nothing itself.
 */
package com.talrevo.android.nectar.utility;

import android.content.Context;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class Tracker 
{
	/**
	 * Set only by the first getInstance call; later contexts are ignored.
	 */
	private static Context context;
	private static com.talrevo.android.nectar.utility.Tracker tracker;
	/**
	 * Assigned once in getInstance and shared by every tracking call.
	 */
	private static GoogleAnalyticsTracker tr;
	
	public static final String GOOGLE_ANALYTICS = "UA-XXXXXXXX-X";
	
	/**
	 * These labels are passed as categories, actions or labels, and trackevent lower-cases them,
	 * so their case here does not change what is sent.
	 */
	public static final String TAB = "TAB";
	
	public static final String BOTTONE = "bottone"; 
 	public static final String SWITCH = "switch";  
 	public static final String BACK = "back";  
	
	public static final String PUNTI = "punti";
	public static final String PREMI = "premi";
	public static final String OFFERTE = "offerte";
	public static final String OFFERTE_PUNTI = "punti";
	public static final String PUNTI_VENDITA = "punti_vendita";
	public static final String INFO = "info";
	public static final String HOME = "home";   
	public static final String UTENTE = "utente";
	
	public static final String CARTA_VIRTUALE = "carta_virtuale";
	public static final String NUMERO_CARTA = "numero_carta";
	public static final String LOGIN = "login";
	public static final String LOGOUT = "logout";
	public static final String PREFERITI = "preferiti";
	public static final String RICORDA_DATI = "ricorda_dati";
	public static final String CATEGORIE = "categorie";   
	public static final String CANCELLA_DATI = "cancella_dati";
	
	public static final String CREDITS = "credits"; 
	public static final String CONTATTI = "contatti";
	
	public static final String CANCELLA = "cancella";
	public static final String MODIFICA = "modifica";
	
	public static final String QR_CODE = "qr_code";
	
	public static final String NO_SI = "no -> si";
	public static final String SI_NO = "si -> no";
	
	public static final String COGNOME = "cognome";
	public static final String MAIL = "email";
	public static final String DATA_DI_NASCITA = "data_di_nascita";
	
	public static final String PREMI_PRE_CATEGORIE = "premi/categorie";
	public static final String PREMI_PRE_PUNTI = "premi/punti";
	
	public static final String OFFERTE_SPONSOR = "offerte_sponsor";
	
	public static final String LISTA_MAPPA = "lista -> mappa";
 	public static final String MAPPA_LISTA = "mappa -> lista";
 	public static final String ICONE_LISTA = "icone -> lista";
 	public static final String LISTA_ICONE = "lista -> icone";
 	public static final String SCHEDA = "_scheda";
 	public static final String TELEFONO = "telefono";
 	public static final String CHIAMA = "chiama";
 	public static final String SALVA_IN_RUBRICA = "salva_in_rubrica";
 	
 	public static final String CAMBIA_CITTA = "cambia citt\u221a\u2020";
 	
 	public static final String SPONSOR = "sponsor";
 	public static final String TUTTI = "tutti";
 	public static final String DISTANZA = "distanza";
 	public static final String MOSTRA_SOLO_NEGOZI_OFFERTE = "con offerte";
 	public static final String USA_POSIZIONE = "usa posizione";
 	
 	public static final String PREZZO = "prezzo";
 	public static final String SOTTO_CATEGORIE = "sottocategorie";

 	
 	
	public static final String PREMI_RICHIEDI = "premio_richiedi";
	
	public static final String BOTTONE_CATEGORIE = "bottone_categorie";
	public static final String BOTTONE_PUNTI = "bottone_punti";
	public static final String BOTTONE_VAI_A_OFFERTE = "bottone_vai_a_offerte";
	public static final String BOTTONE_PUNTI_BONUS = "bottone_punti_bonus";
	public static final String BOTTONE_BONUS = "bottone_bonus";
	public static final String BOTTONE_PREMIO = "bottone_richiedi_premio";
	public static final String BOTTONE_INFO = "bottone_info";
	public static final String BOTTONE_NAVIGA = "bottone_naviga";
	public static final String BOTTONE_SALVA_PREFERITI = "bottone_salva_nei_preferiti";
	
	public static final String ZOOM_IMMAGINE = "zoom_immagine";
	public static final String FB = "fb";
	public static final String TW = "tw";
	
	private Tracker()	{}
	
	/**
	 * Creates the tracker and starts the session only on the first call; every later call returns
	 * the same object.
	 */
	public  static Tracker getInstance(Context c)
	{
		if(tracker == null)
		{
			context = c;
			tracker = new Tracker();  
			
			tr = GoogleAnalyticsTracker.getInstance();
		    tr.startNewSession(GOOGLE_ANALYTICS, 5, context); // setta ogni quanto inviare a google il dispatch 
		}
		
		return tracker;
	}
	/**
	 * pagina must not be null, because it is lower-cased; the same lower-cased text is sent and
	 * logged.
	 */
	public void  trackPage(String pagina)
	{	
		tr.trackPageView("" + pagina.toLowerCase());
		Log.i("ANALYTICS", pagina.toLowerCase());  
	}
	
	public void stop()
	{
	}

	/**
	 * categoria, azione and label must not be null, because each is lower-cased; valore goes
	 * through unchanged.
	 */
	public void trackevent(String categoria, String azione, String label, Integer valore)
	{
		
		Log.i("ANALYTICS EVENTO",categoria.toLowerCase()+" | "+azione.toLowerCase()+" | "+label.toLowerCase()+" | "+valore);
		tr.trackEvent(categoria.toLowerCase(),azione.toLowerCase(),label.toLowerCase(), valore);
	}
	/**
	 * Returns {category, "filtro_" + filter, value}. For example, spinner("s1", 3, "0") gives
	 * {"punti_vendita", "filtro_offerte", "tutti"}, and spinner("o2", 1, "") gives {"offerte",
	 * "filtro_prezzo", "tutti"}.
	 */
	public static String[] spinner(String categoria,int filterID,String selectedText)
	{
		String tab="";
		if(categoria.equalsIgnoreCase("o2"))
		{
			categoria = OFFERTE;
			// An unlisted filterID leaves tab empty, which gives "filtro_".
			switch (filterID) 
			{
				case 0 : tab = CATEGORIE;
							 break; 
				case 1 : tab = PREZZO;
						 break; 
				case 3 : tab = PUNTI;
						 break;
			}
		}
		// This is not an else-if, but a mapped category never equals a later code, so at most one
		// block applies; an unknown code is returned as given.
		if(categoria.equalsIgnoreCase("s1"))
		{
			categoria = PUNTI_VENDITA;
			switch (filterID) 
			{
				case 1 : tab = SPONSOR;
						 break;
				case 3 : tab = OFFERTE;
						 if(selectedText.equalsIgnoreCase("0")) // Traduco 0 con tutti
						 {
							 selectedText = TUTTI;
						 }
						 else
						 {
							 // Any value other than "0" becomes the with-offers label, so the
							 // selected text itself is not kept.
							 selectedText = MOSTRA_SOLO_NEGOZI_OFFERTE;
						 }
						 break;
				case 4 : tab = DISTANZA;
						 break;
			}
		}
		if(categoria.equalsIgnoreCase("r1"))
		{
			categoria = PREMI;
			switch (filterID) 
			{
				case 4 : tab = CATEGORIE;
						 break;
				case 5 : tab = SOTTO_CATEGORIE;
						 break;
				case 6 : tab = PUNTI;
						 break;
			}
		}
		String tipologia = selectedText;
		if(selectedText.equalsIgnoreCase("")) tipologia = TUTTI;  // Traduco stringa vuota con tutti
		String[] risultato= {categoria,"filtro_"+tab,tipologia};
		return risultato; 
	}
}
