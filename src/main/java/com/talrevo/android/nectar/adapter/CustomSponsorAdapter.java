/*
 * Fills each list row from a cursor: newView inflates the list_sponsor layout for a new row view,
 * and bindView writes the current row's spo_name and spo_cat_merceologica columns into that
 * layout's two text views.
 */
package com.talrevo.android.nectar.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.talrevo.android.nectar.R;

public class CustomSponsorAdapter  extends CursorAdapter {
	
	private static String TAG = "CustomSponsorAdapter";
	private LayoutInflater inflater;
	
    public CustomSponsorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        // The inflater is built once from the constructor's context and reused by every newView
        // call.
        inflater = LayoutInflater.from(context);
    }

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		TextView sponsorNameList = (TextView) view.findViewById(R.id.sponsorNameList);
		TextView sponsorCatMerceologicaList = (TextView) view.findViewById(R.id.sponsorCatMerceologicaList);
        
        // Column indexes are looked up by name on every bind, so the cursor must include both
        // columns.
        sponsorNameList.setText(cursor.getString(cursor.getColumnIndex("spo_name")));
        sponsorCatMerceologicaList.setText(cursor.getString(cursor.getColumnIndex("spo_cat_merceologica")));
		
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.list_sponsor, parent, false);
	}

}
