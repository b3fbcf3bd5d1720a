/*
 * Checks the homework module: its sectioned list, toggling an item's completion status, opening an
 * attachment, paging a week at a time by pulling, and jumping to a past week by button. It also
 * covers a school with no homework and a teacher's class filter. Each adapter row is a list whose
 * element 0 is a section title and whose element 3 is the Homework, or null. The package-visible
 * helpers read these rows for other tests too. toggle taps a row by title, waits for the new
 * status in the refreshed data, then checks that exactly one matching status request was sent.
 */
package com.soldavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.soldavex.app.include.Formatter;
import com.soldavex.app.main.HomeworkViewAdapter;
import com.soldavex.app.main.MainSlideView;
import com.soldavex.app.main.MainWebView;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.Homework;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeworkTest extends AppTestBase {
	private MainSlideView open(String schCode, String login, String pwd) throws Exception {
		MainSlideView main = OverviewTest.open(login(schCode, login, pwd));
		ListsTest.openModule(main, "homework");
		return main;
	}

	static ListView list(MainSlideView main) {
		// The pull-to-refresh wrapper holds the real ListView, and that ListView carries the
		// adapter.
		return ((PullToRefreshListView) main.findViewById(R.id.list)).getRefreshableView();
	}

	static ArrayList<Object> rows(ListView list) {
		Object adapter = list.getAdapter();
		// Once the list has a header view its adapter is wrapped, so it is unwrapped to reach the
		// homework data.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return ((HomeworkViewAdapter) adapter).data;
	}

	/**
	 * Section titles and homework titles of the rows, joined by "|".
	 */
	static String shown(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (Object row : rows(list)) {
			ArrayList<?> r = (ArrayList<?>) row;
			// Only rows that open a section carry a non-empty title, and other rows get no prefix.
			if (r.get(0) != null && !"".equals(r.get(0))) {
				sb.append(r.get(0)).append(':');
			}
			// A null Homework marks an empty section and prints as "-", so a school with no
			// homework gives "Overdue:-|Due today:-|Next 7 days:-|".
			sb.append(r.get(3) == null ? "-" : ((Homework) r.get(3)).title).append('|');
		}
		return sb.toString();
	}

	/**
	 * Returns the first row with that title, or null when there is none, in which case toggle's
	 * check throws NullPointerException.
	 */
	private static Homework homework(ListView list, String title) {
		for (Object row : rows(list)) {
			Homework h = (Homework) ((ArrayList<?>) row).get(3);
			if (h != null && h.title.equals(title)) {
				return h;
			}
		}
		return null;
	}

	private static void tap(ListView list, String title) {
		ArrayList<Object> rows = rows(list);
		// With a wrapped adapter one header comes before the data, so data index i is list
		// position i+1. Subtracting the first visible position turns that into a child index. The
		// row must be on screen, or getChildAt returns null.
		int header = list.getAdapter() instanceof HeaderViewListAdapter ? 1 : 0;
		for (int i = 0; i < rows.size(); i++) {
			Homework h = (Homework) ((ArrayList<?>) rows.get(i)).get(3);
			if (h != null && h.title.equals(title)) {
				list.performItemClick(list.getChildAt(i + header - list.getFirstVisiblePosition()), i + header, 0);
				return;
			}
		}
		// Fails the test when no row has that title.
		throw new AssertionError("no row " + title);
	}

	/**
	 * Taps the row and waits until the list shows the status that the server was sent.
	 */
	private void toggle(final MainSlideView main, final String title, String hwid, final String status) throws Exception {
		tap(list(main), title);
		waitFor("the " + status + " status of " + title, new Check() {
			public boolean done() {
				return status.equals(homework(list(main), title).status);
			}
		});
		assertEquals(1, requests(server, "hwid=" + hwid + ", schToken=st-sch001, source=hw, status=" + status));
	}

	@Test
	public void sectionsToggleWeeksAndPaging() throws Exception {
		final MainSlideView main = open("sch001", "parent1", "pw1");
		final ListView list = list(main);
		assertEquals("Overdue:Workbook page 12|Due today:Dictation lesson 5|Next 7 days:Plant diary|My weekend|", shown(list));

		// Each item is set to completed and then back to incomplete, covering both directions and
		// leaving the list as it began.
		toggle(main, "Dictation lesson 5", "403", "completed");
		toggle(main, "Dictation lesson 5", "403", "incomplete");
		toggle(main, "Workbook page 12", "401", "completed");
		toggle(main, "Workbook page 12", "401", "incomplete");

		// Scans the visible rows for the title and clicks that row's attachment icon.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title);
			if (title != null && title.getText().toString().equals("Dictation lesson 5")) {
				list.getChildAt(i).findViewById(R.id.image).performClick();
			}
		}
		Intent file = shadowOf(main).getNextStartedActivity();
		assertEquals(MainWebView.class.getName(), file.getComponent().getClassName());
		assertEquals("notes.doc", file.getSerializableExtra("fileName"));

		// Pulling up appends the next week's homework, and pulling down reloads the current week.
		pullUp((PullToRefreshListView) main.findViewById(R.id.list));
		waitFor("next week's homework", new Check() {
			public boolean done() {
				return shown(list(main)).endsWith("|Workbook page 20|");
			}
		});
		pullDown((PullToRefreshListView) main.findViewById(R.id.list));
		waitFor("the refreshed week", new Check() {
			public boolean done() {
				return shown(list(main)).equals("Overdue:Workbook page 12|Due today:Dictation lesson 5|Next 7 days:Plant diary|My weekend|");
			}
		});

		ArrayList<Object> weeks = DataManager.getHWWeekList();
		// 86400000 ms is one day, so this is the formatted time nine days back.
		String nineDaysAgo = Formatter.formatUpdateToString(new Date(System.currentTimeMillis() - 9 * 86400000L));
		int week = 0;
		// Advances while a week's element 1 formats later than nine days ago, stopping at the
		// first week that does not. This relies on the formatted strings sorting in the same order
		// as the dates.
		while (Formatter.formatUpdateToString((Date) ((ArrayList<?>) weeks.get(week)).get(1)).compareTo(nineDaysAgo) > 0) {
			week++;
		}
		final ListView prevList = (ListView) main.findViewById(R.id.prevList);
		// There are three week buttons, so the index found must be 0, 1 or 2 or the array lookup
		// throws.
		main.findViewById(new int[] { R.id.week_btn0, R.id.week_btn1, R.id.week_btn2 }[week]).performClick();
		waitFor("the week's homework", new Check() {
			public boolean done() {
				// A past week is shown in prevList, which takes the place of the pull-to-refresh
				// list.
				return prevList.getVisibility() == View.VISIBLE && shown(prevList).contains("Map of the district");
			}
		});
		assertEquals(View.GONE, main.findViewById(R.id.list).getVisibility());
	}

	@Test
	public void pullUpWithoutHomeworkShowsTheNoMoreAlert() throws Exception {
		MainSlideView main = open("sch002", "parent2", "pw4");
		// For this school every section is empty.
		assertEquals("Overdue:-|Due today:-|Next 7 days:-|", shown(list(main)));
		pullUp((PullToRefreshListView) main.findViewById(R.id.list));
		waitFor("the no-more alert", new Check() {
			public boolean done() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.more_hw_list_no_result)
						.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			}
		});
	}

	@Test
	public void teacherFiltersByClass() throws Exception {
		final MainSlideView main = open("sch001", "teacher1", "pw3");
		assertTrue(shown(list(main)).contains("Worksheet 7"));
		assertTrue(shown(list(main)).contains("Dictation lesson 5"));
		final View classButton = main.findViewById(R.id.list_header_class_btn);
		assertEquals(View.VISIBLE, classButton.getVisibility());
		// The click is repeated inside the check until a dialog exists, since the class list may
		// not be loaded at the first click.
		waitFor("the class dialog", new Check() {
			public boolean done() {
				classButton.performClick();
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		ListView classes = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
		assertEquals("3B", classes.getAdapter().getItem(2));
		// Choosing the third entry, "3B", refetches with its group id and retitles the header.
		classes.performItemClick(classes.getChildAt(2), 2, 2);
		waitFor("the 3B homework", new Check() {
			public boolean done() {
				return shown(list(main)).equals("Overdue:-|Due today:Worksheet 7|Next 7 days:-|");
			}
		});
		assertEquals(1, requests(server, "groupID=32"));
		assertEquals("3B Homework", ((TextView) main.findViewById(R.id.list_header)).getText().toString());
	}
}
