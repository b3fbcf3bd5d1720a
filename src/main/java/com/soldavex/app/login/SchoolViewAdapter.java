/*
 * Adapts a list of school rows to the school_list_row layout, filling each row's name and address
 * text views.
 */
package com.soldavex.app.login;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldavex.app.R;
import com.soldavex.app.include.ImageLoader;

import java.util.ArrayList;

public class SchoolViewAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<Object> data;
	private LayoutInflater inflater = null;
	public ImageLoader imageLoader;

	/**
	 * Each element of d must be a list whose index 1 is the school name and index 2 the address,
	 * both Strings.
	 */
	public SchoolViewAdapter(Activity act, ArrayList<Object> d) {
		activity = act;
		data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(act.getApplicationContext());
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position rather than the row; SchoolViewList reads rows from its own list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// Recycled rows are reused as they are. Both text views are overwritten below, so no stale
		// text remains.
		if (convertView == null)
			vi = inflater.inflate(R.layout.school_list_row, null);
		ArrayList<?> c = (ArrayList<?>)data.get(position);

		String sch_name = (String) c.get(1);
		String addr = (String) c.get(2);
		
		TextView tv_sch_name = (TextView) vi.findViewById(R.id.sch_name);
		TextView tv_addr = (TextView) vi.findViewById(R.id.sch_address);
		
		tv_sch_name.setText(sch_name);
		tv_addr.setText(addr);
		
				
		return vi;
	}
}
