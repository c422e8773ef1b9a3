/*
 * Spinner adapter over fixed text ranges whose listener splits the chosen label into a two-element
 * filter {lower, upper}. Labels like "a - b" split on " - ", and labels containing ">" keep the
 * text after "> " as a lower bound only. With withAll set, position 0 means no limit, given as
 * {"", ""}. After the split it records a click and a tracker event, then passes the array to
 * setFilter.
 */
package com.talrevo.android.nectar.UI;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.talrevo.android.nectar.NectarFilteredListActivity;
import com.talrevo.android.nectar.handler.IStats;
import com.talrevo.android.nectar.handler.StatsSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.Tracker;

public class FilterRangeAdapter extends ArrayAdapter<String> implements
		SpinnerAdapter {

	private Context mContext;
	/**
	 * When true, position 0 is an "any" entry that yields empty bounds. When false, position 0 is
	 * a real range and is split like the other entries.
	 */
	private boolean mWithAll = true;
	private int mEventId = 0;

	/**
	 * The default list puts the "any price" entry first, which matches mWithAll's default of true.
	 */
	public FilterRangeAdapter(Context context) {
		super(context, android.R.layout.simple_spinner_item,
				android.R.id.text1, new String[] { "Qualsiasi prezzo",
						"   0 - 1000", "1000 - 2000" });
		mContext = context;

	}

	public FilterRangeAdapter(Context context, String[] voices, boolean withAll) {
		super(context, android.R.layout.simple_spinner_item,
				android.R.id.text1, voices);
		mContext = context;
		mWithAll = withAll;

	}

	public FilterRangeAdapter(Context context, String[] voices) {
		this(context, voices, true);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Each dropdown row is inflated fresh with the item text, while the closed spinner uses
		// ArrayAdapter's simple_spinner_item view.
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(
				android.R.layout.simple_spinner_dropdown_item, null);
		TextView tv = (TextView) view.findViewById(android.R.id.text1);
		tv.setText(getItem(position));
		return view;
	}

	public AdapterView.OnItemSelectedListener createOnItemSelectedListener(
			final int filterID, final NectarFilteredListActivity.NectarFilters nf, final int eventId) {
		return new AdapterView.OnItemSelectedListener() {

			// la prima selezione e' quella iniziale dello spinner, da ignorare
			private boolean isFirst = true;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {
				if (isFirst) {
					isFirst = false;
					return;
				}

				String[] selezione = new String[] { "", "" };
				String selectedText = getItem(pos);

				// Example: with withAll false and item 0 "0 - 1000", this gives {"0", "1000"}.
				if (!mWithAll && (pos == 0))
					selezione = selectedText.split(" - ");

				if (pos != 0) {
					if (selectedText.contains(">")) {
						// For "> 5000" the split gives {"", "5000"}, so the result becomes
						// {"5000", ""}: a lower bound with no upper bound.
						selezione = selectedText.split("> ");
						Log.i("TEST PER SPLITTING", selectedText + " # '"
								+ selezione[0] + "' '" + selezione[1] + "'");
						selezione = new String[] { selezione[1], "" };
					} else
						selezione = selectedText.split(" - ");
				}

				
				//INIZIO TRACKING
				int spo_id = NectarApplication.getSponsorID();
				StatsSQLiteHandler stats = new StatsSQLiteHandler(mContext);
				stats.saveClick(((IStats) mContext).getStatsPageId(),
						eventId,
						spo_id == 0 ? "" : spo_id + "",
						"",
						"");
				
				String[] spinnerTracker = Tracker.spinner(
						((IStats) mContext).getStatsPageId(), filterID,
						selectedText);
				Tracker tr = Tracker.getInstance(mContext);
				tr.trackevent(spinnerTracker[0], spinnerTracker[1],
						spinnerTracker[2], 0);
				//FINE TRACKING
				
				
				nf.setFilter(filterID, selezione);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				return;
			}

		};
	}

}
