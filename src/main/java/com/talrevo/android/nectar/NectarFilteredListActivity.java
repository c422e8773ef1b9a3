/*
 * Abstract list screen that adds filter controls. Subclasses supply the SQLite handler, and each
 * filter action sets a condition on it and then calls changed with a label. Choices come from a
 * single-choice dialog or a RangeDialog, and both report back through NectarFilterListener.
 */
package com.talrevo.android.nectar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.talrevo.android.nectar.UI.RangeDialog;
import com.talrevo.android.nectar.handler.BaseFilteredSQLiteHandler;
import com.talrevo.android.nectar.handler.BaseSQLiteHandler;
import com.talrevo.android.nectar.handler.StatsSQLiteHandler;

public abstract class NectarFilteredListActivity extends NectarListActivity {
	
	public static interface NectarFilterListener {
		public void doFilter(String[] chose);
	}
	
	public static interface NectarFilters {
		public void setFilter(int index, String[] choice);
	}
	
	@Override 
	protected void setDBHandler(BaseSQLiteHandler aHandler) {
		sqlHandler = aHandler;
	}

    /**
     * The selected argument is ignored, and -1 preselects nothing. The listener gets a one-element
     * array holding the tapped label, and the dialog closes after the first tap.
     */
    protected void showMultipleChoice(CharSequence [] choices, int selected, final NectarFilterListener listener) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Seleziona");
		builder.setSingleChoiceItems(choices, -1, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	listener.doFilter(new String[] {choices[item].toString()});
		        dialog.dismiss();
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
    }
	
	public void showRangeChoice(int first, int second, NectarFilterListener listener)
	{
		RangeDialog rangeDialog = new RangeDialog(this, first, second, listener);
		rangeDialog.show();
	}
	
	/**
	 * Assumes the handler is a BaseFilteredSQLiteHandler. Any other handler type throws
	 * ClassCastException here.
	 */
	public void doResetFiltering(View view) {
		((BaseFilteredSQLiteHandler) sqlHandler).resetUpperFilter();
		changed("tutti");
	}
	
	/**
	 * A click statistic is saved before the favourites condition is applied and the list is
	 * refreshed.
	 */
	public void showPreferiti(View view) {
		(new StatsSQLiteHandler(this)).saveClick(getStatsPageId(), 16, getStatsSpoId(), "", "");
		sqlHandler.setPreferitoWhere();
		changed("preferiti");
	}
	
	public void showNuovi(View view) {
		(new StatsSQLiteHandler(this)).saveClick(getStatsPageId(), StatsSQLiteHandler.EVENT_ID_FILTRO_NUOVE, getStatsSpoId(), "", "");
		sqlHandler.setNuoviWhere();
		changed("nuovi");
	}
}
