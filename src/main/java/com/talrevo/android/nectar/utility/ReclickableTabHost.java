/*
 * Keeps its own copy of the tab-change listener so that selecting the tab already shown calls
 * onTabChanged with the current tag instead of reaching TabHost; with no listener set, the call
 * falls through to TabHost.
 */
package com.talrevo.android.nectar.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * TabHost that reports a tap on the tab already shown to its OnTabChangeListener too.
 */
public class ReclickableTabHost extends TabHost {

	private OnTabChangeListener mListener;

	public ReclickableTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnTabChangedListener(OnTabChangeListener listener) {
		super.setOnTabChangedListener(listener);
		mListener = listener;
	}

	@Override
	public void setCurrentTab(int index) {
		if (index == getCurrentTab() && mListener != null) {
			mListener.onTabChanged(getCurrentTabTag());
		} else {
			super.setCurrentTab(index);
		}
	}
}
