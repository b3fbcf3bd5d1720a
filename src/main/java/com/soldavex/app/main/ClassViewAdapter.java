/*
 * Adapts a fixed array of any objects to single-choice rows, showing each through toString. The
 * checked row is held here in selected rather than by the ListView, and setSelected redraws the
 * list after changing it. The starting value, -1, leaves every row unchecked.
 */
package com.soldavex.app.main;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

/**
 * Rows of the teacher's class dialog; the chosen class is shown checked.
 */
public class ClassViewAdapter extends BaseAdapter
{
	private Activity activity;
	private Object[] data;
	private int selected = -1;

	public ClassViewAdapter(Activity activity, Object[] data)
	{
		this.activity = activity;
		this.data = data;
	}

	public void setSelected(int position)
	{
		selected = position;
		notifyDataSetChanged();
	}

	public int getCount()
	{
		return data.length;
	}

	public Object getItem(int position)
	{
		return data[position];
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row has both its text and its check state set again, so nothing shows over
		// from its earlier position.
		CheckedTextView row = (CheckedTextView) (convertView != null ? convertView : LayoutInflater.from(activity)
				.inflate(android.R.layout.simple_list_item_single_choice, parent, false));
		row.setText(data[position].toString());
		row.setChecked(position == selected);
		return row;
	}
}
