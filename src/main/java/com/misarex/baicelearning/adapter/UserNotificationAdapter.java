/*
 * Binds notification messages to list rows. Each row has a full-width left content area and a
 * right area whose width is set at construction. getView inflates a row once and caches its child
 * views in a ViewHolder stored as the view's tag. On every call it then resets both areas' layout
 * params, rebinds the right-area click to the current position, shows or hides the unread marker,
 * and loads the icon with Picasso. Right-area clicks go to the listener last passed to
 * setOnRightItemClickListener, if any.
 */
package com.misarex.baicelearning.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.misarex.baicelearning.R;
import com.misarex.baicelearning.model.UserNotificationMessage;

import java.util.List;

public class UserNotificationAdapter extends BaseAdapter {

	private Context mContext = null;
	private List<UserNotificationMessage> mList;
	/**
	 * Width in pixels, passed unchanged as the right area's layout width.
	 */
	private int mRightWidth = 0;
	private boolean mSingleLine = true;
	private onRightItemClickListener mListener = null;

	public UserNotificationAdapter(Context ctx, List<UserNotificationMessage> list, int rightWidth, boolean singleLine) {
		mContext = ctx;
		mList = list;
		mRightWidth = rightWidth;
		mSingleLine = singleLine;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		// The row id is the position, so ids shift when the list changes.
		return arg0;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder holder;
		if (v == null) {
			v = LayoutInflater.from(mContext).inflate(R.layout.list_item_sgm_home_user_notification, parent, false);
			holder = new ViewHolder();
			holder.item_left = (LinearLayout) v.findViewById(R.id.item_left);
			holder.item_right = (RelativeLayout) v.findViewById(R.id.item_right);
			holder.iv_icon = (ImageView) v.findViewById(R.id.iv_icon);
			holder.tv_msg = (TextView) v.findViewById(R.id.tv_msg);
			// Set only when a row is first inflated, because recycled rows keep the holder's
			// views.
			holder.tv_msg.setSingleLine(mSingleLine);
			holder.item_right_txt = (TextView) v.findViewById(R.id.item_right_txt);
			holder.new_indicator = (ImageView) v.findViewById(R.id.new_indicator);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		holder.item_left.setLayoutParams(lp1);

		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(mRightWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		holder.item_right.setLayoutParams(lp2);

		// A fresh listener on every bind captures the current position, so a recycled row never
		// reports the position it showed before.
		holder.item_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onRightItemClick(v, position);
				}
			}
		});

		// getCount returns 0 for a null list, so getView is not reached without one.
		UserNotificationMessage message = mList.get(position);
		// Both branches set visibility because a recycled row may still hold the previous
		// message's state. INVISIBLE keeps the marker's space so text does not shift.
		if (message.isHasRead()) {
			holder.new_indicator.setVisibility(View.INVISIBLE);
		} else {
			holder.new_indicator.setVisibility(View.VISIBLE);
		}

		holder.tv_msg.setText(message.getContent());
		// An empty URL becomes null, because Picasso rejects an empty path but shows only the
		// placeholder for a null one.
		Picasso.with(mContext).load(TextUtils.isEmpty(message.getIconUrl()) ? null : message.getIconUrl()).placeholder(R.drawable.notification_icon_message).into(holder.iv_icon);
		return v;
	}

	public void setOnRightItemClickListener(onRightItemClickListener listener) {
		mListener = listener;
	}

	public interface onRightItemClickListener {
		void onRightItemClick(View v, int position);
	}

	/**
	 * Caches the row's child views so findViewById runs once per inflated row.
	 */
	static class ViewHolder {
		LinearLayout item_left;
		RelativeLayout item_right;
		TextView item_right_txt;
		ImageView iv_icon;
		ImageView new_indicator;
		TextView tv_msg;
	}

}
