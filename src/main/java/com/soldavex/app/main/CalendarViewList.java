/*
 * Runs the calendar screen: setView styles the header, builds a horizontal menu of twelve month
 * buttons, and shows the current month's events in a ListView through CalendarViewAdapter. The
 * shared state is currentMonth, read from the device clock in the constructor. A month button sets
 * it, fetches and reloads that month on a worker thread, and scrolls the menu to the button.
 * setView must run before any button is clicked, because it creates both the buttons and the
 * adapter that the click path updates.
 */
package com.soldavex.app.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldavex.app.R;
import com.soldavex.app.include.DisplayParams;
import com.soldavex.app.include.ImageLoader;
import com.soldavex.app.include.Language;
import com.soldavex.app.include.Utils;
import com.soldavex.app.session.Calendar;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.User;
import com.soldavex.app.view.LoadingDialogView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CalendarViewList  {
	/**
	 * Base id for the month buttons: button i gets this value plus i, so the click handler can
	 * work out the month from the view id.
	 */
	public static final int MONTH_BUTTON_ID = 0x99999900;
	
	private Context context;
	private Activity activity;
	
	private View app;

	private User cUser;

	private String type;
	
	private ListView calListView;
	
	private ArrayList<Object> list;
	
	private CalendarViewAdapter calListViewAdapter;
	
	private LoadingDialogView pDialog;
	
	private Calendar selCalendarEvent;
	
	private HorizontalScrollView monthMenuScrollview;
	
	private LinearLayout monthMenuLayout;
	
	/**
	 * Month number from 1 to 12, not zero-based; the date range and the menu scroll offset are
	 * both derived from it.
	 */
	private int currentMonth;
	
	/**
	 * Button width in pixels, set in initMonthSelectView and reused for scrolling so the selected
	 * month lines up at the left edge.
	 */
	private int btnWidth;
	
	public CalendarViewList(Context context, Activity activity, View app, User user, String type) {
		this.context = context;
		this.activity = activity;
		this.app = app;
		this.cUser = user;
		this.type = type;
		
		SimpleDateFormat sdf = new SimpleDateFormat("MM");
		// The MM pattern yields 01 to 12, which parses to 1 to 12.
		currentMonth = Integer.parseInt(sdf.format(new Date()));
		
		monthMenuLayout = (LinearLayout)activity.findViewById(R.id.month_menu_layout);
		monthMenuScrollview = (HorizontalScrollView)activity.findViewById(R.id.month_menu_scrollview);
		
		pDialog = new LoadingDialogView(activity);
	}
	
	private void initMonthSelectView() {
		DisplayParams dp = DisplayParams.getInstance(activity);
		int padding = Utils.dip2px(2f, dp.scale);
		int txtSize = Utils.sp2px(4f, dp.fontScale);
		btnWidth = Utils.dip2px(60f, dp.scale);
		int btnHeight = Utils.dip2px(40f, dp.scale);
		
		for(int i=0; i<12; i++) {
			final Button btn = new Button(activity);
			btn.setId(MONTH_BUTTON_ID+i);
			btn.setLayoutParams(new LinearLayout.LayoutParams(
			            LinearLayout.LayoutParams.WRAP_CONTENT, 
			            LinearLayout.LayoutParams.WRAP_CONTENT));
			btn.setPadding(padding, padding, padding, padding);
			btn.setBackgroundResource(R.color.month_menu_bg);
			btn.setTextSize(txtSize);
			// the month names are consecutive string ids, pinned in public.xml
			btn.setText(Language.getString(R.string.month_1 + i));
			btn.setWidth(btnWidth);
			btn.setHeight(btnHeight);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For example, the fourth button has id MONTH_BUTTON_ID+3, which gives month
					// 4.
					currentMonth = v.getId()-MONTH_BUTTON_ID+1;
					
					changeListViewByMonth();
					
					// The scroll is posted so it runs after pending layout; month 4 scrolls to
					// three button widths.
					monthMenuScrollview.post(new Runnable() {
			            public void run() {
			            	monthMenuScrollview.scrollTo((currentMonth-1)*btnWidth, 0);
			            }
			        });
				}			
			});
			
			monthMenuLayout.addView(btn);
		}
	}
	
	@SuppressLint("NewApi")
	public void hiddenMonthSelectView() {
		View calView = activity.findViewById(R.id.month_menu_view);
		calView.setVisibility(View.GONE);
	}
	
	private void changeListViewByMonth() {
		// With no network nothing is loaded: currentMonth and the scroll still change, but the
		// list keeps the previous month.
		if(DataManager.checkNetwork(context)) {
			pDialog.show();
			new Thread(new Runnable() {
				public void run() {
					try {
						// The range runs from day 01 to the last day of currentMonth: substring(0,
						// 8) keeps the year-month prefix of a yyyy-MM-dd last date, and 01 is
						// appended.
						String dateFrom = Utils.getLastDateOfMonth(currentMonth).substring(0, 8) + "01";
						String dateTo = Utils.getLastDateOfMonth(currentMonth);
						// The fetch for the range runs first, then getCalendarList reads the list
						// for the same range.
						DataManager.fetchCalendarList(cUser, dateFrom, dateTo);
						list = DataManager.getCalendarList(cUser, dateFrom, dateTo);
						
						// the adapter may only be changed on the UI thread
						activity.runOnUiThread(new Runnable() {
							public void run() {
								calListViewAdapter.data = list;
								calListViewAdapter.notifyDataSetChanged();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						pDialog.dismiss();
					} finally {
						pDialog.dismiss();
					}
				}
			}).start();
		}
	}
	
	@SuppressLint("NewApi")
	public void setView(){
		Resources res = activity.getResources();
		RelativeLayout bg = (RelativeLayout)app.findViewById(R.id.main_bg);
		
		BitmapDrawable dr = new BitmapDrawable(res, Utils.readBitMap(activity, R.drawable.bg));
		
		// setBackground exists only from Jelly Bean onward, so older versions use
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			bg.setBackgroundDrawable(dr);
		} else {
			bg.setBackground(dr);
		}
		
		TextView header = (TextView)app.findViewById(R.id.list_header);
		header.setTextColor(res.getColor(R.color.nav_title));
		header.setShadowLayer(1.5f, 1, 1, res.getColor(R.color.nav_title_sd));
		header.setText(activity.getString(R.string.calendar_title));
		
		ImageView userHeader = (ImageView)app.findViewById(R.id.BtnSlide_image);
		
		// An empty photoURL shows the bundled user icon instead of loading a remote image.
		if (!cUser.photoURL.equals("")) {
			ImageLoader imageLoader = new ImageLoader(context);
			imageLoader.DisplayImage(cUser.photoURL, userHeader);
		} else {
			userHeader.setImageResource(R.drawable.user_icon_80);
		}
		
		// Hides the general list and shows the month menu, with prevList shown below in its place.
		app.findViewById(R.id.list).setVisibility(View.GONE);
		app.findViewById(R.id.month_menu_view).setVisibility(View.VISIBLE);
		
		initMonthSelectView();
		
		calListView = (ListView)app.findViewById(R.id.prevList);
		
		calListView.setVisibility(View.VISIBLE);
		
		// The first load only reads through getCalendarList; unlike a month click, it makes no
		// fetch call and needs no network check.
		String dateFrom = Utils.getLastDateOfMonth(currentMonth).substring(0, 8) + "01";
		String dateTo = Utils.getLastDateOfMonth(currentMonth);
		
		list = DataManager.getCalendarList(cUser, dateFrom, dateTo);
		
		calListViewAdapter = new CalendarViewAdapter(activity, list);
		
		calListView.setAdapter(calListViewAdapter);
		
		calListView.setOnItemClickListener(new listClickListener());
		
		monthMenuScrollview.post(new Runnable() {
            public void run() {
            	monthMenuScrollview.scrollTo((currentMonth-1)*btnWidth, 0);
            }
        });
	}
	
	private class listClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// list is the same object the adapter holds, so a position maps to the row that was
			// tapped.
			selCalendarEvent = (Calendar)list.get(position);
			if (DataManager.checkNetwork(context)) {
			}
		}
    }
}
