package com.talrevo.android.nectar.UI;

import android.graphics.drawable.Drawable;

/**
 * An item of the quick-action menu: a title and an icon.
 */
public class ActionItem {
	/**
	 * Both fields stay null until set; Menu passes them to the item's views unchecked.
	 */
	private String title;
	private Drawable icon;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}
}
