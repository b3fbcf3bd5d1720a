/*
 * Covers the main view's message lists: bulletins paging on pull-up, a reused row for an empty
 * section, and a message opened from the launching intent. openModule is shared with the other
 * tests. It opens the sliding menu, clicks the row whose element 0 is the module key, and waits
 * until the menu closes over that module's view. messageRows and title read the
 * MessageViewAdapter's data, where each row is a list with the Message at index 3.
 */
package com.soldavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.soldavex.app.main.MainDetailView;
import com.soldavex.app.main.MainSlideView;
import com.soldavex.app.main.MessageViewAdapter;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.Message;
import com.soldavex.app.session.User;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ListsTest extends AppTestBase {
	static SlidingMenu slidingMenu(MainSlideView main) {
		// The SlidingMenu is reached as the parent of the menu background view.
		return (SlidingMenu) main.findViewById(R.id.menu_bg).getParent();
	}

	/**
	 * Opens the menu, taps the row of the module and waits until the menu closes on its view.
	 */
	static void openModule(final MainSlideView main, String module) throws Exception {
		ListView menu = (ListView) main.findViewById(R.id.menu_list);
		// The menu is opened first, so its closing can serve as the sign that the module loaded.
		main.toggleMenu();
		for (int i = 0; i < menu.getCount(); i++) {
			if (module.equals(((ArrayList<?>) menu.getItemAtPosition(i)).get(0))) {
				menu.performItemClick(null, i, 0);
				waitFor("the " + module + " view", new Check() {
					public boolean done() {
						return !slidingMenu(main).isMenuShowing();
					}
				});
				return;
			}
		}
		// Fails when no menu row has that module key.
		throw new AssertionError("no menu row " + module);
	}

	static ArrayList<Object> messageRows(MainSlideView main) {
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.list)).getRefreshableView();
		// Expects the list to have a header, so the cast to HeaderViewListAdapter holds.
		return ((MessageViewAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).data;
	}

	static String title(Object row) {
		return ((Message) ((ArrayList<?>) row).get(3)).title;
	}

	@Test
	public void bulletinsPageInFivesOnPullUpUntilNoneAreLeft() throws Exception {
		final MainSlideView main = OverviewTest.open(login("sch001", "parent1", "pw1"));
		openModule(main, "bulletin");
		assertEquals("Bulletins", ((TextView) main.findViewById(R.id.list_header)).getText().toString());
		ArrayList<Object> rows = messageRows(main);
		// The first page holds ten bulletins.
		assertEquals(10, rows.size());
		assertEquals("Uniform day", title(rows.get(0)));
		assertEquals("Bulletin 10", title(rows.get(9)));
		// only the newest list rebuilds when a message is closed
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("msgView")).size());

		final PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.list);
		// The pull-up request carries limitCount=5 and limitOffset=9, and only three bulletins
		// remain, so the list grows from 10 to 13.
		pullUp(ptr);
		waitFor("older bulletins", new Check() {
			public boolean done() {
				return messageRows(main).size() == 13;
			}
		});
		assertEquals("Bulletin 13", title(messageRows(main).get(12)));
		assertEquals(1, requests(server, "limitCount=5, limitOffset=9, module=bulletin"));

		// A further pull-up finds nothing and shows the no-more alert instead of adding rows.
		pullUp(ptr);
		waitFor("the no-more alert", new Check() {
			public boolean done() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.more_list_no_result)
						.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			}
		});

		// Counting bulletin requests before pulling down lets the check see that the refresh
		// reached the server.
		final int fetched = requests(server, "module=bulletin");
		pullDown(ptr);
		waitFor("a refresh", new Check() {
			public boolean done() {
				return requests(server, "module=bulletin") > fetched;
			}
		});
	}

	@Test
	public void aReusedPersonalMessageRowShowsTheNoResultText() throws Exception {
		User user = login("sch001", "student1", "pw2");
		ArrayList<Object> rows = DataManager.getMessageList(user, "personalMsg");
		// The first personal-message row is a section with no message.
		assertEquals(null, ((ArrayList<?>) rows.get(0)).get(3));
		assertEquals("Art work", title(rows.get(1)));
		MessageViewAdapter adapter = new MessageViewAdapter(Robolectric.buildActivity(Activity.class).setup().get(), rows);
		// The view built for row 1, a real message, is reused for row 0. The no-result text must
		// replace the title there, and the title must be made visible again.
		View row = adapter.getView(0, adapter.getView(1, null, null), null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.title).getVisibility());
		assertEquals(app.getString(R.string.list_no_result), ((TextView) row.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void midOnTheIntentOpensThatMessage() throws Exception {
		User user = login("sch001", "parent1", "pw1");
		// Extras naming a module and a mid make the main view start the detail view for that
		// message at once.
		MainSlideView main = Robolectric.buildActivity(MainSlideView.class, new Intent()
				.putExtra("currentUser", user).putExtra("type", "bulletin").putExtra("mid", "3001")).setup().get();
		Intent detail = nextStarted(main);
		assertEquals(MainDetailView.class.getName(), detail.getComponent().getClassName());
		assertEquals(3001, ((Message) detail.getSerializableExtra("message")).mid);
		assertEquals("msgView", detail.getSerializableExtra("referrer"));
		// Opening the message also reports it as read.
		assertEquals(1, requests(server, "msgid=3001, schToken=st-sch001, status=read"));
		// the list holds the other modules' messages too, but shows the bulletins only
		for (Object row : messageRows(main)) {
			assertEquals("bulletin", ((Message) ((ArrayList<?>) row).get(3)).module);
		}
	}
}
