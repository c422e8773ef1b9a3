/*
 * A variant of OfferteMainActivity that uses the offerte_punti layout. Tapping a row opens the
 * sponsor detail for that row rather than an offer.
 */
package com.talrevo.android.nectar;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

public class OffertePuntiActivity extends OfferteMainActivity {
	
	public OffertePuntiActivity(){
		// Sets the inherited context field at construction, so it is available before onCreate
		// runs.
		c = this;
	}
	
	@Override
	protected int getLayout() {
		return R.layout.offerte_punti;
	}
	
	@Override
	protected AdapterView.OnItemClickListener createOnItemClickListener() {
		return new AdapterView.OnItemClickListener() {

			public void onItemClick(final AdapterView<?> list, final View view, final int position, final long id) {
				
				Cursor cursor = (Cursor) OffertePuntiActivity.this.dataContainer.getItemAtPosition(position);
			
				// Column 0 of the row's cursor is taken as the sponsor id and passed to
				// SponsorDettaglioActivity as "spo_id".
				final String _id = cursor.getString(0);
				
				saveStats(_id);
				
				// Opening sponsor details
				Intent dettaglio = new Intent(getBaseContext(), SponsorDettaglioActivity.class);
				dettaglio.putExtra("spo_id", _id);
				startActivity(dettaglio);

				}
			};
		}
	
}
