/*
 * Builds the rows of a mixed list that shows attendance records, homework and messages, each row
 * optionally headed by a section bar. Every element of data is itself a list holding a section
 * title, a section date-time string, an Integer row type and a payload object, in that order.
 * getView reads the type, inflates a new row layout on every call and hands the row to one of four
 * setters, each of which fills the section bar first and then the payload fields. The constructor
 * computes the column width w once, and setAttendView applies it to each attendance row it fills.
 */
package com.soldavex.app.main;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldavex.app.R;
import com.soldavex.app.include.DisplayParams;
import com.soldavex.app.include.Formatter;
import com.soldavex.app.include.ImageLoader;
import com.soldavex.app.include.Utils;
import com.soldavex.app.session.Attend;
import com.soldavex.app.session.Homework;
import com.soldavex.app.session.Message;

import java.util.ArrayList;
import java.util.Date;

public class MainViewAdapter extends BaseAdapter {

    /**
     * Source of resources, strings and system services for every row this adapter fills.
     */
    private Activity activity;
    private LayoutInflater inflater = null;
    /**
     * Loads message icons from the icon value of a Message into an ImageView; created once in the
     * constructor from the application context.
     */
    public ImageLoader imageLoader; 
    /**
     * Each element must be a list of at least four items: String section title, String section
     * date-time, Integer type, then an Attend, Homework or Message payload (or null); getView
     * casts each item without checking.
     */
    public ArrayList<Object> data;
    /**
     * Pixel width given to the title and in-time views of attendance rows; fixed at construction,
     * so it is not recomputed if the screen width changes while the adapter is in use.
     */
    private int w;
    
