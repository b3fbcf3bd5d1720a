/*
 * Shows homework entries as list rows, each optionally under a section header. Every element of
 * data is itself a list: index 0 holds the header title, index 1 the header date text, and index 3
 * a Homework, or null for a "no result" row. getView reuses or inflates a row, sets the header,
 * then fills one of three states: no result, a text row with subject colour, tick and optional
 * attachment button, or an image row loaded through ImageLoader. The attachment button opens
 * MainWebView with the row's link and logs a click. For a teacher viewing every class, rows grow
 * taller to fit a class name, using a base height cached in rowHeight.
 */
package com.soldavex.app.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldavex.app.R;
import com.soldavex.app.include.Formatter;
import com.soldavex.app.include.ImageLoader;
import com.soldavex.app.include.Language;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.Homework;

import java.util.ArrayList;
import java.util.Date;

/*
 * Custom Adapter to change UI and behaviors of list view
 */
public class HomeworkViewAdapter extends BaseAdapter {
	/**
	 * Rows read by getView; each element must be an ArrayList<Object> with at least four entries,
	 * because index 3 is read on every call.
	 */
	public ArrayList<Object> data;
	private LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	private Activity activity;
	/**
	 * Base row height in pixels, captured from the first row shown in teacher all-classes mode; -1
	 * means it has not been captured yet.
	 */
	private int rowHeight = -1;

