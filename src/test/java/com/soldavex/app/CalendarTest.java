/*
 * Drives the calendar module of the main view for a logged-in parent. The list under prevList
 * opens on today's event, and a month button swaps that list for the chosen month's events. The
 * adapter is also built on its own to check section headers on recycled rows. A second test
 * fetches events into DataManager and reads them back over a wide range, checking their count and
 * order and the effect of a narrower fetch. The titles helper reads the adapter's data list rather
 * than the drawn rows, so it sees every item, including rows that are not laid out.
 */
package com.soldavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavex.app.main.CalendarViewAdapter;
import com.soldavex.app.main.CalendarViewList;
import com.soldavex.app.main.MainSlideView;
import com.soldavex.app.session.Calendar;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

public class CalendarTest extends AppTestBase {
	/**
	 * Joins each adapter item's title with a trailing '|', so one event gives "Sports day|" and an
	 * empty list gives "". The data is cast to Calendar, so any other row type throws
	 * ClassCastException.
	 */
	private static String titles(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			sb.append(((Calendar) ((ArrayList<?>) ((CalendarViewAdapter) list.getAdapter()).data).get(i)).title).append('|');
		}
		return sb.toString();
	}

	@Test
	public void monthButtonsShowTheEventsOfTheirMonthOnly() throws Exception {
		User user = login("sch001", "parent1", "pw1");
		final MainSlideView main = OverviewTest.open(user);
		ListsTest.openModule(main, "calendar");
		final ListView list = (ListView) main.findViewById(R.id.prevList);
		assertEquals("Sports day|", titles(list));
		TextView day = (TextView) list.getChildAt(0).findViewById(R.id.day);
		// The first row's day text uses the today colour, which shows the list opened on the
		// current date.
		assertEquals(app.getResources().getColor(R.color.cal_today_txt), day.getCurrentTextColor());
		assertEquals("Calendar", ((TextView) main.findViewById(R.id.list_header)).getText().toString());

		// of the events 35 days before and after today, the one in this year has a month button
		java.util.Calendar c = java.util.Calendar.getInstance();
		int year = c.get(java.util.Calendar.YEAR);
		// Going 35 days back can cross into last year: early January lands in late November. In
		// that case the test jumps 70 days forward to the event 35 days ahead, because only months
		// of this year have a button.
		c.add(java.util.Calendar.DAY_OF_MONTH, -35);
		String title = "Parents' evening|";
		if (c.get(java.util.Calendar.YEAR) != year) {
			c.add(java.util.Calendar.DAY_OF_MONTH, 70);
			title = "Concert|";
		}
		// Button ids are MONTH_BUTTON_ID plus the zero-based Calendar.MONTH, so March clicks
		// MONTH_BUTTON_ID + 2.
		main.findViewById(CalendarViewList.MONTH_BUTTON_ID + c.get(java.util.Calendar.MONTH)).performClick();
		final String expected = title;
		// The list reloads asynchronously, so the test waits on its titles before reading any row.
		waitFor("the other month", new Check() {
			public boolean done() {
				return titles(list).equals(expected);
			}
		});
		idle();
		// the row that showed today is reused for the chosen month, under that month's header
		View first = list.getChildAt(0);
		assertEquals(new SimpleDateFormat("yyyy-MM").format(c.getTime()), ((TextView) first.findViewById(R.id.section_datetime)).getText().toString());
		assertTrue(app.getResources().getColor(R.color.cal_today_txt) != ((TextView) first.findViewById(R.id.day)).getCurrentTextColor());
		list.performItemClick(list.getChildAt(0), 0, 0);

		// only the first row has the header, also in a reused row
		CalendarViewAdapter adapter = new CalendarViewAdapter(main, DataManager.getCalendarList(user, "2000-01-01", "2100-12-31"));
		// Passing row 0's view as the convertView for row 1 takes the recycled path, where the
		// header shown for row 0 must be hidden again.
		View second = adapter.getView(1, adapter.getView(0, null, list), list);
		assertEquals(View.GONE, second.findViewById(R.id.list_section).getVisibility());
	}

	@Test
	public void eventsAreFetchedForTheRangeAndReadInDateOrder() throws Exception {
		User user = login("sch001", "parent1", "pw1");
		// Null bounds fetch everything, and the three events come back in date order.
		DataManager.fetchCalendarList(user, null, null);
		ArrayList<Object> all = DataManager.getCalendarList(user, "2000-01-01", "2100-12-31");
		assertEquals(3, all.size());
		assertEquals("Parents' evening", ((Calendar) all.get(0)).title);
		assertEquals("Activity", ((Calendar) all.get(1)).eventType);
		assertEquals("Concert", ((Calendar) all.get(2)).title);

		// Emptying the Cal table first makes the count below depend only on the today-to-today
		// fetch, which must store just one event.
		DataManager.deleteTable("Cal");
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		DataManager.fetchCalendarList(user, today, today);
		assertEquals(1, DataManager.getCalendarList(user, "2000-01-01", "2100-12-31").size());
	}
}
