/*
 * Shows one sponsor's contact details, chosen by position in a SQLite cursor, with a list of all
 * sponsors and two tabs. onCreate opens two cursors and reads the "i" extra into indice.
 * updateData then copies that row's columns into fields, and updateUI writes them to views, hiding
 * rows whose value is empty. Tapping a list row or calling reloadActivity starts a fresh instance
 * of this activity, through the static context and intent that all instances share. Changing tab
 * reloads row 0. Button handlers act on the current fields and log a tracker event, and onDestroy
 * closes both cursors.
 */
package com.talrevo.android.nectar;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.talrevo.android.nectar.adapter.CustomSponsorAdapter;
import com.talrevo.android.nectar.handler.IStats;
import com.talrevo.android.nectar.handler.SponsorSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.ReclickableTabHost;
import com.talrevo.android.nectar.utility.Tracker;

import java.net.MalformedURLException;

public class ContattaActivity extends ListActivity implements IStats {
	@SuppressWarnings("unused")
	private ListView listSponsor;
	/**
	 * Backs the sponsor list adapter and is ordered by _id.
	 */
	private Cursor cursor;

	private String sponsorName;
	private String sponsorId;
	private String sponsorCatMerceologica;
	private String sponsorCode;
	private String sponsorDesc;
	private String sponsorImgUrl;
	private String sponsorImgFile;
	private String sponsorAddress;
	private String sponsorTelephone;
	private String sponsorEmail;
	private String sponsorChat;
	private String sponsorNoteCallcenter;
	private String sponsorUrlFacebook;
	private String sponsorUrlTwitter;
	private String sponsorFax;

