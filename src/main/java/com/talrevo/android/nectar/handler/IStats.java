/*
 * Declares three String getters for implementers to supply.
 */
package com.talrevo.android.nectar.handler;

public interface IStats {
	public String getStatsSpoId();
	public String getStatsPageId();
	public String getIdField();
}
