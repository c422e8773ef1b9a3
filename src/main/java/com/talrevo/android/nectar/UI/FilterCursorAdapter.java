/*
 * Spinner adapter over a cursor that puts one extra "all" entry ahead of the cursor rows, so
 * spinner position n maps to cursor row n-1. The column named by voice supplies the text in both
 * the dropdown and the closed spinner. Its listener factory turns a selection into a filter value,
 * with an empty value for the leading entry. It then records a click and a tracker event and calls
 * setFilter.
 */
package com.talrevo.android.nectar.UI;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.talrevo.android.nectar.NectarFilteredListActivity;
import com.talrevo.android.nectar.handler.IStats;
import com.talrevo.android.nectar.handler.StatsSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;
import com.talrevo.android.nectar.utility.Tracker;

public class FilterCursorAdapter extends SimpleCursorAdapter implements
		SpinnerAdapter {

	private Context mContext;
	private String _voice;
	private Cursor mCursor;

	public FilterCursorAdapter(Context context, Cursor c, String voice) {
		super(context, android.R.layout.simple_spinner_dropdown_item, c,
				new String[] { voice }, new int[] { android.R.id.text1 });
		mCursor = c;
		mContext = context;
		_voice = voice;
	}

	// la prima voce e' "tutte", non presente nel cursor
	@Override
	public int getCount() {
		// Adds the leading "all" row; with an empty cursor the count is 1, so only that entry is
		// shown.
		return super.getCount() + 1;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View view;
		// Positions after 0 are shifted down by one before delegating, so the superclass binds
		// cursor row position-1.
		if (position != 0)
			view = super.getDropDownView(position - 1, convertView, parent);
		else {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Row 0 is inflated fresh, ignoring convertView, and given a fixed label.
			view = inflater.inflate(
					android.R.layout.simple_spinner_dropdown_item,
					null);
			((TextView) view.findViewById(android.R.id.text1))
					.setText("Tutte le categorie");
		}
		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String selezione = "Tutti";
		if (position != 0) {
			// A failed move means the position lies beyond the cursor rows, and it is reported as
			// an exception instead of reading whatever row the cursor is on.
			if (!mCursor.moveToPosition((position - 1))) {
				throw new IllegalStateException("couldn't move cursor to position " + position);
			}
			selezione = mCursor.getString(mCursor.getColumnIndex(this._voice));
		}
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(android.R.layout.simple_spinner_item, null);
		TextView tv = (TextView) view.findViewById(android.R.id.text1);
		tv.setText(selezione);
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

				// Position 0 leaves the filter value empty, unlike the "Tutti" label that getView
				// shows for that row.
				String selezione = "";
				if (pos != 0) {
					Cursor c = ((SimpleCursorAdapter) parent.getAdapter())
							.getCursor();
					// This is the same one-row shift as in the views: pos 3 reads cursor row 2.
					c.moveToPosition((pos - 1));
					selezione = c.getString(c.getColumnIndex(_voice));
				}

				int spo_id = NectarApplication.getSponsorID();
				StatsSQLiteHandler stats = new StatsSQLiteHandler(mContext);
				// The context must implement IStats, or this cast fails at selection time. A
				// sponsor id of 0 is stored as an empty string.
				stats.saveClick(((IStats) mContext).getStatsPageId(),
						eventId,
						spo_id == 0 ? "" : spo_id + "",
						"",
						"");
				
				String[] spinnerTracker = Tracker.spinner(
						((IStats) mContext).getStatsPageId(), filterID,
						selezione);
				Tracker tr = Tracker.getInstance(mContext);
				tr.trackevent(spinnerTracker[0], spinnerTracker[1],
						spinnerTracker[2], 0);

				// The filter is applied last, after both the stats row and the tracker event are
				// written.
				nf.setFilter(filterID, new String[] { selezione });
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				return;
			}

		};
	}

}
