/*
 * Wraps the inflated quickaction layout in a popup window and adds one inflated action_item row
 * per ActionItem to its tracks container. Tapping a row closes the window, then hands the row's
 * index to the listener, which is read only at tap time and so may be set before or after items
 * are added.
 */
package com.talrevo.android.nectar.UI;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talrevo.android.nectar.R;

/**
 * Quick-action menu: a popup under its anchor that lists the action items (icon and title).
 * A tap on an item, or outside the popup, closes it.
 */
public class Menu {

	public interface OnActionItemClickListener {
		void onItemClick(int pos);
	}

	private final LayoutInflater mInflater;
	private final View mRootView;
	private final ViewGroup mTrack;
	private final PopupWindow mWindow;
	private OnActionItemClickListener mListener;

	public Menu(Context context) {
		mInflater = LayoutInflater.from(context);
		mRootView = mInflater.inflate(R.layout.quickaction, null);
		mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);
		// The last argument makes the window focusable; with outside touch enabled below, a touch
		// outside the popup dismisses it.
		mWindow = new PopupWindow(mRootView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mWindow.setOutsideTouchable(true);
		mWindow.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.violaScuro)));
		mWindow.setAnimationStyle(R.style.Animations_PopDownMenu_Left);
	}

	public void addActionItem(ActionItem action) {
		View item = mInflater.inflate(R.layout.action_item, mTrack, false);
		((ImageView) item.findViewById(R.id.iv_icon)).setImageDrawable(action.getIcon());
		((TextView) item.findViewById(R.id.tv_title)).setText(action.getTitle());

		// Read before addView, so the first item gets 0 and the third gets 2; this matches the
		// track position as long as no row is removed.
		final int pos = mTrack.getChildCount();
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mWindow.dismiss();
				if (mListener != null) {
					mListener.onItemClick(pos);
				}
			}
		});
		mTrack.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}
}
