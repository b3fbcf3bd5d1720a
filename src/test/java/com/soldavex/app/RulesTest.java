/*
 * Checks rules of DataManager and the update check without opening any screen. The rules covered
 * are token renewal and retry, where homework rows come from, the list of past weeks, ads per
 * page, the version offer and the menu rows. Most tests log in first so the local tables hold a
 * user to work on; the weeks and version tests call no login.
 */
package com.soldavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soldavex.app.include.Formatter;
import com.soldavex.app.main.AutoUpdateDialog;
import com.soldavex.app.session.DataManager;
import com.soldavex.app.session.Homework;
import com.soldavex.app.session.User;

import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

public class RulesTest extends AppTestBase {
	@Test
	public void unknownTokenIsRenewedWhenOverdueAndOtherwiseRetriedThreeTimes() throws Exception {
		User user = login("sch001", "parent1", "pw1");
		// The cached messages are emptied first, so getMessageByMid below finds 1001 only if this
		// fetch stored it.
		DataManager.deleteTable("Msg");
		user.token = "expired";
		// tokenValidity is counted in epoch seconds, as the +600 below shows, so 0 makes the token
		// overdue and the fetch must renew it before the message can arrive.
		user.tokenValidity = 0;
		// retryCount is a static field that outlives each call, so it is reset before each fetch
		// to give both cases the same start.
		DataManager.retryCount = 0;
		DataManager.fetchMessageList(user, "", 0, 0);
		assertNotNull(DataManager.getMessageByMid(user, "personalMsg", "1001"));

		DataManager.deleteTable("Msg");
		// The token is now valid for ten more minutes, so it is not renewed: the server keeps
		// rejecting it, the fetch gives up and nothing is stored.
		user.tokenValidity = System.currentTimeMillis() / 1000 + 600;
		DataManager.retryCount = 0;
		DataManager.fetchMessageList(user, "", 0, 0);
		assertNull(DataManager.getMessageByMid(user, "personalMsg", "1001"));
		// Four requests carry the expired token: the first try and three retries.
		assertEquals(1 + 3, requests(server, "token=expired"));
	}

	@Test
	public void homeworkAsAModuleIsReadFromTheHomeworkTable() throws Exception {
		User user = login("sch001", "parent1", "pw1");
		int homework = 0;
		// Index 3 of each row holds the item. A null there marks a row without an item, anything
		// else must be a Homework, and at least one row must hold one.
		for (Object row : DataManager.getMessageList(user, "homework")) {
			Object item = ((ArrayList<?>) row).get(3);
			assertTrue(item == null || item instanceof Homework);
			homework += item == null ? 0 : 1;
		}
		assertTrue(homework > 0);
	}

	@Test
	public void weeksRunBackFromThisWeekWithoutGaps() {
		// Each week is a list with its first day at index 1 and its last day at index 2; index 0
		// is not checked.
		ArrayList<Object> weeks = DataManager.getHWWeekList();
		assertEquals(8, weeks.size());
		String today = Formatter.formatUpdateToString(new Date());
		ArrayList<?> current = (ArrayList<?>) weeks.get(0);
		// The days are compared as formatted text, so this check relies on formatUpdateToString
		// sorting as the dates do. The first week must span today.
		assertEquals(true, Formatter.formatUpdateToString((Date) current.get(1)).compareTo(today) <= 0
				&& Formatter.formatUpdateToString((Date) current.get(2)).compareTo(today) >= 0);
		for (int i = 0; i < weeks.size(); i++) {
			ArrayList<?> week = (ArrayList<?>) weeks.get(i);
			Date begin = (Date) week.get(1);
			// 86400000 ms is one day. A week that begins on day d ends on d + 6, and the next
			// older week ends on d - 1, so it begins on d - 7 and no day is skipped or counted
			// twice.
			assertEquals(Formatter.formatUpdateToString(new Date(begin.getTime() + 6 * 86400000L)),
					Formatter.formatUpdateToString((Date) week.get(2)));
			if (i > 0) {
				Date laterBegin = (Date) ((ArrayList<?>) weeks.get(i - 1)).get(1);
				assertEquals(Formatter.formatUpdateToString(new Date(laterBegin.getTime() - 86400000L)),
						Formatter.formatUpdateToString((Date) week.get(2)));
			}
		}
	}

	@Test
	public void adsAreParsedPerPageAndNoneClearsThem() throws Exception {
		User parent = login("sch001", "parent1", "pw1");
		// The fetch is called directly with the user's school, type and token, and stores the ads
		// for each page they name.
		DataManager.fetchAdvertisement(parent.schID, parent.userType, parent.userToken);
		assertEquals("http://shop.example/pens#advID=2", DataManager.getAdvertisementByRandom(parent, "homeworkView").adURL);
		assertEquals("http://ad.schoolapp.example/files/icon.png", DataManager.getAdvertisementByRandom(parent, "homeworkView").adImg);
		// A page without an ad gives null rather than throwing.
		assertNull(DataManager.getAdvertisementByRandom(parent, "bulletinView"));

		User teacher = login("sch001", "teacher1", "pw3");
		DataManager.fetchAdvertisement(teacher.schID, teacher.userType, teacher.userToken);
		// The parent's ads included one for mainView, so a null here means the teacher's fetch
		// dropped the ads stored before it.
		assertNull(DataManager.getAdvertisementByRandom(teacher, "mainView"));
	}

	@Test
	public void versionIsOfferedOnlyWhenNewer() {
		String xml = "<appAPIdata><version>2</version><engVersion>Version 1.1</engVersion>"
				+ "<appDownloadURL>http://app.schoolapp.example/files/app.apk</appDownloadURL></appAPIdata>";
		// The second argument is the installed version code. 1 is below the XML's 2, so an offer
		// comes back; with 2 the versions are equal and decodeXML gives null.
		AutoUpdateDialog.VersionInfo info = AutoUpdateDialog.decodeXML(xml, 1);
		assertEquals("Version 1.1", info.version);
		assertEquals("http://app.schoolapp.example/files/app.apk", info.apkPath);
		assertNull(AutoUpdateDialog.decodeXML(xml, 2));
	}

	@Test
	public void menuRowsLeaveOutWebcmsButCountItsUnread() throws Exception {
		login("sch001", "student1", "pw2");
		ArrayList<ArrayList<Object>> rows = DataManager.getLogin();
		// A section row comes first and the module rows follow, four of them for this student.
		assertEquals(1 + 4, rows.size());
		assertEquals("section", rows.get(0).get(0));
		assertEquals(2, rows.get(0).get(2));
		assertEquals("calendar", rows.get(4).get(0));
		assertEquals(0, rows.get(4).get(1));
	}
}
