/*
 * Binds cursor rows to list items. The row's first column becomes the view tag, and mFrom names
 * the columns for description, image file, value and image base URL, shown in the views with ids
 * mTo[0..2]. The adapter is built either from a ready cursor or from a database handler. With a
 * handler it starts with no cursor, shows a loading indicator, and swaps in the handler's getAll
 * result once a background task finishes.
 */
package com.talrevo.android.nectar.UI;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.talrevo.android.nectar.ImageViewURL;
import com.talrevo.android.nectar.R;
import com.talrevo.android.nectar.handler.BaseSQLiteHandler;
import com.talrevo.android.nectar.utility.NectarApplication;

public class NectarListAdapter extends ResourceCursorAdapter {
	protected String[] mFrom;
	protected int[] mTo;

	/**
	 * These are indexes into mFrom; mTo uses only the first three positions, and the base-URL
	 * column has no target view.
	 */
	protected final int NLA_DESCRIPTION_FIELD = 0;
	protected final int NLA_IMAGE_FIELD = 1;
	protected final int NLA_VALUE_FIELD = 2;
	protected final int NLA_IMAGE_BASEURL_FIELD = 3;

	private Context context;

	private BaseSQLiteHandler dbHandler = null;
	private Cursor mCursor;

	public NectarListAdapter(Cursor cursor, Context context, int layout,
			String[] from, int[] to) {
		super(context, layout, cursor, false);
		this.context = context;
		mFrom = from;
		mTo = to;
		mCursor = cursor;

	}

	public NectarListAdapter(BaseSQLiteHandler dbHandler, Context context,
			int layout, String[] from, int[] to) {
		super(context, layout, null);
		this.dbHandler = dbHandler;
		this.context = context;
		mFrom = from;
		mTo = to;

		NectarApplication.showLoading(context,
				context.getString(R.string.dati_in_caricamento));

		// il cursor viene caricato in background dal dbHandler
		new LoadingTask().execute("");

	}
	
	protected void setDescription(TextView description, Cursor c)
	{
		if(description != null)
		{
			description.setTypeface(NectarApplication.getNectarBoldTypeface(context));
			description.setText(c.getString(c.getColumnIndexOrThrow(mFrom[NLA_DESCRIPTION_FIELD])));
		}
	}
	public void setViewImageURL(ImageViewURL view, Cursor c)
	{
		// The image address is the base-URL column followed by the image column, e.g. base "img/"
		// and file "a.png" give "img/a.png".
		String urlPath = c.getString(c.getColumnIndexOrThrow(mFrom[NLA_IMAGE_BASEURL_FIELD])) + c.getString(c.getColumnIndexOrThrow(mFrom[NLA_IMAGE_FIELD]));
		Log.i("setViewImageURL",urlPath);
		try{
			view.setImageURL(urlPath);
		}catch(Exception e){
			view.setImageResource(R.drawable.ic_star);
			e.printStackTrace();
		}
	}
	
	protected void setValue(TextView value, Cursor c)
	{
		if(value != null)
		{
			value.setTypeface(NectarApplication.getNectarTypeface(context));
			value.setText(c.getString(c.getColumnIndexOrThrow(mFrom[NLA_VALUE_FIELD])));
		}
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Column 0 is taken as the row id and kept as the view's tag.
		String _id = cursor.getString(0);
		view.setTag(_id);

		TextView description = (TextView) view.findViewById(mTo[0]);
		setDescription(description, cursor);

		ImageViewURL ivu = (ImageViewURL) view.findViewById(mTo[1]);
		setViewImageURL(ivu, cursor);
		

		TextView value = (TextView) view.findViewById(mTo[2]);
		setValue(value, cursor);

		
	}

	private class LoadingTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// execute is called with a single argument, so getAll runs once.
			for (int progress = 0; progress < params.length; progress++) {
				mCursor = dbHandler.getAll();
			}
			return "";
		}

		@Override
		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected void onPostExecute(String value) {
			// Runs on the UI thread: the loaded cursor is swapped in first, and only then is the
			// loading indicator removed.
			NectarListAdapter.this.changeCursor(mCursor);
			NectarApplication.removeLoading();
		}
	}
}
