/*
 * Gives the SQLite handlers one replaceable first filter slot, whose constraints array subclasses
 * allocate in resetWhere.
 */
package com.talrevo.android.nectar.handler;

import android.content.Context;

public abstract class BaseFilteredSQLiteHandler extends BaseSQLiteHandler {

	public BaseFilteredSQLiteHandler(Context context, String dbName, boolean needPreferiti) {
		super(context, dbName, needPreferiti);
		// This runs before the subclass constructor body, so resetWhere must not rely on subclass
		// fields.
		resetWhere();
	}

	public void resetUpperFilter() {
		constraints[0] = "";
	}

	public abstract void resetWhere();
	public abstract void setFilter(int id, String[] constrs);

}
