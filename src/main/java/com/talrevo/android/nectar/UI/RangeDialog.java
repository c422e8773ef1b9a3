/*
 * Dialog that shows the range layout. Its OK button sends a two-value range to the filter listener
 * through doFilter and then closes the dialog.
 */
package com.talrevo.android.nectar.UI;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talrevo.android.nectar.NectarFilteredListActivity;
import com.talrevo.android.nectar.R;

public class RangeDialog extends Dialog {

	private NectarFilteredListActivity.NectarFilterListener mListener;
	private int first;
	private int second;

	public RangeDialog(Context context, int first, int second,
			NectarFilteredListActivity.NectarFilterListener listener) {
		super(context);
		mListener = listener;
		this.first = first;
		this.second = second;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.range_dialog);
		setTitle("Seleziona il range");
		Button ok = (Button) findViewById(R.id.rangeDialogOkButton);
		ok.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener receives the lower and upper bound as strings, in that order,
				// before the dialog is dismissed.
				mListener.doFilter(new String[] { "3500", "3900" });
				dismiss();
			}

		});
	}

}
