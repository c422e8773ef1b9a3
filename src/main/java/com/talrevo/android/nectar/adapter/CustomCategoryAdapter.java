package com.talrevo.android.nectar.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.talrevo.android.nectar.R;

/**
 * Binds each reward category row to rewards_pre_categorie_row; the cursor must expose the
 * rewcat_desc column, plus the _id column that CursorAdapter requires.
 */
public class CustomCategoryAdapter extends CursorAdapter {
	
	private LayoutInflater inflater;
	
    public CustomCategoryAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        inflater = LayoutInflater.from(context);
    }

	/**
	 * The row view must itself be a TextView. A cursor without rewcat_desc gives index -1, and
	 * getString then fails.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view).setText(cursor.getString(cursor.getColumnIndex("rewcat_desc")));
	}

	/**
	 * Not attached to the parent here, because the list adds the row itself.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return inflater.inflate(R.layout.rewards_pre_categorie_row, parent, false);
	}

}
