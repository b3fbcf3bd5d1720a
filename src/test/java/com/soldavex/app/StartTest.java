/*
 * Runs StartView from a cold start and checks where it leads once the update offer is handled.
 * updateDialog waits until an AutoUpdateDialog is the latest dialog and is showing, and each test
 * then presses one of its buttons. Quitting leads to the intro pages or, with a stored login, to
 * the overview; starting the update leads to the package installer.
 */
package com.soldavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.soldavex.app.login.LandingViewPager;
import com.soldavex.app.main.AutoUpdateDialog;
import com.soldavex.app.main.MainSlideView;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.User;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase {
	private Dialog updateDialog() throws Exception {
		waitFor("the update dialog", new Check() {
			public boolean done() {
				// Checking only the type could return an update dialog that is not yet on screen.
				return ShadowDialog.getLatestDialog() instanceof AutoUpdateDialog && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void firstStartOffersTheUpdateThenShowsTheIntroPages() throws Exception {
		StartView start = Robolectric.buildActivity(StartView.class).setup().get();
		Dialog dialog = updateDialog();
		// The offer must show the version text from the server's answer.
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("Version 1.1"));
		dialog.findViewById(R.id.auto_update_quit_btn).performClick();
		Intent next = nextStarted(start);
		assertEquals(LandingViewPager.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void startWithAStoredLoginOpensItsOverview() throws Exception {
		// Logging in first leaves a stored login, which StartView follows instead of showing the
		// intro pages.
		User user = login("sch001", "parent1", "pw1");
		StartView start = Robolectric.buildActivity(StartView.class).setup().get();
		updateDialog().findViewById(R.id.auto_update_quit_btn).performClick();
		Intent next = nextStarted(start);
		assertEquals(MainSlideView.class.getName(), next.getComponent().getClassName());
		assertEquals(user.userToken, ((User) next.getSerializableExtra("currentUser")).userToken);
		// The stored login's modules are cached too, nine for this user.
		assertEquals(9, DataManager.getModule(user.userToken).size());
	}

	@Test
	public void updateButtonDownloadsTheApkAndStartsTheInstaller() throws Exception {
		StartView start = Robolectric.buildActivity(StartView.class).setup().get();
		updateDialog().findViewById(R.id.auto_update_start_btn).performClick();
		Intent install = nextStarted(start);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent points at a local file, which must already hold the downloaded
		// bytes.
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}
}
