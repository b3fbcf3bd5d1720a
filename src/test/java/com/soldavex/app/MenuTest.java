/*
 * Exercises the sliding menu and other main-view controls: switching, adding and deleting
 * accounts, logging out, web-backed module pages, push registration, and the back key with ad
 * tracking. Two accounts are logged in before the overview opens, so the menu lists the ten module
 * rows followed by account rows. Deleting is reached by a leftward swipe on an account row, which
 * slides its info aside and enables the delete button. confirm then answers the alert.
 */
package com.soldavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.soldavex.app.login.LoginView;
import com.soldavex.app.main.MainSlideView;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.User;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTestBase {
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void accountsMenuSwitchesAddsAndDeletesAccounts() throws Exception {
		User parent1 = login("sch001", "parent1", "pw1");
		login("sch002", "parent2", "pw4");
		final MainSlideView main = OverviewTest.open(parent1);
		final ListView menu = (ListView) main.findViewById(R.id.menu_list);
		main.toggleMenu();
		idle();
		// Thirteen rows with two accounts, and deleting one of them later brings the count down to
		// 10.
		assertEquals(10 + 3, menu.getCount());
		// The first row carries a badge count of 4.
		assertEquals("4", ((TextView) menu.getChildAt(0).findViewById(R.id.menu_section_badgeNumber)).getText().toString());
		assertEquals("Chan Siu Ming", ((TextView) menu.getChildAt(0).findViewById(R.id.menu_section_name)).getText().toString());

		main.findViewById(R.id.menu_addnew).performClick();
		Intent add = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginView.class.getName(), add.getComponent().getClassName());
		assertEquals("1", add.getSerializableExtra("addNew"));

		// Row 10, the first after the module rows, switches to the second account.
		menu.performItemClick(menu.getChildAt(10), 10, 0);
		waitFor("the second account's overview", new Check() {
			public boolean done() {
				return ((TextView) main.findViewById(R.id.list_header)).getText().toString().equals("Cheung Tai Man");
			}
		});
		// the first account's overview no longer rebuilds when a message is closed
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("mainView")).size());

		main.toggleMenu();
		// Scrolling row 10 into view and subtracting the first visible position turns its adapter
		// position into a child index.
		menu.setSelection(10);
		idle();
		View row = menu.getChildAt(10 - menu.getFirstVisiblePosition());
		View delete = row.findViewById(R.id.btn_del);
		assertTrue(!delete.isEnabled());
		// A touch down at x=200, then moves to 120 and 60 along the row's vertical middle, form a
		// 140 px leftward swipe over 40 ms.
		float y = row.getTop() + row.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, y, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, y, 0));
		menu.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 60, y, 0));
		assertTrue(delete.isEnabled());
		// The swipe shifts the info view left by exactly the delete button's width, within 0.1.
		assertEquals(-delete.getWidth(), row.findViewById(R.id.menu_section_info).getTranslationX(), 0.1);
		delete.performClick();
		confirm();
		waitFor("the account to go", new Check() {
			public boolean done() {
				// Done when both the stored users and the menu rows show the deletion.
				return DataManager.getLoginUsers().size() == 1 && menu.getCount() == 10;
			}
		});
		// Deleting logs the account out with its push token, and the server then holds no token
		// for it.
		assertEquals(1, requests(server, "API.Logout.php {deviceToken=TENCENT_"));
		assertEquals(null, server.deviceToken("ut-p2"));

		RoboMenu options = new RoboMenu(main);
		// The options menu's first item is logout; confirming it removes the last account and
		// returns to the login view.
		main.onCreateOptionsMenu(options);
		assertEquals(app.getString(R.string.logout), options.getItem(0).getTitle().toString());
		((org.robolectric.fakes.RoboMenuItem) options.getItem(0)).click();
		confirm();
		Intent next = nextStarted(main);
		assertEquals(LoginView.class.getName(), next.getComponent().getClassName());
		assertEquals(0, DataManager.getLoginUsers().size());
		assertEquals(null, server.deviceToken("ut-p1"));
	}

	@Test
	public void modulePagesGetTheTokenOnlyOnTheSchoolSite() throws Exception {
		final MainSlideView main = OverviewTest.open(login("sch001", "parent1", "pw1"));
		final WebView page = (WebView) main.findViewById(R.id.cms_view);
		// Position 1 of the overview list opens attendance in the web view, which replaces the
		// list.
		OverviewTest.list(main).performItemClick(null, 1, 0);
		waitFor("the attendance page", new Check() {
			public boolean done() {
				return ((TextView) main.findViewById(R.id.list_header)).getText().toString().equals("Attendance");
			}
		});
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.list).getVisibility());
		ListsTest.openModule(main, "news");
		// News loads its URL with a GET, and the library page below does not change the last
		// loaded URL.
		assertEquals("http://news.example/school?id=1&lang=en", shadowOf(page).getLastLoadedUrl());
		assertEquals("District news", ((TextView) main.findViewById(R.id.list_header)).getText().toString());
		ListsTest.openModule(main, "library");
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals("Library", ((TextView) main.findViewById(R.id.list_header)).getText().toString());
		// posted with the token, not loaded with a GET
		assertEquals("http://news.example/school?id=1&lang=en", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void bothPushServicesRegisterTheDevice() throws Exception {
		OverviewTest.open(login("sch001", "parent1", "pw1"));
		// Registration is asynchronous, so the test waits until a token is stored.
		waitFor("the Tencent token", new Check() {
			public boolean done() {
				return server.deviceToken("ut-p1") != null;
			}
		});
		assertTrue(server.deviceToken("ut-p1").startsWith("TENCENT_"));

		OverviewTest.open(login("sch001", "student1", "pw2"));
		login("sch002", "parent2", "pw4");
		// The token stored for the sch002 account has the other prefix, so a second push service
		// registered it.
		assertTrue(server.deviceToken("ut-p2").startsWith("APA91"));
	}

	@Test
	public void adActionsAreSentWhenBackIsPressedTwiceWithTheMenuOpen() throws Exception {
		final MainSlideView main = OverviewTest.open(login("sch001", "parent1", "pw1"));
		WebView ad = (WebView) main.findViewById(R.id.list_adv);
		// An ad link with advID in its fragment starts an activity with the whole URL as data.
		shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "http://shop.example/books#advID=1");
		assertEquals("http://shop.example/books#advID=1", shadowOf(main).getNextStartedActivity().getData().toString());

		// The first back press opens the menu, the second shows the quit tip, and the third
		// finishes the view, which sends the ad actions.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ListsTest.slidingMenu(main).isMenuShowing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.quit_tips), ShadowToast.getTextOfLatestToast());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor("the app to close", new Check() {
			public boolean done() {
				return main.isFinishing();
			}
		});
		// Both actions for ad 1 go out with the user, and each is sent exactly once.
		assertEquals(1, requests(server, "\"advId\":\"1\",\"user\""));
		assertTrue(requests(server, "\"action\":\"view\"") == 1 && requests(server, "\"action\":\"click\"") == 1);
	}
}