    /**
     * Keeps the activity and the shared data list, gets the layout inflater and image loader, and
     * derives w from the current display width.
     */
    public MainViewAdapter(Activity a, ArrayList<Object> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater)activity.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getApplicationContext());
        
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Reads the current display size in pixels into outMetrics; widthPixels is the only value
        // used.
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int screenWidth = outMetrics.widthPixels;
        int headWidth = Utils.dip2px(55f, DisplayParams.getInstance(activity).scale);
        // Half of the width left beside a 55dp head column, minus a further 10dp; for example, if
        // dip2px gives 165 for 55dp and 30 for 10dp on a 1080-pixel-wide screen, w = (1080 - 165)
        // / 2 - 30 = 427 (integer division).
        w = (screenWidth - headWidth) / 2 - Utils.dip2px(10f, DisplayParams.getInstance(activity).scale);
    }

    /**
     * One row per element of data, so a null data list throws here.
     */
    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself rather than the entry, so callers of getItem receive an Integer
     * index, not the row's payload.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Picks the row layout from the type stored at index 2 of the entry: 7 gives an attendance
     * row, 8 a no-card attendance row, 1 a homework row and any other value a message row;
     * convertView is not used, so every call inflates a new view.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi;
        ArrayList<?> arr= (ArrayList<?>) data.get(position);
        String section_title_str = (String)arr.get(0);
        String section_datetime_str = (String)arr.get(1);
        // A null type makes the comparisons below throw, since each == against an int literal
        // unboxes the Integer.
        Integer type = (Integer)arr.get(2);
        
        if (type == 7) {
            // Inflating with a null parent means the row's root layout parameters are not taken
            // from the list.
            vi = inflater.inflate(R.layout.attend_list_row, null);
            setAttendView(vi, (Attend)arr.get(3), section_title_str, section_datetime_str);
        } else if (type == 8) {
            vi = inflater.inflate(R.layout.no_card_attend_list_row, null);
            setNoCardAttendView(vi, (Attend)arr.get(3), section_title_str, section_datetime_str);
        } else {
            // Homework and messages share the main_list_row layout, so setHWView and setView both
            // look up the same view ids.
            vi = inflater.inflate(R.layout.main_list_row, null);
            if (type == 1) {
                setHWView(vi, (Homework)arr.get(3), section_title_str, section_datetime_str);
            } else {
                try {
                    // A null payload is passed through so setView can draw the "no result"
                    // placeholder row.
                    setView(vi, (arr.get(3) != null)?(Message)arr.get(3):null, section_title_str, section_datetime_str);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return vi;
    }
    

    /**
     * Fills an attendance row with the section bar, a coloured status header, session, in and out
     * times, and either a remark or a footer line.
     */
    public View setAttendView(View vi, Attend attend, String section_title_str, String section_datetime_str) {
        Resources rs = activity.getResources();
        RelativeLayout section = (RelativeLayout) vi.findViewById(R.id.list_section);
        TextView section_title = (TextView) vi.findViewById(R.id.section_title);
        TextView section_datetime = (TextView) vi.findViewById(R.id.section_datetime);
        
        // The section bar is shown only for a non-null, non-empty title; otherwise it is removed
        // from layout with GONE.
        if (section_title_str != null && !section_title_str.equals("")) {
            section.setVisibility(View.VISIBLE);
            // A title equal to either "previous" section string gets the late background and
            // due-date text colour; every other title gets the normal section colours.
            if (section_title_str.equals(rs.getText(R.string.section_previous)) || section_title_str.equals(rs.getText(R.string.section_previous_hw))) {
                section.setBackgroundResource(R.color.section_bg_late);
                section_title.setTextColor(rs.getColor(R.color.hw_stitle_due));
            } else {
                section.setBackgroundResource(R.color.section_bg);
                section_title.setTextColor(rs.getColor(R.color.main_stitle));
            }
            section_title.setShadowLayer(1, 0, 0, rs.getColor(R.color.main_stitle_sd));
            section_datetime.setTextColor(rs.getColor(R.color.main_sdate));
            section_datetime.setShadowLayer(1, 0, 0, rs.getColor(R.color.main_stitle_sd));
            section_title.setText(section_title_str);
            section_datetime.setText(section_datetime_str);
        } else {
            section.setVisibility(View.GONE);
        }
        
        // With a null attend only the section bar is filled and the attendance views keep their
        // layout defaults.
        if (attend != null) {
            TextView attend_status = (TextView) vi.findViewById(R.id.attend_status);
            TextView attend_time_period = (TextView) vi.findViewById(R.id.attend_time_period);
            TextView attend_title = (TextView) vi.findViewById(R.id.attend_title);
            TextView attend_time = (TextView) vi.findViewById(R.id.attend_time);
            TextView attend_time1 = (TextView) vi.findViewById(R.id.attend_time1);
            ImageView attend_footer_line = (ImageView) vi.findViewById(R.id.attend_footer_line);
            LinearLayout attend_remark_layout = (LinearLayout) vi.findViewById(R.id.attend_remark_layout);
            LinearLayout attend_header_layout = (LinearLayout) vi.findViewById(R.id.attend_header_layout);
            TextView attend_remark = (TextView) vi.findViewById(R.id.attend_remark);
            
            // The title and in-time views each get width w, so the two columns share the space
            // next to the head column evenly.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)attend_title.getLayoutParams();
            lp.width = w;
            attend_title.setLayoutParams(lp);
            
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams)attend_time.getLayoutParams();
            lp1.width = w;
            attend_time.setLayoutParams(lp1);
            
            // Status codes P, A, L and E choose the label and header background; any other code,
            // including null, leaves both as the layout defines them.
            if ("P".equals(attend.status)) {
                attend_status.setText(rs.getText(R.string.attend));
                attend_header_layout.setBackgroundResource(R.drawable.attend_statusbase_1);
            } else if ("A".equals(attend.status)) {
                attend_status.setText(rs.getText(R.string.absent));
                attend_header_layout.setBackgroundResource(R.drawable.attend_statusbase_2);
            } else if ("L".equals(attend.status)) {
                attend_status.setText(rs.getText(R.string.late));
                attend_header_layout.setBackgroundResource(R.drawable.attend_statusbase_3);
            } else if ("E".equals(attend.status)) {
                attend_status.setText(rs.getText(R.string.leave_early));
                attend_header_layout.setBackgroundResource(R.drawable.attend_statusbase_4);
            }
            
            attend_time_period.setText(attend.session);
            attend_time.setText(attend.inTime);
            attend_time1.setText(attend.outTime);
            // Remark and footer line are mutually exclusive: a non-empty remark shows the remark
            // block and hides the line, otherwise the line shows and the remark block is hidden.
            if (attend.remark != null && !"".equals(attend.remark)) {
                attend_remark_layout.setVisibility(View.VISIBLE);
                attend_footer_line.setVisibility(View.GONE);
                attend_remark.setText(attend.remark);
            } else {
                attend_remark_layout.setVisibility(View.GONE);
                attend_footer_line.setVisibility(View.VISIBLE);
            }
        }
        
        return vi;
    }
    
    /**
     * Same section handling as setAttendView, but for a row without in and out times: the status
     * drawable goes on the status text itself and the session is written into the title view, with
     * no width adjustment.
     */
    public View setNoCardAttendView(View vi, Attend attend, String section_title_str, String section_datetime_str) {
        Resources rs = activity.getResources();
        RelativeLayout section = (RelativeLayout) vi.findViewById(R.id.list_section);
        TextView section_title = (TextView) vi.findViewById(R.id.section_title);
        TextView section_datetime = (TextView) vi.findViewById(R.id.section_datetime);
        
        if (section_title_str != null && !section_title_str.equals("")) {
            section.setVisibility(View.VISIBLE);
            if (section_title_str.equals(rs.getText(R.string.section_previous)) || section_title_str.equals(rs.getText(R.string.section_previous_hw))) {
                section.setBackgroundResource(R.color.section_bg_late);
                section_title.setTextColor(rs.getColor(R.color.hw_stitle_due));
            } else {
                section.setBackgroundResource(R.color.section_bg);
                section_title.setTextColor(rs.getColor(R.color.main_stitle));
            }
            section_title.setShadowLayer(1, 0, 0, rs.getColor(R.color.main_stitle_sd));
            section_datetime.setTextColor(rs.getColor(R.color.main_sdate));
            section_datetime.setShadowLayer(1, 0, 0, rs.getColor(R.color.main_stitle_sd));
            section_title.setText(section_title_str);
            section_datetime.setText(section_datetime_str);
        } else {
            section.setVisibility(View.GONE);
        }
        
        // A null attend leaves the row with only its section bar filled.
        if (attend != null) {
            TextView attend_status = (TextView) vi.findViewById(R.id.attend_status);
            TextView attend_title = (TextView) vi.findViewById(R.id.attend_title);
            ImageView attend_footer_line = (ImageView) vi.findViewById(R.id.attend_footer_line);
            LinearLayout attend_remark_layout = (LinearLayout) vi.findViewById(R.id.attend_remark_layout);
            TextView attend_remark = (TextView) vi.findViewById(R.id.attend_remark);
            
            // Unknown status codes leave the status text and its background unchanged.
            if ("P".equals(attend.status)) {
                attend_status.setText(rs.getText(R.string.attend));
                attend_status.setBackgroundResource(R.drawable.attend_statusbase_1);
            } else if ("A".equals(attend.status)) {
                attend_status.setText(rs.getText(R.string.absent));
                attend_status.setBackgroundResource(R.drawable.attend_statusbase_2);
            } else if ("L".equals(attend.status)) {
                attend_status.setText(rs.getText(R.string.late));
                attend_status.setBackgroundResource(R.drawable.attend_statusbase_3);
            } else if ("E".equals(attend.status)) {
                attend_status.setText(rs.getText(R.string.leave_early));
                attend_status.setBackgroundResource(R.drawable.attend_statusbase_4);
            }
            
            attend_title.setText(attend.session);
            // As in setAttendView, exactly one of remark block and footer line is visible.
            if (attend.remark != null && !"".equals(attend.remark)) {
                attend_remark_layout.setVisibility(View.VISIBLE);
                attend_footer_line.setVisibility(View.GONE);
                attend_remark.setText(attend.remark);
            } else {
                attend_remark_layout.setVisibility(View.GONE);
                attend_footer_line.setVisibility(View.VISIBLE);
            }
        }
        
        return vi;
    }

    /**
     * Fills a message row, or, when m is null, turns the row into a centred "no result"
     * placeholder.
     */
    public View setView(View vi, Message m, String section_title_str, String section_datetime_str) {
        Resources rs = activity.getResources();
        
        RelativeLayout section = (RelativeLayout) vi.findViewById(R.id.list_section);
        TextView section_title = (TextView) vi.findViewById(R.id.section_title);
        TextView section_datetime = (TextView) vi.findViewById(R.id.section_datetime);
        
        TextView header = (TextView) vi.findViewById(R.id.header);
        TextView title = (TextView) vi.findViewById(R.id.title);
        TextView datetime = (TextView) vi.findViewById(R.id.datetime);
        ImageView icon = (ImageView) vi.findViewById(R.id.icon);
        ImageView status = (ImageView) vi.findViewById(R.id.status);
        ImageView arrow = (ImageView) vi.findViewById(R.id.arrow);
        RelativeLayout bg = (RelativeLayout) vi.findViewById(R.id.list_bg);
        ImageView messageIcon = (ImageView) vi.findViewById(R.id.message_icon);
        // Unlike the attendance rows, message section bars always use the normal section colours,
        // whatever the title.
        if (section_title_str != null && !section_title_str.equals("")) {
            section.setVisibility(View.VISIBLE);
            section.setBackgroundResource(R.color.section_bg);
            section_title.setTextColor(rs.getColor(R.color.main_stitle));
            section_title.setShadowLayer(1, 0, 0, rs.getColor(R.color.main_stitle_sd));
            section_datetime.setTextColor(rs.getColor(R.color.main_sdate));
            section_datetime.setShadowLayer(1, 0, 0, rs.getColor(R.color.main_stitle_sd));
            section_title.setText(section_title_str);
            section_datetime.setText(section_datetime_str);
        } else {
            section.setVisibility(View.GONE);
        }
        
        // Placeholder case: header, date, icons and arrow are hidden so only the centred no-result
        // text remains.
        if (m == null) {
            header.setVisibility(View.GONE);
            datetime.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
            arrow.setVisibility(View.GONE);            
            bg.setBackgroundResource(R.color.main_bg_color);
            title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            title.setTextColor(rs.getColor(R.color.list_noresult));
            title.setText(activity.getString(R.string.list_no_result));
        } else {
            header.setVisibility(View.VISIBLE);
            datetime.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
            status.setVisibility(View.VISIBLE);
            arrow.setVisibility(View.VISIBLE);
            title.setGravity(Gravity.LEFT);
            
            header.setTextColor(rs.getColor(R.color.pm_cheader_read));
            datetime.setTextColor(rs.getColor(R.color.pm_cheader_read));
            
            // Only the exact status "unread" gets the highlighted look; any other value is drawn
            // as read, and a null status throws.
            if (m.status.equals("unread")) {
                title.setTextColor(rs.getColor(R.color.pm_ctitle_read));
                status.setImageResource(R.drawable.status_blue);
                bg.setBackgroundResource(R.drawable.list_message_selector);
                arrow.setImageResource(R.drawable.arrow_orange);
            } else {
                title.setTextColor(rs.getColor(R.color.pm_cheader_read));
                status.setImageResource(R.drawable.status_off);
                bg.setBackgroundResource(R.drawable.list_main_selector);
                arrow.setImageResource(R.drawable.arrow_blue);
            }
            
            // Runs after the read/unread branch, so an "unreplied" or "replied" value replaces the
            // status dot with a reply icon; other values keep the dot.
            if (m.replyStatus != null && m.replyStatus.equals("unreplied")) {
                status.setImageResource(R.drawable.reply_ico_reply);
            } else if (m.replyStatus != null && m.replyStatus.equals("replied")) {
                status.setImageResource(R.drawable.reply_ico_done);
            }
            
            // The module selects the header text and large icon; an unknown module keeps the
            // layout's own header and icon, and a null module throws.
            if (m.module.equals("personalMsg")) {
                header.setText(rs.getText(R.string.messgae_title));
                icon.setImageResource(R.drawable.icon_message_l);
            } else if (m.module.equals("parentNotice")) {
                header.setText(rs.getText(R.string.notice_title));
                icon.setImageResource(R.drawable.icon_notice_l);
            } else if (m.module.equals("bulletin")) {
                header.setText(rs.getText(R.string.bulletin_title));
                icon.setImageResource(R.drawable.icon_bulletin_l);
            }
            
            
            // The null check lets this method work with a row layout that has no message_icon
            // view.
            if (messageIcon != null) {
                // The icon view is shown and loaded only for a non-null, non-empty icon value;
                // otherwise it is hidden.
                if (m.icon != null && !"".equals(m.icon)) {
                    messageIcon.setVisibility(View.VISIBLE);
                    imageLoader.DisplayImage(m.icon, messageIcon);
                } else {
                    messageIcon.setVisibility(View.GONE);
                }
            }
            
            // The title is rendered as HTML, so markup in it appears styled instead of as raw
            // tags.
            title.setText(Html.fromHtml(m.title));
            
            // The stored date string is parsed into a Date by Formatter and then formatted back to
            // the display string shown in the row.
            Date date = Formatter.formatDateWithString(m.date);
            String dateStr = Formatter.formatDateToString(date);
            datetime.setText(dateStr);
            
        }
        
        return vi;
    }

    /**
     * Fills a homework row in the shared main_list_row layout; a null homework leaves every
     * content view as the layout defines it, with no placeholder text.
     */
    public View setHWView(View vi, Homework h, String section_title_str, String section_datetime_str) {
        Resources rs = activity.getResources();
        
        RelativeLayout section = (RelativeLayout) vi.findViewById(R.id.list_section);
        TextView section_title = (TextView) vi.findViewById(R.id.section_title);
        TextView section_datetime = (TextView) vi.findViewById(R.id.section_datetime);
        
        TextView header = (TextView) vi.findViewById(R.id.header);
        TextView title = (TextView) vi.findViewById(R.id.title);
        TextView datetime = (TextView) vi.findViewById(R.id.datetime);
        ImageView icon = (ImageView) vi.findViewById(R.id.icon);
        ImageView status = (ImageView) vi.findViewById(R.id.status);
        ImageView arrow = (ImageView) vi.findViewById(R.id.arrow);
        RelativeLayout bg = (RelativeLayout) vi.findViewById(R.id.list_bg);
        
        // Section date-time here uses the title colour, not main_sdate as in the other setters,
        // and the section background is not set.
        if (section_title_str != null && !section_title_str.equals("")) {
            section.setVisibility(View.VISIBLE);
            section_title.setTextColor(rs.getColor(R.color.main_stitle));
            section_title.setShadowLayer(1, 0, 0, rs.getColor(R.color.main_stitle_sd));
            section_datetime.setTextColor(rs.getColor(R.color.main_stitle));
            section_datetime.setShadowLayer(1, 0, 0, rs.getColor(R.color.main_stitle_sd));
            section_title.setText(section_title_str);
            section_datetime.setText(section_datetime_str);
        } else {
            section.setVisibility(View.GONE);
        }
        
        if (h != null) {
            header.setVisibility(View.VISIBLE);
            datetime.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the status icon's space so the title lines up with
            // message rows.
            status.setVisibility(View.INVISIBLE);
            arrow.setVisibility(View.VISIBLE);
            title.setGravity(Gravity.LEFT);
            
            header.setTextColor(rs.getColor(R.color.main_cheader_unread));
            datetime.setTextColor(rs.getColor(R.color.main_cheader_unread));
            title.setTextColor(rs.getColor(R.color.main_ctitle_unread));
            
            // Header is the homework label, a full-width colon and the subject, e.g. label plus
            // "：" plus "Math".
            header.setText(rs.getText(R.string.homework_title) + "：" +  h.subject);
            icon.setImageResource(R.drawable.icon_homework_l);
            
            bg.setBackgroundResource(R.drawable.list_main_selector);
            arrow.setImageResource(R.drawable.arrow_blue);
            
            title.setText(h.title);
            
            // Same parse-then-format round trip as for messages, applied to the homework date
            // string.
            Date date = Formatter.formatDateWithString(h.date);
            String dateStr = Formatter.formatDateToString(date);
            datetime.setText(dateStr);
        }
        return vi;
    }
    
}
