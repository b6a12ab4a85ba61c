/*
 * Shows each chapter's name in a one-line platform list row. It reads the list reference it was
 * given, so changes its owner makes to that list show up after notifyDataSetChanged.
 */
package com.misarex.baicelearning.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.misarex.baicelearning.model.ScormChapterEntity;

import java.util.ArrayList;

/**
 * SCORM播放页的章节名称列表，与Activity共用同一个data
 */
public class WebChapterAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ScormChapterEntity> data;

	public WebChapterAdapter(Context context, ArrayList<ScormChapterEntity> data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		// A null list shows no rows.
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int index) {
		return data.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates against the parent without attaching, so the ListView keeps control of layout
		// params; recycled rows are reused as they are and only their text changes.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(data
				.get(position).getName());
		return convertView;
	}
}