	/**
	 * Source of the detail fields. updateData moves it to the row being shown.
	 */
	private Cursor cursorAll;
	/**
	 * Holds the most recently created instance, so reloadActivity and the list listener can start
	 * activities from static code.
	 */
	private static Context context;
	private TabHost tabHost;
	/**
	 * Row of cursorAll to show. It is 0 when the activity is started without an "i" extra.
	 */
	private int indice = 0;
	private Tracker tr;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contatti);
		tr = Tracker.getInstance(this);
		ContattaActivity.context = this;

		NectarApplication.manageApplicationHeader(this, "Contatti", "C1");

		cursorAll = new SponsorSQLiteHandler(this)
				.getAllSponsorsStartingWithNectar();
		cursor = new SponsorSQLiteHandler(this).getAllSponsors(false,
				"_id");
		CustomSponsorAdapter adapter = new CustomSponsorAdapter(context, cursor);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// List positions are shifted by one. For example, tapping the first row (position
				// 0) sends i=1, which updateData reads as row 1 of cursorAll.
				intent = new Intent(context, ContattaActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				Log.i("indice", "press n: " + (position + 1));
				intent.putExtra("i", position + 1);
				context.startActivity(intent);
			}
		});
		getListView().setAdapter(adapter);

		Bundle bun = getIntent().getExtras();
		if (bun != null)
			indice = bun.getInt("i", 0);

		Log.i("indice", "" + indice);
		updateData(indice);
		// Runs after updateData, so sponsorName already holds the selected row's name.
		tr.trackPage("/contatti/" + sponsorName);

		tabHost = (ReclickableTabHost) findViewById(R.id.myTabHost);
		// A TabHost found by id needs setup() before any addTab call.
		tabHost.setup();

		TextView tVw1 = new TextView(this);
		setupTab(tVw1, getString(R.string.contattaNectar), R.id.tabNectar);

		TextView tVw2 = new TextView(this);
		setupTab(tVw2, getString(R.string.contattaPartner),
				R.id.tabNectarTest);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {

				// Every tab change shows row 0 of cursorAll, whichever tab was picked. The tab id
				// logged below is the tab's label text.
				updateData(0);

				Log.i("TAB", tabId + "");
				tr.trackevent("contatti", "TAB", tabId, 0);
			}
		});

	}
	private static Intent intent;

	/**
	 * Needs onCreate to have run at least once, because context is null until then.
	 */
	public static void reloadActivity() {
		intent = new Intent(context, ContattaActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(intent);
	}

	/**
	 * tag serves as both the tab id and its label. The tab's content is the existing layout view
	 * whose id is cont.
	 */
	public void setupTab(final View view, final String tag, final int cont) {
		View tabview = createTabView(tabHost.getContext(), tag);

		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tabview);
		tabSpec.setContent(new MyTabContentFactory(cont));
		tabHost.addTab(tabSpec);

	}

	/**
	 * indice is read before the tabs are built, so both tabs get the same background: tabs_bg_0
	 * for row 0, tabs_bg_all for any other row.
	 */
	private View createTabView(final Context context, final String text) {
		int l = R.layout.tabs_bg_0;
		if (indice != 0) {
			l = R.layout.tabs_bg_all;
		}
		View view = LayoutInflater.from(context).inflate(l, null);

		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	/**
	 * pos must lie within cursorAll's row count. Otherwise moveToPosition returns false and the
	 * getString calls that follow throw.
	 */
	private void updateData(int pos) {
		Log.i("TAB", "updateData");
		cursorAll.moveToPosition(pos);
		sponsorName = cursorAll.getString(cursorAll
				.getColumnIndex("spo_name"));
		sponsorCatMerceologica = cursorAll.getString(cursorAll
				.getColumnIndex("spo_cat_merceologica"));
		sponsorCode = cursorAll.getString(cursorAll
				.getColumnIndex("spo_code"));
		sponsorDesc = cursorAll.getString(cursorAll
				.getColumnIndex("spo_desc"));
		sponsorImgUrl = cursorAll.getString(cursorAll
				.getColumnIndex("spo_img_url"));
		sponsorImgFile = cursorAll.getString(cursorAll
				.getColumnIndex("spo_img_file"));
		sponsorAddress = cursorAll.getString(cursorAll
				.getColumnIndex("spo_address"));
		sponsorTelephone = cursorAll.getString(cursorAll
				.getColumnIndex("spo_telephone"));
		sponsorEmail = cursorAll.getString(cursorAll
				.getColumnIndex("spo_email"));
		sponsorChat = cursorAll.getString(cursorAll
				.getColumnIndex("spo_chat"));
		sponsorCatMerceologica = cursorAll.getString(cursorAll
				.getColumnIndex("spo_cat_merceologica"));
		sponsorNoteCallcenter = cursorAll.getString(cursorAll
				.getColumnIndex("spo_note_callcenter"));
		sponsorUrlFacebook = cursorAll.getString(cursorAll
				.getColumnIndex("spo_url_facebook"));
		sponsorUrlTwitter = cursorAll.getString(cursorAll
				.getColumnIndex("spo_url_twitter"));
		sponsorFax = cursorAll.getString(cursorAll
				.getColumnIndex("spo_fax"));

		// Runs only after every field is filled, because updateUI reads all of them.
		updateUI();
	}

	private void updateUI() {
		// The image address is the stored URL followed by the file name. A MalformedURLException
		// is only printed, and the text fields below are still filled.
		try {
			((ImageViewURL) findViewById(R.id.sponsorImgUrl)).setImageURL(sponsorImgUrl + sponsorImgFile);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.sponsorName)).setText(sponsorName);
		((TextView) findViewById(R.id.sponsorCatMerceologica))
				.setText(sponsorCatMerceologica);
		((TextView) findViewById(R.id.sponsorTelephone))
				.setText(sponsorTelephone);
		((TextView) findViewById(R.id.sponsorNoteCallcenter))
				.setText(Html.fromHtml(sponsorNoteCallcenter));
		((TextView) findViewById(R.id.sponsorEmail)).setText(sponsorEmail);
		((TextView) findViewById(R.id.sponsorAddress)).setText(Html
				.fromHtml(sponsorAddress));
		((TextView) findViewById(R.id.sponsorDesc)).setText(Html
				.fromHtml(sponsorDesc));

		// Each row is set to GONE, taking no layout space, when its field is an empty string.
		// These checks need non-null fields, since a NULL column comes back as null.
		int visible = View.VISIBLE;
		if (sponsorTelephone.equalsIgnoreCase(""))
			visible = View.GONE;
		((LinearLayout) findViewById(R.id.rigaTelephone))
				.setVisibility(visible);
		visible = View.VISIBLE;
		if (sponsorEmail.equalsIgnoreCase(""))
			visible = View.GONE;
		((LinearLayout) findViewById(R.id.rigaEmail)).setVisibility(visible);
		visible = View.VISIBLE;
		if (sponsorUrlFacebook.equalsIgnoreCase(""))
			visible = View.GONE;
		((LinearLayout) findViewById(R.id.rigaFacebook))
				.setVisibility(visible);
		visible = View.VISIBLE;
		if (sponsorUrlTwitter.equalsIgnoreCase(""))
			visible = View.GONE;
		((LinearLayout) findViewById(R.id.rigaTwitter)).setVisibility(visible);
		visible = View.VISIBLE;
		if (sponsorAddress.equalsIgnoreCase(""))
			visible = View.GONE;
		((LinearLayout) findViewById(R.id.rigaAddress)).setVisibility(visible);

	}

	/**
	 * Passes the current sponsor's number to the shared call helper, then logs the button press
	 * with the sponsor name.
	 */
	public void doCall(View view) {
		NectarApplication.doCall(this, sponsorTelephone);
		
		tr.trackevent("contatti", "bottonechiama", sponsorName, 0);
	}

	public void sendMail(View view) {
		NectarApplication.sendMail(this, sponsorEmail, "", "");
		tr.trackevent("contatti", "bottoneemail", sponsorName, 0);
	}

	/**
	 * Opens the stored URL with any app that handles ACTION_VIEW. If no app matches, startActivity
	 * throws ActivityNotFoundException.
	 */
	public void doFBNectar(View view) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(sponsorUrlFacebook));
		startActivity(browserIntent);
		tr.trackevent("contatti", "bottonefb", sponsorName, 0);
	}

	public void doTwitter(View view) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(sponsorUrlTwitter));
		startActivity(browserIntent);
		tr.trackevent("contatti", "bottonetw", sponsorName, 0);
	}

	/**
	 * Returns a view that already exists in this activity's layout instead of inflating one, so
	 * each tab's content id must exist in R.layout.contatti.
	 */
	private class MyTabContentFactory implements TabHost.TabContentFactory {

		private int viewId;

		public MyTabContentFactory(int viewId) {
			this.viewId = viewId;
		}

		public View createTabContent(String tag) {
			return findViewById(viewId);
		}

	}

	public void showMenu(View view) {
		NectarApplication.showMenu(this);
	}

	@Override
	public String getStatsPageId() {
		// Same page code that onCreate passes to manageApplicationHeader.
		return "C1";
	}

	@Override
	public String getStatsSpoId() {		
		return sponsorId;
	}

	@Override
	public String getIdField() {
		return "";
	}
	/**
	 * Closes both cursors opened in onCreate, as well as stopping the tracker.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		tr.stop();
		cursorAll.close();
		cursor.close();
	}


}
