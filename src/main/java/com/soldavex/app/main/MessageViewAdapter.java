/*
 * Feeds a message list. Each entry of data is itself a list: item 0 is a section title, item 1 is
 * a section date text and item 3 is a Message or null. getView inflates a row or reuses one, and
 * shows a section header above it when the title is non-empty. It fills the row from the Message,
 * or shows a centered no-result text when the Message is null. Rows are recycled, so the branches
 * set visibility, color and gravity explicitly instead of relying on the layout's defaults.
 */
package com.soldavex.app.main;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldavex.app.R;
import com.soldavex.app.include.Formatter;
import com.soldavex.app.include.ImageLoader;
import com.soldavex.app.session.Message;

import java.util.ArrayList;
import java.util.Date;

public class MessageViewAdapter extends BaseAdapter{
	private Activity activity;
    /**
     * Public list of per-row lists in the shape described above; getCount and getView read it
     * directly.
     */
    public ArrayList<Object> data;
    private LayoutInflater inflater=null;
    /**
     * Built from the application context and used to load each row's message icon into its
     * ImageView.
     */
    public ImageLoader imageLoader;
    
    public MessageViewAdapter(Activity a, ArrayList<Object> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        // Counts every entry, including no-result entries whose Message is null.
        return data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Casts the entry at position to a list and reads items 0, 1 and 3; item 2 is not used here.
     * An entry with fewer than four items throws.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;
        Resources rs = activity.getResources();
        
        // Get data for current record
    	ArrayList<Object> messageView = (ArrayList<Object>) data.get(position);
		
    	// Get data for section
    	String section_title_str = (String) messageView.get(0);
		String section_datetime_str = (String) messageView.get(1);
		Message m = (Message) messageView.get(3);
		
		// convertView is reused when it is given, so all views below are looked up again and
		// restyled for this position.
		if(convertView==null) vi = inflater.inflate(R.layout.message_list_row, null);
		
		// Setup tags
		RelativeLayout section = (RelativeLayout) vi.findViewById(R.id.list_section);
    	TextView section_title = (TextView) vi.findViewById(R.id.section_title);
    	TextView section_datetime = (TextView) vi.findViewById(R.id.section_datetime);
    	TextView header = (TextView) vi.findViewById(R.id.header);
		TextView title = (TextView) vi.findViewById(R.id.title);
		TextView datetime = (TextView) vi.findViewById(R.id.datetime);
		ImageView status = (ImageView) vi.findViewById(R.id.status);
		RelativeLayout bg =(RelativeLayout) vi.findViewById(R.id.list_bg);
		ImageView messageIcon = (ImageView) vi.findViewById(R.id.message_icon);
		
		// A null or empty section title hides the section band, so only the first row of a group
		// carries it.
		if(section_title_str != null && !section_title_str.equals("")){
			section.setVisibility(View.VISIBLE);	
			section.setBackgroundResource(R.color.section_bg);
			
			section_title .setTextColor(rs.getColor(R.color.main_stitle));
			section_title.setShadowLayer(1, 0, 0, rs.getColor(R.color.main_stitle_sd));
			
			section_datetime.setTextColor(rs.getColor(R.color.main_sdate));
			section_datetime.setShadowLayer(1, 0, 0, rs.getColor(R.color.main_stitle_sd));
			
			section_title.setText(section_title_str);
			section_datetime.setText(section_datetime_str);
		} else {
			section.setVisibility(View.GONE);
		}
		
		// a personal message row hides its title, so a recycled row shows it again
		title.setVisibility(View.VISIBLE);
		// Check data is null or not
		if (m == null) {
			// With no Message the row turns into a placeholder that has a plain background, a
			// centered title and the no-result string.
			header.setVisibility(View.GONE);
			datetime.setVisibility(View.GONE);
			status.setVisibility(View.GONE);
			messageIcon.setVisibility(View.GONE);
			
			bg.setBackgroundResource(R.color.main_bg_color);
			
			title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			title.setTextColor(rs.getColor(R.color.list_noresult));
			title.setText(activity.getString(R.string.list_no_result));
		} else {
			header.setVisibility(View.VISIBLE);
			datetime.setVisibility(View.VISIBLE);
			status.setVisibility(View.VISIBLE);
			title.setGravity(Gravity.LEFT);
		
		
		    /*---- Begin set style for Header --- */
			header.setTextColor(rs.getColor(R.color.main_ctitle_unread));

			/* Set selector for list background */
			bg.setBackgroundResource(R.drawable.list_main_selector);

		    /*---- Begin set style for message Date --- */
			datetime.setTextColor(rs.getColor(R.color.pm_cheader_read));
			title.setTextColor(rs.getColor(R.color.pm_cheader_read));

			// Read state picks the base dot. A reply status below replaces that icon, so an unread
			// message that is marked replied shows the done icon and not the blue dot.
			if (m.status.equals("unread")) { // Check unread status
				status.setImageResource(R.drawable.status_blue);
			} else {
				status.setImageResource(R.drawable.status_off);
			}
			
			// Check Reply status
			if (m.replyStatus != null && m.replyStatus.equals("unreplied")) {
                header.setTextColor(rs.getColor(R.color.reply_title_header_unreplied));
				status.setImageResource(R.drawable.reply_ico_reply);
			} else if (m.replyStatus != null
					&& m.replyStatus.equals("replied")) {
				status.setImageResource(R.drawable.reply_ico_done);
			}

			// Check received message type
			if (m.module.equals("personalMsg")) {
				// Personal messages hide the content line and let the header wrap to three lines.
				header.setText(rs.getText(R.string.messgae_title));
                title.setVisibility(View.GONE);
				header.setMaxLines(3);
			} else if (m.module.equals("parentNotice")) {
				header.setText(rs.getText(R.string.notice_title));
			} else if (m.module.equals("bulletin")) {
				header.setText(rs.getText(R.string.bulletin_title));
			}
			
			// A null or empty icon hides the image view, so a recycled row does not keep the
			// previous message's icon.
			if (m.icon != null && !"".equals(m.icon)) {
				messageIcon.setVisibility(View.VISIBLE);
                imageLoader.DisplayImage(m.icon, messageIcon);
			}else{
				messageIcon.setVisibility(View.GONE);
			}
			
		    // Title and content may contain HTML markup, and it is shown as styled text.
		    header.setText(Html.fromHtml(m.title));
            title.setText(Html.fromHtml(m.content));

	    	// The stored date string is parsed into a Date by Formatter and then formatted back
	    	// into display text.
	    	Date date = Formatter.formatDateWithString(m.date);
			datetime.setText(Formatter.formatDateToString(date));
		}

		return vi;
    }
}
