/*
 * Dialog that asks for a city name and passes the trimmed text to the filter listener under the
 * city filter id, as a one-element array. An empty entry shows an alert and leaves the dialog
 * open.
 */
package com.talrevo.android.nectar.UI;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talrevo.android.nectar.NectarFilteredListActivity;
import com.talrevo.android.nectar.PuntiVenditaActivity;
import com.talrevo.android.nectar.R;
import com.talrevo.android.nectar.utility.NectarApplication;

public class CitySelectionDialog extends Dialog {

	private Context mContext;
	private NectarFilteredListActivity.NectarFilters mListener;

	public CitySelectionDialog(Context context, NectarFilteredListActivity.NectarFilters listener) {
		super(context);
		mContext = context;
		mListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_dialog);
		setTitle("Indica i parametri per il filtro");
		Button ok = (Button) findViewById(R.id.city_dialog_ok_button);
		ok.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText et = (EditText) findViewById(R.id.city_dialog_edit_text);
				// Trimming makes input of only spaces count as empty, so "  " triggers the alert
				// rather than setting a blank city filter.
				final String cityName = et.getText().toString().trim();
				if (cityName.equals(""))
					NectarApplication.showAlert(mContext,
							mContext.getString(R.string.scegli_citta));
				else {
					// filtro 2: localita'
					mListener.setFilter(PuntiVenditaActivity.PV_FILTER_CITTA,
							new String[] { cityName });
					// The dialog closes only after setFilter has returned, so on an empty name it
					// stays open for another try.
					dismiss();
				}
			}
		});
	}

}
