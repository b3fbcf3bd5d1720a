/*
 * Drives the overview activity MainSlideView under Robolectric and checks what it shows and does.
 * open builds the activity for a logged-in user and blocks until the list stops refreshing, so
 * each test starts from a loaded list. list and rows dig through the pull-to-refresh wrapper and
 * the header adapter to reach the MainViewAdapter data, and row finds an item in that data by its
 * title.
 */
package com.soldavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.soldavex.app.main.MainDetailView;
import com.soldavex.app.main.MainSlideView;
import com.soldavex.app.main.MainViewAdapter;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.Homework;
import com.soldavex.app.session.Message;
import com.soldavex.app.session.User;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OverviewTest extends AppTestBase {
	static MainSlideView open(User user) throws Exception {
		final MainSlideView main = Robolectric.buildActivity(MainSlideView.class,
				new Intent().putExtra("currentUser", user)).setup().get();
		// The first load may still be running after setup(); returning before isRefreshing turns
		// false would let the assertions read a partial or empty list.
		waitFor("the overview refresh", new Check() {
			public boolean done() {
				return !((PullToRefreshListView) main.findViewById(R.id.list)).isRefreshing();
			}
		});
		return main;
	}

	static ListView list(MainSlideView main) {
		return ((PullToRefreshListView) main.findViewById(R.id.list)).getRefreshableView();
	}

	static ArrayList<Object> rows(MainSlideView main) {
		// The refreshable view's adapter is a HeaderViewListAdapter around the MainViewAdapter, so
		// the data list is reached through getWrappedAdapter and its indices leave out the header
		// views.
		return ((MainViewAdapter) ((HeaderViewListAdapter) list(main).getAdapter()).getWrappedAdapter()).data;
	}

	/**
	 * Index of the row holding the message with this title, -1 when there is none.
	 */
	static int row(MainSlideView main, String title) {
		ArrayList<Object> rows = rows(main);
		for (int i = 0; i < rows.size(); i++) {
			// Each row is a list whose index 3 holds the item; every row, section rows included,
			// must have that index or get(3) throws. The first matching row wins.
			Object item = ((ArrayList<?>) rows.get(i)).get(3);
			// && binds tighter than ||, so this reads as a Message with the title or a Homework
			// with the title; items of any other type never match.
			if (item instanceof Message && title.equals(((Message) item).title)
					|| item instanceof Homework && title.equals(((Homework) item).title)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void overviewShowsMessagesHomeworkAttendanceAndTheAd() throws Exception {
		MainSlideView main = open(login("sch001", "parent1", "pw1"));
		ArrayList<Object> rows = rows(main);
		// Row 2 is the section header of today's items, with its title at index 0; rows 0 and 1
		// are checked only by the numbers they carry at index 2.
		assertEquals(app.getString(R.string.section_today), ((ArrayList<?>) rows.get(2)).get(0));
		assertEquals(7, ((ArrayList<?>) rows.get(0)).get(2));
		assertEquals(8, ((ArrayList<?>) rows.get(1)).get(2));
		// Only the relative order is fixed. A missing Library book due row gives -1 and fails the
		// first check, and a missing Dictation lesson 5 row fails the second.
		assertTrue(row(main, "Term report") < row(main, "Library book due"));
		assertTrue(row(main, "Dictation lesson 5") > row(main, "Term report"));
		assertEquals("Chan Siu Ming", ((TextView) main.findViewById(R.id.list_header)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.list_adv).getVisibility());
		// the ad's link carries #advID=, which loadData would read as the end of the page
		assertTrue(shadowOf((WebView) main.findViewById(R.id.list_adv)).getLastLoadDataWithBaseURL().data.contains("<a href=\"http://shop.example/books#advID=1\"><img"));

		// The header's web button must start a view of the school's site.
		main.findViewById(R.id.list_header_web_btn).performClick();
		assertEquals("http://www.harbour-primary.example", shadowOf(main).getNextStartedActivity().getData().toString());

		// The count is taken before the pull, so the requests of the first load are already in
		// before and only a request sent because of the pull can end the wait.
		final int before = requests(server, "API.GetMessageList.php");
		pullDown((PullToRefreshListView) main.findViewById(R.id.list));
		waitFor("a pull-down refresh", new Check() {
			public boolean done() {
				return requests(server, "API.GetMessageList.php") > before;
			}
		});
	}

	@Test
	public void webcmsShowsTheSchoolPageFirstAndTheTabsToggle() throws Exception {
		MainSlideView main = open(login("sch001", "student1", "pw2"));
		View list = main.findViewById(R.id.list);
		View cms = main.findViewById(R.id.cms_view);
		assertEquals(View.GONE, list.getVisibility());
		assertTrue(shadowOf((WebView) cms).getLastLoadedUrl().startsWith("http://sch001.schoolapp.example/cms/index.html#"));
		main.findViewById(R.id.main_tab_btn).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, cms.getVisibility());
		main.findViewById(R.id.cms_tab_btn).performClick();
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void tappingAnUnreadMessageMarksItReadAndOpensIt() throws Exception {
		User user = login("sch001", "parent1", "pw1");
		MainSlideView main = open(user);
		int row = row(main, "Term report");
		// ListView positions count the header view ahead of the data rows, so position row + 1 is
		// data row row.
		list(main).performItemClick(null, row + 1, 0);
		Intent detail = nextStarted(main);
		assertEquals(MainDetailView.class.getName(), detail.getComponent().getClassName());
		assertEquals("mainView", detail.getSerializableExtra("referrer"));
		// The expected text follows the sorted parameter listing that SchoolServer records per
		// request. It must appear exactly once, so a second read mark would fail here.
		assertEquals(1, requests(server, "msgid=1001, schToken=st-sch001, status=read"));
		// The local cache must change as well as the server: the message is now read and the
		// personalMsg module's unread count has dropped to zero.
		assertEquals("read", DataManager.getMessageByMid(user, "personalMsg", "1001").status);
		assertEquals(0, DataManager.getModuleByID(user.userToken, "personalMsg").unread);

		// The intent the list started is replayed to build the detail activity, so this checks the
		// extras MainDetailView really receives.
		MainDetailView view = Robolectric.buildActivity(MainDetailView.class, detail).setup().get();
		assertEquals("Term report", ((TextView) view.findViewById(R.id.detail_header)).getText().toString());
		String html = shadowOf((WebView) view.findViewById(R.id.detail_content)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("The term report of Chan Siu Ming is attached."));
		// An attachment link carries the file name and the file's full address, joined by a
		// semicolon.
		assertTrue(html.contains("href=\"report.pdf;http://sch001.schoolapp.example/files/report.pdf\""));
	}
}
