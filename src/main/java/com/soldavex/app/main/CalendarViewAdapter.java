/*
 * Turns a list of Calendar events into list rows, with a month header shown above the first row
 * only. Each row shows the day of the month, the weekday, the type and the title, and the day and
 * weekday are coloured differently when the event falls on today. The rows come from the public
 * data list, which CalendarViewList replaces before calling notifyDataSetChanged.
 */
package com.soldavex.app.main;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.soldavex.app.R;
import com.soldavex.app.include.Formatter;
import com.soldavex.app.include.Language;
import com.soldavex.app.session.Calendar;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CalendarViewAdapter extends BaseAdapter {
	private Activity activity;	
	/**
	 * Public so the owner can swap in another month's list; elements must be Calendar objects
	 * because getView casts them.
	 */
	public ArrayList<Object> data;
	private LayoutInflater inflater = null;
	
	public CalendarViewAdapter(Activity a, ArrayList<Object> list) {
        activity = a;
        data = list;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        // A recycled row is reused, and each property set below is set in both branches, so
        // nothing from the row's previous use stays visible.
        if(convertView==null)
            vi = inflater.inflate(R.layout.calendar_list_row, null);
                
        Calendar cal = (Calendar) data.get(position);
      
        if (cal!=null) {
        	Date now = new Date();
        	// cal.date is a string whose first ten characters are expected in yyyy-MM-dd form; the
        	// parsed Date feeds the header and the weekday.
        	Date date = Formatter.formatDateWithString(cal.date);
        	
        	if (position == 0) {
        		vi.findViewById(R.id.list_section).setVisibility(View.VISIBLE);
        		TextView dateText = (TextView)vi.findViewById(R.id.section_datetime);
        		dateText.setTextColor(activity.getResources().getColor(R.color.main_stitle));
        		dateText.setShadowLayer(1, 0, 0, activity.getResources().getColor(R.color.main_stitle));
        		
        		// the month shown is the one of the list, which holds a single month
        		if (Language.getLang()==0) {
        			// English uses plain year-month digits; other languages add the month word
        			// from resources after the month digits.
        			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
        			dateText.setText(sdf.format(date));
        		} else {
        			SimpleDateFormat sdf = new SimpleDateFormat(MessageFormat.format("yyyy MM{0}",activity.getString(R.string.month)));
        			dateText.setText(sdf.format(date));
        		}
        	} else {
        		vi.findViewById(R.id.list_section).setVisibility(View.GONE);
        	}
        	
            TextView day = (TextView)vi.findViewById(R.id.day);         
            TextView week = (TextView)vi.findViewById(R.id.week);
            TextView type = (TextView)vi.findViewById(R.id.type);
            TextView title = (TextView)vi.findViewById(R.id.title);
            
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            
            // Compares today's yyyy-MM-dd text with the event's date prefix, so the time of day
            // plays no part.
            if (sdf.format(now).equals(cal.date.substring(0, 10))) {
            	day.setTextColor(activity.getResources().getColor(R.color.cal_today_txt));
            	week.setTextColor(activity.getResources().getColor(R.color.cal_today_txt));
            } else {
            	// the type text is never highlighted, so it has the plain colour
            	day.setTextColor(type.getTextColors());
            	week.setTextColor(type.getTextColors());
            }

            // Characters 8 and 9 of a yyyy-MM-dd prefix are the two-digit day.
            day.setText(cal.date.substring(8, 10));
            
            // Pattern E gives the short weekday name in the default locale.
            sdf = new SimpleDateFormat("E");
            String w = sdf.format(date);
            week.setText(w);
            type.setText(cal.type);
            title.setText(cal.title);
        } else {
        	vi = null;
        }                
        return vi;
    }
}