	public HomeworkViewAdapter(Activity activity, ArrayList<Object> data) {
		this.activity = activity;
		this.data = data;
		inflater = (LayoutInflater) activity
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Built from the application context, so it does not hold a reference to the activity.
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	public int getCount() {
		return data.size();
	}

	/**
	 * Returns the position itself, boxed, rather than the row list held in data.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holds the link and file name for one row and opens them when the row's button is tapped.
	 */
	private class attachmentButtonListener implements View.OnClickListener {
		private String link;
		private String fileName;

		public attachmentButtonListener(String link, String fileName) {
			super();
			this.link = link;
			this.fileName = fileName;
		}

		@SuppressLint("NewApi")
        @Override
		public void onClick(View v) {
			// Goes up two parents from the button to reach the row and find its title, so it
			// depends on how homework_list_row nests the button.
			TextView title = (TextView) ((ViewGroup) v.getParent().getParent())
			        .findViewById(R.id.title);
			int maxLine = title.getMaxLines();
			String titleText = title.getText().toString();
			/* First click on a long collapsed title expands it */
			if (maxLine == 2 && titleText.length() > 32) {
				// Example: a 40-character title still limited to 2 lines is expanded on the first
				// tap and nothing opens; the next tap sees Integer.MAX_VALUE lines and opens the
				// link. A title of 32 characters or fewer opens on the first tap.
				title.setMaxLines(Integer.MAX_VALUE);
				return;
			}
			Intent intent = new Intent(activity.getApplicationContext(),
			        MainWebView.class);
			intent.putExtra("link", link);
			intent.putExtra("fileName", fileName);
			intent.putExtra("name", activity.getString(R.string.homework_title));
			activity.startActivity(intent);
			// The hosting activity must be a MainSlideView, or this cast throws.
			DataManager.saveAction("HomeworkView", "ListItem", DataManager.UserEvent.CLICK,
					((MainSlideView) activity).cUser);
		}
	}

	@SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled convertView keeps whatever visibility, colours and height a previous row gave
		// it, so every branch below sets these again.
		View v = convertView;
		Resources r = activity.getResources();
		ArrayList<Object> tmp = (ArrayList<Object>) data.get(position);

		/* Retrieve Data from Passed List */
		String section_title_str = (String) tmp.get(0);
		String section_datetime_str = (String) tmp.get(1);
		// This local shadows the data field; null selects the "no result" layout.
		Homework data = (Homework) tmp.get(3);

		/* Initialize Reference */
		if (convertView == null)
			v = inflater.inflate(R.layout.homework_list_row, null);

		/* Reference to Layout */
		RelativeLayout section = (RelativeLayout) v
		        .findViewById(R.id.list_section);
		TextView section_title = (TextView) v.findViewById(R.id.section_title);
		TextView section_datetime = (TextView) v
		        .findViewById(R.id.section_datetime);
		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		TextView day = (TextView) v.findViewById(R.id.day);
		TextView month = (TextView) v.findViewById(R.id.month);
		ImageView attachment = (ImageView) v.findViewById(R.id.attachment);
		TextView subject = (TextView) v.findViewById(R.id.subject);
		TextView type = (TextView) v.findViewById(R.id.type);
		TextView title = (TextView) v.findViewById(R.id.title);
		ImageView tick = (ImageView) v.findViewById(R.id.tick);
		Button attachmentButton = (Button) v.findViewById(R.id.image);
		ImageView imageFile = (ImageView) v.findViewById(R.id.image_file);
		RelativeLayout rowLayoutParent = (RelativeLayout) v
		        .findViewById(R.id.list_bg);

		/* Decide if section header should be shown */
		if (section_title_str == null || section_title_str.equals("")) {
			// A null or empty header title hides the header, so rows under the same section show
			// only one header.
			section.setVisibility(View.GONE);
		} else {
			section.setVisibility(View.VISIBLE);

			/* Overdue sections use their own colours */
			if (section_title_str.equals(r
			        .getText(R.string.section_previous))
			        || section_title_str.equals(r
			                .getText(R.string.section_previous_hw))) {
				// A header whose text matches either "previous" string resource gets the late
				// colours.
				section.setBackgroundResource(R.color.section_bg_late);
				section_title.setTextColor(r.getColor(R.color.hw_stitle_due));
			}
			else {
				section.setBackgroundResource(R.color.section_bg);
				section_title.setTextColor(r.getColor(R.color.main_stitle));
			}

			section_title.setShadowLayer(1, 0, 0,
			        r.getColor(R.color.main_stitle_sd));
			section_datetime.setTextColor(r.getColor(R.color.main_sdate));
			section_datetime.setShadowLayer(1, 0, 0,
			        r.getColor(R.color.main_stitle_sd));
			section_title.setText(section_title_str);
			section_datetime.setText(section_datetime_str);
		}

		LinearLayout class_layout = (LinearLayout) v
		        .findViewById(R.id.hw_class_layout);
		/* Display No Result Found if necessary */
		if (data == null) {
			// The no-result row hides every widget except the title, which is centred and carries
			// the no-result message.
			icon.setVisibility(View.GONE);
			day.setVisibility(View.GONE);
			month.setVisibility(View.GONE);
			attachment.setVisibility(View.GONE);
			subject.setVisibility(View.GONE);
			type.setVisibility(View.GONE);
			tick.setVisibility(View.GONE);
			attachmentButton.setVisibility(View.GONE);
			imageFile.setVisibility(View.GONE);
			rowLayoutParent.setBackgroundResource(R.color.main_bg_color);
			title.setGravity(Gravity.CENTER);
			title.setTextColor(r.getColor(R.color.list_noresult));
			title.setVisibility(View.VISIBLE);
			title.setText(r.getString(R.string.list_no_result));

			class_layout.setVisibility(View.GONE);
		}
		/* Display Result if necessary */
		else {
			// Reads static state on HomeworkViewList: only a teacher with the "all" class filter
			// sees the class name line.
			if (HomeworkViewList.selectedClass.equals(Language.getString(R.string.all))
					&& HomeworkViewList.cUser.userType.equals("teacher")) {
				TextView class_name = (TextView) v
				        .findViewById(R.id.hw_class);
				class_layout.setVisibility(View.VISIBLE);
				class_name.setText(data.c);
	
				if(rowHeight == -1){
					rowHeight = rowLayoutParent.getLayoutParams().height;
				}
				// Adds 20/75 of the base height, multiplying before the integer division: a base
				// of 75 gives 95, a base of 150 gives 190. The base comes from rowHeight rather
				// than the current params, so reusing an already enlarged row does not make it
				// grow again.
				rowLayoutParent.getLayoutParams().height = rowHeight + rowHeight * 20/75;

			}
			else{
	
				// Resets a recycled row that may have been enlarged; if no base was ever captured,
				// the layout's own height is left as it is.
				if (rowHeight != -1) {
					rowLayoutParent.getLayoutParams().height = rowHeight ;
				}
				class_layout.setVisibility(View.GONE);
			}

			// Undoes the hiding done for a no-result row that this view may have shown before.
			icon.setVisibility(View.VISIBLE);
			day.setVisibility(View.VISIBLE);
			month.setVisibility(View.VISIBLE);
			attachment.setVisibility(View.VISIBLE);
			subject.setVisibility(View.VISIBLE);
			type.setVisibility(View.VISIBLE);
			title.setVisibility(View.VISIBLE);
			tick.setVisibility(View.VISIBLE);
			attachmentButton.setVisibility(View.VISIBLE);
			imageFile.setVisibility(View.GONE);
			title.setGravity(Gravity.LEFT);
			rowLayoutParent.setBackgroundResource(R.drawable.list_main_selector);
			icon.setImageResource(R.drawable.icon_homework_s);
			day.setTextColor(Color.parseColor("#FF0BAA99"));
			month.setTextColor(Color.parseColor("#FF0BAA99"));

			// The date string is parsed once and then shown as a day label and a day-of-week
			// label.
			Date date = Formatter.formatDateWithString(data.date);
			day.setText(Formatter.formatHDayToString(date));
			month.setText(Formatter.formatDayOfWeekToString(date));

			// Without an image URL the row shows text; with one it shows only the image and the
			// button.
			if (data.imgURL == null || data.imgURL.equals("")) {
				attachment.setVisibility(View.VISIBLE);
				attachmentButton.setVisibility(View.VISIBLE);
				subject.setVisibility(View.VISIBLE);
				type.setVisibility(View.VISIBLE);
				title.setVisibility(View.VISIBLE);
				tick.setVisibility(View.VISIBLE);

				type.setTextColor(r.getColor(R.color.hw_title));
				title.setTextColor(r.getColor(R.color.hw_type));

				// Codes 0 to 9 map to hw_subject1 to hw_subject10; any other value sets no colour,
				// so the subject keeps the colour of the recycled view.
				switch (data.colorCode) {
				case 0:
					subject.setTextColor(r.getColor(R.color.hw_subject1));
					break;
				case 1:
					subject.setTextColor(r.getColor(R.color.hw_subject2));
					break;
				case 2:
					subject.setTextColor(r.getColor(R.color.hw_subject3));
					break;
				case 3:
					subject.setTextColor(r.getColor(R.color.hw_subject4));
					break;
				case 4:
					subject.setTextColor(r.getColor(R.color.hw_subject5));
					break;
				case 5:
					subject.setTextColor(r.getColor(R.color.hw_subject6));
					break;
				case 6:
					subject.setTextColor(r.getColor(R.color.hw_subject7));
					break;
				case 7:
					subject.setTextColor(r.getColor(R.color.hw_subject8));
					break;
				case 8:
					subject.setTextColor(r.getColor(R.color.hw_subject9));
					break;
				case 9:
					subject.setTextColor(r.getColor(R.color.hw_subject10));
					break;
				}

				// Only the exact status "completed" shows the filled tick; null or any other value
				// shows the empty one.
				if (data.status != null && data.status.equals("completed"))
					tick.setImageResource(R.drawable.tick_on);
				else
					tick.setImageResource(R.drawable.tick_off);

				subject.setText(data.subject);
				type.setText(data.type);
				title.setText(data.title);

				if (data.fileURL == null || data.fileURL.equals("")) {
					// INVISIBLE keeps the icon's space so the text columns stay aligned, while the
					// button is removed from layout.
					attachment.setVisibility(View.INVISIBLE);
					attachmentButton.setVisibility(View.GONE);
				} else {
					attachment.setVisibility(View.VISIBLE);
					attachmentButton.setVisibility(View.VISIBLE);
					attachmentButton
					        .setOnClickListener(new attachmentButtonListener(
					                data.fileURL, data.fileName));
				}
			} else {
				attachment.setVisibility(View.GONE);
				subject.setVisibility(View.GONE);
				type.setVisibility(View.GONE);
				title.setVisibility(View.GONE);
				tick.setVisibility(View.GONE);
				attachmentButton.setVisibility(View.VISIBLE);
				imageFile.setVisibility(View.VISIBLE);
				// The button opens the image URL under the fixed file name "image.jpg".
				imageLoader.DisplayImage(data.imgURL, imageFile);
				attachmentButton
				        .setOnClickListener(new attachmentButtonListener(
				                data.imgURL, "image.jpg"));
			}
		}

		return v;
	}
}
