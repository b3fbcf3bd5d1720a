/*
 * Walks through the login flow: the intro pager's start button, choosing a school with the
 * district and type spinners, and the login form's field checks. It also covers a failed login, a
 * good login, and cancelling back to an existing account. Activities are built with Robolectric
 * and followed through the intent each one starts. A good login is judged by what DataManager then
 * holds for the user: modules, attendance, personal messages and an advertisement.
 */
package com.soldavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.soldavex.app.login.LandingViewPager;
import com.soldavex.app.login.LoginView;
import com.soldavex.app.login.SchoolViewList;
import com.soldavex.app.main.MainSlideView;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class LoginTest extends AppTestBase {
	@Test
	public void startButtonOnTheThirdIntroPageOpensAFirstLogin() throws Exception {
		LandingViewPager landing = Robolectric.buildActivity(LandingViewPager.class).setup().get();
		((ViewPager) landing.findViewById(R.id.landing_main)).setCurrentItem(2);
		// idle lets the page change settle before the start button is clicked.
		idle();
		landing.findViewById(R.id.btn_start).performClick();
		Intent next = nextStarted(landing);
		assertEquals(LoginView.class.getName(), next.getComponent().getClassName());
		// An empty addNew marks a first login, while the menu's add-account path passes "1".
		assertEquals("", next.getSerializableExtra("addNew"));
		assertTrue(landing.isFinishing());
	}

	/**
	 * Opens the school list and chooses the district CW and primary schools.
	 */
	private static ListView chooseSchools(SchoolViewList schools) throws Exception {
		((Spinner) schools.findViewById(R.id.sp_district)).setSelection(1);
		((Spinner) schools.findViewById(R.id.sp_type)).setSelection(2);
		// The school list is filled by a fetch, so the helper waits until an adapter is set.
		final ListView list = (ListView) schools.findViewById(R.id.sch_list);
		waitFor("the school list", new Check() {
			public boolean done() {
				return list.getAdapter() != null;
			}
		});
		return list;
	}

	@Test
	public void choosingDistrictAndTypeListsTheSchoolsAndATapFillsTheCode() throws Exception {
		SchoolViewList schools = Robolectric.buildActivity(SchoolViewList.class,
				new Intent().putExtra("addNew", "1")).setup().get();
		ListView list = chooseSchools(schools);
		// One school matches, and tapping it passes its code as schID to the login view, which
		// fills the school code box.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		Intent next = nextStarted(schools);
		assertEquals(LoginView.class.getName(), next.getComponent().getClassName());
		assertEquals("sch001", next.getSerializableExtra("schID"));
		LoginView login = Robolectric.buildActivity(LoginView.class, next).setup().get();
		assertEquals("sch001", ((EditText) login.findViewById(R.id.et_schcode)).getText().toString());

		// a fetch that fails, here for want of a network, shows an empty list
		System.setProperty("http.proxyPort", "1");
		schools = Robolectric.buildActivity(SchoolViewList.class, new Intent().putExtra("addNew", "1")).setup().get();
		assertEquals(0, chooseSchools(schools).getAdapter().getCount());
	}

	private LoginView loginView() {
		// Empty extras give a form with no preset school or current user.
		return Robolectric.buildActivity(LoginView.class,
				new Intent().putExtra("schID", "").putExtra("addNew", "").putExtra("currentUser", "")).setup().get();
	}

	private void type(LoginView login, String schCode, String user, String pwd) {
		((EditText) login.findViewById(R.id.et_schcode)).setText(schCode);
		((EditText) login.findViewById(R.id.et_username)).setText(user);
		((EditText) login.findViewById(R.id.et_password)).setText(pwd);
		// All three fields are filled before login is clicked, so each call replaces the previous
		// attempt.
		login.findViewById(R.id.btn_login).performClick();
	}

	private String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void emptyFieldsAreReportedInOrder() {
		LoginView login = loginView();
		type(login, "", "", "");
		assertEquals(app.getString(R.string.alert_null_schcode), alert());
		type(login, "sch001", "", "");
		assertEquals(app.getString(R.string.alert_null_username), alert());
		type(login, "sch001", "parent1", "");
		assertEquals(app.getString(R.string.alert_null_password), alert());
	}

	@Test
	public void wrongPasswordShowsTheLoginError() throws Exception {
		final LoginView login = loginView();
		type(login, "sch001", "parent1", "wrong");
		waitFor("the login error", new Check() {
			public boolean done() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && alert().equals(app.getString(R.string.alert_error_login));
			}
		});
		// A failed login stores no user.
		assertEquals(0, DataManager.getLoginUsers().size());
	}

	@Test
	public void goodLoginStoresTheUserAndItsDataAndOpensTheOverview() throws Exception {
		// a tablet without mobile data, on wifi
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile info is removed and wifi is marked connected, so the login has to go ahead on
		// wifi alone.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		LoginView login = loginView();
		type(login, "sch001", "parent1", "pw1");
		Intent next = nextStarted(login);
		assertEquals(MainSlideView.class.getName(), next.getComponent().getClassName());
		User user = (User) next.getSerializableExtra("currentUser");
		assertEquals("Chan Siu Ming", user.engName);
		// The modules are stored under the user's token, nine for this account.
		assertEquals(9, DataManager.getModule(user.userToken).size());
		assertEquals(1, DataManager.getAttend().size());
		assertTrue(DataManager.getMessageList(user, "personalMsg").toString().length() > 0);
		assertEquals("Term report", DataManager.getMessageByMid(user, "personalMsg", "1001").title);
		assertEquals("Please return the school's library book.", DataManager.getMessageByMid(user, "personalMsg", "1002").content);
		assertEquals(1, DataManager.getAdvertisementByRandom(user, "mainView").id);
		idle();
		// The login view is finishing after it starts the overview, which the looper must first
		// run.
		assertTrue(login.isFinishing());
	}

	@Test
	public void cancelGoesBackToTheOverviewOfTheCurrentUser() throws Exception {
		User user = login("sch001", "parent1", "pw1");
		LoginView login = Robolectric.buildActivity(LoginView.class,
				new Intent().putExtra("addNew", "1").putExtra("currentUser", user)).setup().get();
		// Cancel returns to the overview of the user passed in, matched by token.
		login.findViewById(R.id.btn_cancel).performClick();
		Intent next = nextStarted(login);
		assertEquals(MainSlideView.class.getName(), next.getComponent().getClassName());
		assertEquals(user.userToken, ((User) next.getSerializableExtra("currentUser")).userToken);
	}
}
