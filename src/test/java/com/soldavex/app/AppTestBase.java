package com.soldavex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.soldavex.app.include.Language;
import com.soldavex.app.login.LoginView;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.User;
import com.soldavex.server.SchoolServer;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test gets its own stand-in server, reached through the proxy settings, and a fresh
 * database, set up as StartView does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected SchoolServer server;
	protected Application app;

	public interface Check {
		boolean done() throws Exception;
	}

	@Before
	public void startServer() throws Exception {
		// A new server for each test, so its recorded requests belong to this test only.
		server = new SchoolServer(new File("stubs/server"));
		// The app's URLs are plain HTTP to their own host; these proxy settings send them to the
		// local server instead.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		app = RuntimeEnvironment.getApplication();
		Language.init(app, "", "");
		// Same order as StartView: Language before createDB.
		DataManager.createDB(app);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Runs the main looper, letting worker threads finish, until check is done.
	 */
	protected static void waitFor(String what, Check check) throws Exception {
		// The wait fails after 20 seconds, naming what it waited for.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Each round runs the main-looper work that is due, then sleeps so worker threads can
			// move on.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (check.done()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Runs what the main looper has due in the next moments: posts, layouts, animations.
	 */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/**
	 * Logs in through LoginView and returns the user it hands to MainSlideView.
	 */
	protected static User login(String schCode, String login, String pwd) throws Exception {
		LoginView view = Robolectric.buildActivity(LoginView.class,
				new Intent().putExtra("schID", schCode).putExtra("addNew", "1")).setup().get();
		((EditText) view.findViewById(R.id.et_username)).setText(login);
		((EditText) view.findViewById(R.id.et_password)).setText(pwd);
		view.findViewById(R.id.btn_login).performClick();
		// The next started activity is expected to carry currentUser, as MainSlideView's intent
		// does.
		return (User) nextStarted(view).getSerializableExtra("currentUser");
	}

	protected static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor("an activity to start", new Check() {
			public boolean done() {
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/**
	 * Scrolls the list to its top and drags it slowly down, as a user pulls to refresh.
	 */
	protected static void pullDown(PullToRefreshListView list) {
		list.getRefreshableView().setSelection(0);
		// Idling lets the selection's scroll settle before the drag.
		idle();
		// This makes 100 moves of 10 px: a 1000 px drag down from y 5.
		drag(list, 5, 10);
	}

	/**
	 * Scrolls the list to its end and drags it slowly up, as a user pulls for more.
	 */
	protected static void pullUp(PullToRefreshListView list) {
		// Count minus 2 lands near the end; the drag then starts 5 px above the bottom and moves
		// 1000 px up.
		list.getRefreshableView().setSelection(list.getRefreshableView().getCount() - 2);
		idle();
		drag(list, list.getHeight() - 5, -10);
	}

	private static void drag(View list, float y, float step) {
		long t = SystemClock.uptimeMillis();
		// Moves are 1 ms apart, and the up event comes at 200 ms.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		for (int i = 1; i <= 100; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 10, y + step * i, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, y + step * 100, 0));
	}

	/**
	 * A request counts when text appears anywhere in it, so a short text can match several
	 * endpoints.
	 */
	protected static int requests(SchoolServer server, String text) {
		int n = 0;
		for (String r : server.requests()) {
			if (r.contains(text)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * The texts of the visible text views under view, joined by "|".
	 */
	protected static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		// A hidden view hides the texts of its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			// Buttons and edit texts are TextViews too, so their texts count.
			sb.append(((TextView) view).getText()).append('|');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
